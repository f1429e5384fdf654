/*
 * Supplies StorIO's delete query for a TrackEventDb, which removes rows of EventsTable that carry
 * the object's UNIQUE_ID.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb

class EventStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackEventDb>() {

    /**
     * No other column narrows the match, so every EventsTable row with this id is deleted in one
     * call.
     */
    override fun mapToDeleteQuery(obj: TrackEventDb): DeleteQuery =
        DeleteQuery.builder()
            .table("EventsTable")
            .where("UNIQUE_ID= ? ")
            .whereArgs(obj.uniqueId)
            .build()

}
