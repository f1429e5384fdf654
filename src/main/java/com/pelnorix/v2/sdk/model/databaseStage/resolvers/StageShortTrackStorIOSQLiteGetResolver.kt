package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb

/**
 * Use default StorIOSQLite resolver for SQLite get operation
 * Has to specify all public fields for data object that is about to be pulled
 */
class StageShortTrackStorIOSQLiteGetResolver : DefaultGetResolver<ShortTrackForDb>() {

    /**
     * Builds one object per cursor row. The query must return unique_id, date_updated and
     * device_id. getColumnIndex gives -1 for a missing column, and the read then fails.
     */
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): ShortTrackForDb {
        val result = ShortTrackForDb()

        result.trackId = cursor.getString(cursor.getColumnIndex("unique_id"))
        result.dateUpdated = cursor.getString(cursor.getColumnIndex("date_updated"))
        result.deviceId = cursor.getString(cursor.getColumnIndex("device_id"))

        return result
    }


}
