/*
 * Maps a TrackSample to a SampleTable row for StorIO's put operation. The default put resolver
 * checks for a row matching the update query's where clause. It updates that row if one is found
 * and inserts otherwise, and in both cases the values come from mapToContentValues. The pair of
 * unique_id and number therefore identifies a row, so putting two samples that share both values
 * leaves one row holding the later sample.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.TrackSample

class SampleStorIOSQLitePutResolver : DefaultPutResolver<TrackSample>() {
    /**
     * Only the table is named here; every inserted column comes from mapToContentValues.
     */
    override fun mapToInsertQuery(obj: TrackSample) = InsertQuery.builder()
            .table("SampleTable")
            .build()!!

    /**
     * Both where arguments are read from the object, so changing uniqueId or number before a put
     * targets a different row, or inserts a new one when none matches.
     */
    override fun mapToUpdateQuery(obj: TrackSample) = UpdateQuery.builder()
            .table("SampleTable")
            .where("unique_id=? AND number=?")
            .whereArgs(obj.uniqueId, obj.number)
            .build()!!

    /**
     * The update path rewrites every column as well, including unique_id and number, which are
     * given the same values that were just matched.
     */
    override fun mapToContentValues(obj: TrackSample) = ContentValues().apply {
        put("end_date", obj.endDate)
        put("unique_id", obj.uniqueId)
        put("tick_timestamp", obj.tickTimestamp)
        put("midSpeed", obj.midSpeed)
        put("latitude", obj.latitude)
        put("accuracy", obj.accuracy)
        put("screen_on", obj.isScreenOn)
        put("screen_blocked", obj.isDeviceBlocked)
        put("lateral", obj.lateral)
        put("yaw", obj.yaw)
        put("speed_kmh", obj.speedKmh)
        put("deceleration", obj.deceleration)
        put("acceleration", obj.acceleration)
        put("number", obj.number)
        put("established_indexA", obj.isEstablishedIndexA)
        put("established_indexB", obj.isEstablishedIndexB)
        put("total_meters", obj.totalMeters)
        put("course", obj.course)
        put("longitude", obj.longitude)
        put("timestamp", obj.timestamp)
        put("height", obj.height)
        put("start_date", obj.startDate)
        put("device_id", obj.deviceId)
        put("acceleration_x", obj.accelerationX)
        put("acceleration_y", obj.accelerationY)
        put("acceleration_z", obj.accelerationZ)
        put("gyroscope_x", obj.gyroscopeX)
        put("gyroscope_y", obj.gyroscopeY)
        put("gyroscope_z", obj.gyroscopeZ)
        put("acceleration_x_original", obj.accelerationXOrigin)
        put("acceleration_y_original", obj.accelerationYOrigin)
        put("acceleration_z_original", obj.accelerationZOrigin)
        put("gyroscope_x_original", obj.gyroscopeXOrigin)
        put("gyroscope_y_original", obj.gyroscopeYOrigin)
        put("gyroscope_z_original", obj.gyroscopeZOrigin)
        put("vehicle_indicators", obj.vehicleIndicators)
    }
}
