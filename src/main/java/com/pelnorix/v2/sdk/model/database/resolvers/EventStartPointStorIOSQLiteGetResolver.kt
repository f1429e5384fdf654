/*
 * Reads each cursor row of start-point data into a new TrackEventStartPointDb, holding the row key
 * (UNIQUE_ID, type, timeStart) and the latitude and longitude.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb

class EventStartPointStorIOSQLiteGetResolver : DefaultGetResolver<TrackEventStartPointDb>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackEventStartPointDb {
        return TrackEventStartPointDb().apply {
            // Every index is looked up by column name per row, so each of these five columns must
            // be in the query result.
            uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
            type = cursor.getString(cursor.getColumnIndex("type"))
            timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
            // On an SQLite cursor a NULL coordinate reads as 0, so a missing position is not told
            // apart from 0.
            latitude = cursor.getDouble(cursor.getColumnIndex("latitude"))
            longitude = cursor.getDouble(cursor.getColumnIndex("longitude"))
        }
    }

}
