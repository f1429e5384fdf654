/*
 * Deletes the SampleTable rows that match both a TrackSample's unique_id and its number, so other
 * samples sharing that unique_id are left in place.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.TrackSample

class SampleStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackSample>() {
    override fun mapToDeleteQuery(trackSample: TrackSample): DeleteQuery {
        return DeleteQuery.builder()
            .table("SampleTable")
            .where("unique_id= ?  AND number = ?")
            .whereArgs(trackSample.uniqueId, trackSample.number)
            .build()
    }
}
