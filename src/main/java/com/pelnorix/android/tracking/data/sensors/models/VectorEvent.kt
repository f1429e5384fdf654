package com.pelnorix.android.tracking.data.sensors.models

/**
 * One sensor reading. timestamp is in whole seconds. VectorEvent() is the empty reading, all zeros.
 */
data class VectorEvent(
    var x: Double = 0.0,
    var y: Double = 0.0,
    var z: Double = 0.0,
    var timestamp: Double = 0.0
)
