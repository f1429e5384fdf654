/*
 * Fills a TrackSample from one SampleTable row for StorIO reads, covering position, speed, timing,
 * motion sensor and device-state columns. Columns are looked up by name, so their order in the
 * query does not matter, but every name used here must be in the projection because getColumnIndex
 * gives -1 for a missing one. Several column names differ from the property they fill, so renaming
 * either side means updating both.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.TrackSample

class SampleStorIOSQLiteGetResolver : DefaultGetResolver<TrackSample>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackSample {
        val trackSampleDb = TrackSample()

        with(trackSampleDb) {
            this.startDate =
                cursor.getString(cursor.getColumnIndex("start_date"))
            this.endDate =
                cursor.getString(cursor.getColumnIndex("end_date"))
            this.uniqueId =
                cursor.getLong(cursor.getColumnIndex("unique_id"))
            this.tickTimestamp =
                cursor.getLong(cursor.getColumnIndex("tick_timestamp"))
            this.midSpeed =
                cursor.getDouble(cursor.getColumnIndex("midSpeed"))
            this.latitude =
                cursor.getDouble(cursor.getColumnIndex("latitude"))
            this.lateral = cursor.getDouble(cursor.getColumnIndex("lateral"))
            this.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"))
            // Flags are stored as integers, and only the value 1 reads as true; 0, 2 or any other
            // number gives false.
            this.screenOn =
                cursor.getInt(cursor.getColumnIndex("screen_on")) == 1
            // The screen_blocked column fills deviceBlocked, not a property named after the
            // column.
            this.deviceBlocked =
                cursor.getInt(cursor.getColumnIndex("screen_blocked")) == 1
            this.yaw = cursor.getDouble(cursor.getColumnIndex("yaw"))
            this.speedKmh =
                cursor.getDouble(cursor.getColumnIndex("speed_kmh"))
            this.deceleration =
                cursor.getDouble(cursor.getColumnIndex("deceleration"))
            this.acceleration =
                cursor.getDouble(cursor.getColumnIndex("acceleration"))
            this.number = cursor.getLong(cursor.getColumnIndex("number"))
            // Follows the same integer-to-flag rule as screen_on: only 1 becomes true.
            this.establishedIndexA =
                cursor.getInt(cursor.getColumnIndex("established_indexA")) == 1
            this.establishedIndexB =
                cursor.getInt(cursor.getColumnIndex("established_indexB")) == 1

            this.totalMeters =
                cursor.getDouble(cursor.getColumnIndex("total_meters"))
            this.course = cursor.getDouble(cursor.getColumnIndex("course"))
            this.longitude =
                cursor.getDouble(cursor.getColumnIndex("longitude"))
            this.timestamp =
                cursor.getLong(cursor.getColumnIndex("timestamp"))
            this.height = cursor.getInt(cursor.getColumnIndex("height"))
            this.deviceId =
                cursor.getString(cursor.getColumnIndex("device_id"))
            this.accelerationX =
                cursor.getDouble(cursor.getColumnIndex("acceleration_x"))
            this.accelerationY =
                cursor.getDouble(cursor.getColumnIndex("acceleration_y"))
            this.accelerationZ =
                cursor.getDouble(cursor.getColumnIndex("acceleration_z"))

            this.gyroscopeX =
                cursor.getDouble(cursor.getColumnIndex("gyroscope_x"))
            this.gyroscopeY =
                cursor.getDouble(cursor.getColumnIndex("gyroscope_y"))
            this.gyroscopeZ =
                cursor.getDouble(cursor.getColumnIndex("gyroscope_z"))

            // The *_original columns fill the properties ending in Origin. These sit alongside the
            // accelerationX to Z and gyroscopeX to Z values, which are read from the plain
            // columns.
            this.accelerationXOrigin =
                cursor.getDouble(cursor.getColumnIndex("acceleration_x_original"))
            this.accelerationYOrigin =
                cursor.getDouble(cursor.getColumnIndex("acceleration_y_original"))
            this.accelerationZOrigin =
                cursor.getDouble(cursor.getColumnIndex("acceleration_z_original"))

            this.gyroscopeXOrigin =
                cursor.getDouble(cursor.getColumnIndex("gyroscope_x_original"))
            this.gyroscopeYOrigin =
                cursor.getDouble(cursor.getColumnIndex("gyroscope_y_original"))
            this.gyroscopeZOrigin =
                cursor.getDouble(cursor.getColumnIndex("gyroscope_z_original"))
            // vehicle_indicators is copied as a raw string, with no parsing here.
            this.vehicleIndicators =
                cursor.getString(cursor.getColumnIndex("vehicle_indicators"))

        }

        // The object is returned only after every column has been read, so an exception on any
        // lookup produces no partial sample.
        return trackSampleDb
    }
}
