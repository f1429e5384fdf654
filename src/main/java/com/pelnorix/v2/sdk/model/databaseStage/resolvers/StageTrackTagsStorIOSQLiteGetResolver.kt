/*
 * Reads one StageTrackTagTable cursor row into a TrackTagForDb for StorIO, by column name.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb

class StageTrackTagsStorIOSQLiteGetResolver : DefaultGetResolver<TrackTagForDb>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackTagForDb {
        return TrackTagForDb().apply {
            deviceId = cursor.getString(cursor.getColumnIndex("dev_id"))
            trackId = cursor.getString(cursor.getColumnIndex("unique_id"))
            // Stored column names differ from the fields: name fills tag and sourceType fills
            // type, matching what the tags put resolver writes.
            tag = cursor.getString(cursor.getColumnIndex("name"))
            type = cursor.getString(cursor.getColumnIndex("sourceType"))
            source = cursor.getString(cursor.getColumnIndex("source"))
        }
    }
}
