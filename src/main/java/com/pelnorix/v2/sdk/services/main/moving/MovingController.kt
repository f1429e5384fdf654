package com.pelnorix.v2.sdk.services.main.moving

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.main.moving.checkidle.IdleDetector
import com.pelnorix.v2.sdk.services.main.moving.checkmoving.MovingReceiver
import com.pelnorix.v2.sdk.utils.LoggingUtils
import java.util.concurrent.TimeUnit

/**
 * Automatic trips: finds the parking place (LocationSeeker), waits for the device to leave it
 * (MovingReceiver) and starts a trip, then waits for it to stand idle (IdleDetector) and stops the
 * trip. Every call is handed to the given looper, so the state changes on one thread only.
 */
internal class MovingController(
    val context: Context,
    private val looper: Looper,
    private val queue: SdkHandlerQueue,
    private var isGpsEnable: Boolean,
    private var isAutoStart: Boolean,
    private val onStateChanged: (MovingState) -> Unit
) {

    enum class MovingState {
        STATE_UNDEFINED,
        STATE_FIND_PARKING_LOCATION,
        STATE_CHECK_MOVING,
        STATE_CHECK_IDLE
    }

    companion object {
        /** Confidence (percent) of the still activity below which the device counts as moving. */
        const val STILL_THRESHOLD = 50
        /** Moves shorter than this from the last check point do not restart the idle timer. */
        const val IDLE_DISTANCE_METERS = 100f
    }

    private val tag = MovingController::class.java.simpleName

    private val handler = Handler(looper)
    private val settings = SdkSettings(context)
    private val locationSeeker = LocationSeeker(context)
    private val movingReceiver = MovingReceiver(context)
    private val idleDetector = IdleDetector(context, looper)

    private var state = MovingState.STATE_UNDEFINED
    private var isElmConnected = false

    init {
        handler.post { waitForTrip() }
    }

    /** Manual starts and stops, and the queue's restarts, come back here through SdkService. */
    fun forceStarted(isStarted: Boolean) {
        handler.post {
            LoggingUtils.write(context, tag, "forceStarted($isStarted)")
            if (isStarted) {
                cancelDetectors()
                checkIdle()
            } else {
                waitForTrip()
            }
        }
    }

    fun setEnable(isGpsEnabled: Boolean, isAutoStart: Boolean) {
        handler.post {
            LoggingUtils.write(context, tag, "setEnable(isGpsEnabled=$isGpsEnabled, isAutoStart=$isAutoStart)")
            this.isGpsEnable = isGpsEnabled
            this.isAutoStart = isAutoStart
            if (state == MovingState.STATE_CHECK_IDLE) {
                // A running trip goes on unless GPS went off.
                if (!isGpsEnabled) stopTracking(SdkHandlerQueue.StopReasons.DisableGps.value)
            } else if (!isGpsEnabled || !isAutoStart || state == MovingState.STATE_UNDEFINED) {
                waitForTrip()
            }
        }
    }

    fun onElmConnected(isConnected: Boolean) {
        handler.post {
            if (isConnected != isElmConnected) {
                LoggingUtils.write(context, tag, "onElmConnected($isConnected)")
                isElmConnected = isConnected
                if (isConnected && state != MovingState.STATE_CHECK_IDLE) {
                    cancelDetectors()
                    startTracking(SdkHandlerQueue.StartReasons.ElmDeviceConnected.value)
                } else if (!isConnected && state == MovingState.STATE_CHECK_IDLE) {
                    stopTracking(SdkHandlerQueue.StopReasons.ElmDeviceDisconnected.value)
                }
            }
        }
    }

    /**
     * Cancels the detectors, stops a running trip with the given reason and ends the looper. The
     * state is not reported any more.
     */
    fun quit(reason: String) {
        handler.post {
            LoggingUtils.write(context, tag, "quit($reason)")
            cancelDetectors()
            if (state == MovingState.STATE_CHECK_IDLE) {
                queue.putUpdateTracker(false, stopReason = reason)
            }
            state = MovingState.STATE_UNDEFINED
        }
        looper.quitSafely()
    }

    private fun waitForTrip() {
        cancelDetectors()
        if (isGpsEnable && isAutoStart) findParkingLocation() else setState(MovingState.STATE_UNDEFINED)
    }

    private fun findParkingLocation() {
        setState(MovingState.STATE_FIND_PARKING_LOCATION)
        locationSeeker.requestLocation(looper, settings.accuracy.toFloat()) { checkMoving(it) }
    }

    private fun checkMoving(parkingLocation: Location) {
        setState(MovingState.STATE_CHECK_MOVING)
        movingReceiver.requestReceiver(looper, settings.accuracy, STILL_THRESHOLD, parkingLocation) {
            startTracking(SdkHandlerQueue.StartReasons.MotionDetected.value)
        }
    }

    private fun startTracking(reason: String) {
        LoggingUtils.write(context, tag, "start tracking, reason=$reason")
        queue.putUpdateTracker(true, startReason = reason)
        checkIdle()
    }

    private fun checkIdle() {
        setState(MovingState.STATE_CHECK_IDLE)
        // stopTrackingTimeout is stored in minutes.
        val idleTimeMs = TimeUnit.MINUTES.toMillis(settings.stopTrackingTimeout.toLong())
        idleDetector.requestUpdate(idleTimeMs, IDLE_DISTANCE_METERS, idleBlock = { stopTracking(it) })
    }

    private fun stopTracking(reason: String) {
        LoggingUtils.write(context, tag, "stop tracking, reason=$reason")
        queue.putUpdateTracker(false, stopReason = reason)
        waitForTrip()
    }

    private fun cancelDetectors() {
        locationSeeker.cancelRequest()
        if (movingReceiver.isRegistered) movingReceiver.cancelRequest()
        idleDetector.cancelRequest()
    }

    private fun setState(newState: MovingState) {
        LoggingUtils.write(context, tag, "state $state -> $newState")
        state = newState
        onStateChanged(newState)
    }
}
