/*
 * Holds one process-wide moving state that starts as STATE_UNDEFINED and that clearCache resets.
 */
package com.pelnorix.v2.sdk.services

object SdkCache {
    var movingState: MovingState = MovingState.STATE_UNDEFINED

    fun clearCache() {
        movingState = MovingState.STATE_UNDEFINED
    }

    enum class MovingState {
        STATE_UNDEFINED,
        STATE_FIND_PARKING_LOCATION,
        STATE_CHECK_MOVING,
        STATE_CHECK_IDLE
    }
}
