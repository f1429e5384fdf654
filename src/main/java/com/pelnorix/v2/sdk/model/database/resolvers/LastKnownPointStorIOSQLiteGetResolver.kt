/*
 * Rebuilds a LastKnownPoint from one LastKnownPointTable row, reading accuracy as a float and the
 * origin and date as strings.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint

class LastKnownPointStorIOSQLiteGetResolver : DefaultGetResolver<LastKnownPoint>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): LastKnownPoint {
        val id = cursor.getInt(cursor.getColumnIndex("id"))
        val trackId = cursor.getInt(cursor.getColumnIndex("track_id"))
        val lat = cursor.getDouble(cursor.getColumnIndex("latitude"))
        val lon = cursor.getDouble(cursor.getColumnIndex("longitude"))
        val accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"))
        val pointOrigin =
            cursor.getString(cursor.getColumnIndex("point_origin"))
        val pointDate =
            cursor.getString(cursor.getColumnIndex("point_date"))
        // Arguments are positional, and pointDate and pointOrigin both come from getString.
        // Swapping them here would still compile and would silently exchange the two columns.
        return LastKnownPoint(id, trackId, lat, lon, accuracy, pointDate, pointOrigin)
    }
}
