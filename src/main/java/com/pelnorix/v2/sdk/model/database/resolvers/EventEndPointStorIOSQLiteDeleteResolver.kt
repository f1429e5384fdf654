/*
 * Builds the delete query StorIO runs for a TrackEventStopPointDb passed to this resolver.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb

class EventEndPointStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackEventStopPointDb>() {
    override fun mapToDeleteQuery(obj: TrackEventStopPointDb): DeleteQuery {
        // Only uniqueId is bound, so every row sharing that UNIQUE_ID is removed, whatever its
        // type or timeStart.
        return DeleteQuery.builder()
                .table("EventsStopPointTable")
                .where("UNIQUE_ID= ? ")
                .whereArgs(obj.uniqueId)
                .build()
    }
}
