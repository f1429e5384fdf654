/*
 * Gives StorIO the delete query for a TrackEventStartPointDb, which removes its rows from
 * EventsStartPointTable by UNIQUE_ID.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb

class EventStartPointStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackEventStartPointDb>() {

    /**
     * Since type and timeStart are not compared, a delete removes every start-point row that
     * shares the object's id.
     */
    override fun mapToDeleteQuery(obj: TrackEventStartPointDb): DeleteQuery =
        DeleteQuery.builder()
            .table("EventsStartPointTable")
            .where("UNIQUE_ID= ? ")
            .whereArgs(obj.uniqueId)
            .build()
}
