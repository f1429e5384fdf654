package com.pelnorix.v2.sdk

/**
 * Implemented by the host; called on the main thread when a trip starts or stops.
 */
interface TrackingStateListener {
    fun onStartTracking()
    fun onStopTracking()
}
