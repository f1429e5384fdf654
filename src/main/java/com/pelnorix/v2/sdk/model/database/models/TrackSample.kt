package com.pelnorix.v2.sdk.model.database.models

/**
 * One row of SampleTable; the Sample resolvers map it column by column. timestamp is in seconds.
 * The four flags are set under their plain names and read through the is… forms.
 */
class TrackSample {
    var uniqueId: Long = 0
    var number: Long = 0
    var deviceId: String? = null
    var timestamp: Long = 0
    var tickTimestamp: Long = 0
    var startDate: String? = null
    var endDate: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var accuracy: Float = 0.0f
    var height: Int = 0
    var speedKmh: Double = 0.0
    var midSpeed: Double = 0.0
    var course: Double = 0.0
    var acceleration: Double = 0.0
    var deceleration: Double = 0.0
    var lateral: Double = 0.0
    var yaw: Double = 0.0
    var totalMeters: Double = 0.0
    var accelerationX: Double = 0.0
    var accelerationY: Double = 0.0
    var accelerationZ: Double = 0.0
    var gyroscopeX: Double = 0.0
    var gyroscopeY: Double = 0.0
    var gyroscopeZ: Double = 0.0
    var accelerationXOrigin: Double = 0.0
    var accelerationYOrigin: Double = 0.0
    var accelerationZOrigin: Double = 0.0
    var gyroscopeXOrigin: Double = 0.0
    var gyroscopeYOrigin: Double = 0.0
    var gyroscopeZOrigin: Double = 0.0
    var vehicleIndicators: String? = null
    var screenOn: Boolean = false
    var deviceBlocked: Boolean = false
    var establishedIndexA: Boolean = false
    var establishedIndexB: Boolean = false

    val isScreenOn get() = screenOn
    val isDeviceBlocked get() = deviceBlocked
    val isEstablishedIndexA get() = establishedIndexA
    val isEstablishedIndexB get() = establishedIndexB
}
