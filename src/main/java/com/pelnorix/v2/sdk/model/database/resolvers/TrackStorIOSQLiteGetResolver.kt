/*
 * Builds a Track from the cursor's current row for StorIO get operations, finding each column by
 * name.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.Track

class TrackStorIOSQLiteGetResolver : DefaultGetResolver<Track>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor) = Track().apply {
        id = cursor.getInt(cursor.getColumnIndex("id"))
        trackId = cursor.getInt(cursor.getColumnIndex("track_id"))
        state = cursor.getInt(cursor.getColumnIndex("track_state"))
        startDate = cursor.getLong(cursor.getColumnIndex("start_date"))
        // A NULL reason column makes getString return null, so both reason fields fall back to
        // NotDefinedByDB; the numeric fields have no such fallback.
        stopReason = cursor.getString(cursor.getColumnIndex("stop_reason")) ?: "NotDefinedByDB"
        startReason = cursor.getString(cursor.getColumnIndex("start_reason")) ?: "NotDefinedByDB"
    }
}
