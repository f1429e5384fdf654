/*
 * Maps one EventsStopPointTable cursor row to a TrackEventStopPointDb, looking each column up by
 * name so that column order does not matter.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb

class EventEndPointStorIOSQLiteGetResolver : DefaultGetResolver<TrackEventStopPointDb>()  {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackEventStopPointDb {
        return TrackEventStopPointDb().apply {
            // ID is not read, so id keeps its default 0. Every named column must be in the cursor,
            // because getColumnIndex returns -1 for a missing one.
            uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
            type = cursor.getString(cursor.getColumnIndex("type"))
            timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
            latitude = cursor.getDouble(cursor.getColumnIndex("latitude"))
            longitude = cursor.getDouble(cursor.getColumnIndex("longitude"))

        }
    }
}
