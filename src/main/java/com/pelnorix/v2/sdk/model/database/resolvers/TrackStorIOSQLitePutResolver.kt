/*
 * Writes a Track to TrackTable through StorIO, updating the row whose id matches the Track's id
 * and inserting a new row when none does.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.Track

class TrackStorIOSQLitePutResolver : DefaultPutResolver<Track>() {
    override fun mapToInsertQuery(obj: Track) = InsertQuery.builder()
            .table("TrackTable")
            .build()!!

    override fun mapToUpdateQuery(obj: Track) = UpdateQuery.builder()
            .table("TrackTable")
            .where("id=?")
            .whereArgs(obj.id)
            .build()!!

    /**
     * id is left out of the values, so an update never changes it and an insert leaves it to the
     * table's definition. The capacity of 5 matches the five columns put.
     */
    override fun mapToContentValues(obj: Track) = ContentValues(5).apply {
        put("track_id", obj.trackId)
        put("track_state", obj.state)
        put("start_date", obj.startDate)
        put("stop_reason", obj.stopReason)
        put("start_reason", obj.startReason)
    }
}
