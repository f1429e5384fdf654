/*
 * Saves a TrackTagForDb to StageTrackTagTable with StorIO's default put. It checks for a row
 * matching the update query's where clause, then updates that row or inserts a new one.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb

class StageTrackTagsStorIOSQLitePutResolver : DefaultPutResolver<TrackTagForDb>() {
    override fun mapToInsertQuery(`object`: TrackTagForDb): InsertQuery {
        return InsertQuery.builder()
                .table("StageTrackTagTable")
                .build()
    }

    override fun mapToUpdateQuery(`object`: TrackTagForDb): UpdateQuery {
        // Rows are found by matching the ID column against object.id. ID is not among the written
        // values, so an update leaves it unchanged.
        return UpdateQuery.builder()
                .table("StageTrackTagTable")
                .where("ID=? ")
                .whereArgs(`object`.id)
                .build()
    }

    override fun mapToContentValues(obj: TrackTagForDb): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("dev_id", obj.deviceId)
        contentValues.put("unique_id", obj.trackId)
        // tag goes to name and type goes to sourceType, the columns the get resolver reads back.
        contentValues.put("name", obj.tag)
        contentValues.put("sourceType", obj.type)
        contentValues.put("source", obj.source)
        return contentValues
    }
}
