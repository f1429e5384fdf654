/*
 * Turns one row of an EventsTable query result into a TrackEventDb for StorIO get operations. It
 * reads the same fifteen columns that EventStorIOSQLitePutResolver writes, so the names here must
 * match that resolver's keys exactly; a name present in only one of the two leaves the field
 * unwritten or unread.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb

class EventStorIOSQLiteGetResolver : DefaultGetResolver<TrackEventDb>() {
    /**
     * Called once per row with the cursor already positioned on that row, so this method only
     * reads from the cursor and never moves it. getColumnIndex gives -1 for a name missing from
     * the projection, so a query that selects fewer columns cannot be mapped here.
     */
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackEventDb {
        val trackEventDb = TrackEventDb()
        with(trackEventDb) {
            this.uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
            this.type = cursor.getString(cursor.getColumnIndex("type"))
            this.timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
            this.duration = cursor.getDouble(cursor.getColumnIndex("duration"))
            this.pureDuration = cursor.getDouble(cursor.getColumnIndex("pureDuration"))
            this.speedStart = cursor.getDouble(cursor.getColumnIndex("speedStart"))
            this.speedStop = cursor.getDouble(cursor.getColumnIndex("speedStop"))
            this.speedMedian = cursor.getDouble(cursor.getColumnIndex("speedMedian"))
            this.prevEventSpeed = cursor.getDouble(cursor.getColumnIndex("prevEventSpeed"))
            this.accelerationDirect =
                cursor.getDouble(cursor.getColumnIndex("accelerationDirect"))
            this.accelerationLateral =
                cursor.getDouble(cursor.getColumnIndex("accelerationLateral"))
            this.accelerationVertical =
                cursor.getDouble(cursor.getColumnIndex("accelerationVertical"))
            this.accelerationDirectEnd =
                cursor.getDouble(cursor.getColumnIndex("accelerationDirectEnd"))
            this.accelerationLateralEnd =
                cursor.getDouble(cursor.getColumnIndex("accelerationLateralEnd"))
            this.accelerationVerticalEnd =
                cursor.getDouble(cursor.getColumnIndex("accelerationVerticalEnd"))
        }

        return trackEventDb
    }
}
