/*
 * Stateless conversions in both directions. toVector and toInputModel turn a platform Location and
 * two sensor events into an InputModel. toServerPointsModel and toServerLastKnownLocation turn
 * stored rows into upload models. Each array conversion returns a new array of the same length,
 * with item i built from input i, so the order of stored rows is kept in the upload. No state is
 * shared between calls.
 */
package com.pelnorix.v2.sdk.model.track

import android.location.Location

import com.pelnorix.android.tracking.data.db.models.InputModel
import com.pelnorix.android.tracking.data.sensors.models.Vector
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.android.tracking.utils.DateUtils
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.server.model.TrackLastKnownPoint
import com.pelnorix.v2.sdk.server.model.TrackPoint

/**
 * Converts between location and sensor data, stored samples and the upload models.
 */
internal object TrackModelAdapter {

    /**
     * Keeps only the three axis values of the event.
     */
    fun toVector(v: VectorEvent): Vector = Vector(v.x, v.y, v.z)

    /**
     * Location.speed is metres per second and is passed on unconverted, unlike the km/h speedKmh
     * of stored samples; time is epoch milliseconds and bearing is degrees.
     */
    fun toInputModel(location: Location, accVector: VectorEvent, gyroVector: VectorEvent): InputModel =
        InputModel(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            speed = location.speed.toDouble(),
            course = location.bearing.toDouble(),
            accuracy = location.accuracy.toDouble(),
            timestamp = location.time,
            accVector = accVector,
            gyroVector = gyroVector
        )

    /**
     * One upload point per sample, in the same order. Sample timestamps are in seconds.
     */
    fun toServerPointsModel(samples: Array<TrackSample>): Array<TrackPoint> =
        Array(samples.size) { i ->
            with(samples[i]) {
                // The formatter takes milliseconds, hence the factor: a timestamp of 120 becomes
                // 120000 before formatting.
                TrackPoint(
                    number = number,
                    pointDate = DateUtils.convertTimeToServerFormat(timestamp * 1000),
                    latitude = latitude,
                    longitude = longitude,
                    accuracy = accuracy,
                    height = height,
                    speed = speedKmh,
                    midSpeed = midSpeed,
                    course = course,
                    acceleration = acceleration,
                    deceleration = deceleration,
                    lateral = lateral,
                    yaw = yaw,
                    totalMeters = totalMeters,
                    establishedIndexA = isEstablishedIndexA,
                    establishedIndexB = isEstablishedIndexB,
                    screenOn = isScreenOn,
                    screenBlocked = isDeviceBlocked,
                    accelerationX = accelerationX,
                    accelerationY = accelerationY,
                    accelerationZ = accelerationZ,
                    gyroscopeX = gyroscopeX,
                    gyroscopeY = gyroscopeY,
                    gyroscopeZ = gyroscopeZ,
                    accelerationXOriginal = accelerationXOrigin,
                    accelerationYOriginal = accelerationYOrigin,
                    accelerationZOriginal = accelerationZOrigin,
                    gyroscopeXOriginal = gyroscopeXOrigin,
                    gyroscopeYOriginal = gyroscopeYOrigin,
                    gyroscopeZOriginal = gyroscopeZOrigin,
                    vehicleIndicators = vehicleIndicators
                )
            }
        }

    /**
     * Copies fields without conversion; pointDate goes out exactly as stored, unlike the sample
     * timestamps above.
     */
    fun toServerLastKnownLocation(points: Array<LastKnownPoint>): Array<TrackLastKnownPoint> =
        Array(points.size) { i ->
            with(points[i]) {
                // latitude, longitude and accuracy are passed by position, so they rely on the
                // constructor's parameter order.
                TrackLastKnownPoint(latitude, longitude, accuracy, date = pointDate, origin = pointOrigin)
            }
        }
}
