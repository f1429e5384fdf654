package com.pelnorix.android.tracking.data.db.models

/**
 * The result of Rules.work for one fix; Rules.doSample copies it into a TrackSample. timestamp is
 * in seconds, startDate and endDate are the times of the previous and this fix in ms.
 * accelerationX/Y/Z and gyroscopeX/Y/Z are in the vehicle frame.
 */
data class OutputModel(
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val startDate: String?,
    val endDate: String?,
    val speedKmh: Double,
    val midSpeed: Double,
    val course: Double,
    val height: Int,
    val acceleration: Double,
    val deceleration: Double,
    val lateral: Double,
    val yaw: Double,
    val totalMeters: Double,
    val establishedIndexA: Boolean,
    val establishedIndexB: Boolean,
    val accelerationX: Double,
    val accelerationY: Double,
    val accelerationZ: Double,
    val gyroscopeX: Double,
    val gyroscopeY: Double,
    val gyroscopeZ: Double
)
