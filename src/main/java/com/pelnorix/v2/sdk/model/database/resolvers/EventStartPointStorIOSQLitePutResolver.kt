/*
 * Tells StorIO how to put a TrackEventStartPointDb into EventsStartPointTable. It updates the row
 * matched by the update query's where clause and inserts into the named table when none matches,
 * with mapToContentValues supplying the columns.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb

class EventStartPointStorIOSQLitePutResolver : DefaultPutResolver<TrackEventStartPointDb>() {

    override fun mapToInsertQuery(`object`: TrackEventStartPointDb): InsertQuery =
        InsertQuery.builder()
            .table("EventsStartPointTable")
            .build()

    /**
     * Uses the same composite key as the range tables. A point with id 5 and timeStart 2.0
     * replaces only the row with that exact id, type and timeStart.
     */
    override fun mapToUpdateQuery(`object`: TrackEventStartPointDb): UpdateQuery =
        UpdateQuery.builder()
            .table("EventsStartPointTable")
            .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
            .whereArgs(`object`.uniqueId, `object`.type, `object`.timeStart)
            .build()

    /**
     * Writes the five columns that the get resolver reads back.
     */
    override fun mapToContentValues(obj: TrackEventStartPointDb): ContentValues =
        ContentValues().apply {
            put("UNIQUE_ID", obj.uniqueId)
            put("type", obj.type)
            put("timeStart", obj.timeStart)
            put("latitude", obj.latitude)
            put("longitude", obj.longitude)
        }
}
