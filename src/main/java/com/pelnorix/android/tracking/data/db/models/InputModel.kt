package com.pelnorix.android.tracking.data.db.models

import com.pelnorix.android.tracking.data.sensors.models.VectorEvent

/**
 * One location fix with the latest sensor readings, the input of Rules.work. speed is in m/s,
 * course in degrees, timestamp in ms.
 */
data class InputModel(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Double,
    val course: Double,
    val accuracy: Double,
    val timestamp: Long,
    val accVector: VectorEvent,
    val gyroVector: VectorEvent
)
