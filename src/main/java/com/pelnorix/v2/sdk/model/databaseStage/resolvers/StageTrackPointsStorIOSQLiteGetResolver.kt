/*
 * Builds a TrackPointForDb from the current cursor row for StorIO get operations, reading each
 * column by name into the matching field. Column names mirror the points put resolver, including
 * speed_kmh for speed and timestamp for pointDate.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb

class StageTrackPointsStorIOSQLiteGetResolver : DefaultGetResolver<TrackPointForDb>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackPointForDb {
        return TrackPointForDb().apply {
            // Indexes are looked up by name on every row, so column order in the query does not
            // matter, but each named column is expected in the result.
            deviceId = cursor.getString(cursor.getColumnIndex("dev_id"))
            trackId = cursor.getString(cursor.getColumnIndex("unique_id"))
            number = cursor.getInt(cursor.getColumnIndex("number"))
            totalMeters = cursor.getDouble(cursor.getColumnIndex("total_meters"))
            speed = cursor.getDouble(cursor.getColumnIndex("speed_kmh"))
            midSpeed = cursor.getDouble(cursor.getColumnIndex("midSpeed"))
            pointDate = cursor.getString(cursor.getColumnIndex("timestamp"))
            latitude = cursor.getDouble(cursor.getColumnIndex("latitude"))
            longitude = cursor.getDouble(cursor.getColumnIndex("longitude"))
            height = cursor.getDouble(cursor.getColumnIndex("height"))
            course = cursor.getDouble(cursor.getColumnIndex("course"))
            yaw = cursor.getDouble(cursor.getColumnIndex("yaw"))
            lateral = cursor.getDouble(cursor.getColumnIndex("lateral"))
            alertType = cursor.getString(cursor.getColumnIndex("alert_type"))
            alertValue = cursor.getDouble(cursor.getColumnIndex("alert_value"))
            speedType = cursor.getString(cursor.getColumnIndex("speed_type"))
            speedLimit = cursor.getInt(cursor.getColumnIndex("speed_limit"))
            // The put resolver stores these Booleans through ContentValues, and SQLite keeps them
            // as 1 or 0. Here only 1 reads back as true, so 0 or any other integer gives false.
            phoneUsage = cursor.getInt(cursor.getColumnIndex("phone_usage")) == 1
            cornering = cursor.getInt(cursor.getColumnIndex("cornering")) == 1
        }
    }
}
