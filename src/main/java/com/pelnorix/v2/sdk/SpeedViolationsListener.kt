package com.pelnorix.v2.sdk

/**
 * Implemented by the host; called for each speed violation while registered.
 */
interface SpeedViolationsListener {
    fun onSpeedViolation(violation: SpeedViolation)
}
