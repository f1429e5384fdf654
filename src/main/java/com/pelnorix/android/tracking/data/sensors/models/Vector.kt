package com.pelnorix.android.tracking.data.sensors.models

/**
 * A three-axis value without a time, as passed to and returned from Rules.rotateAxisJNI.
 */
data class Vector(
    var x: Double = 0.0,
    var y: Double = 0.0,
    var z: Double = 0.0
)
