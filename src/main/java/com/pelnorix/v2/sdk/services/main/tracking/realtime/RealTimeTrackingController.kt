/*
 * Filters incoming device locations into real-time tracking fixes and puts the ones that qualify
 * on the upload queue. Locations come from the listener callback or from settings-change replays.
 * They are posted as messages to this handler's looper, so all location state changes on that one
 * thread. handleLocation checks each fix's accuracy, ordering, distance and interval against the
 * last saved fix, and sendLocation turns accepted fixes into requests. requestRealTimeUpdates
 * creates the settings receiver that cancelUpdates later unregisters.
 */
package com.pelnorix.v2.sdk.services.main.tracking.realtime

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.android.gms.location.LocationListener
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.server.model.request.RealTimeLocationRequest
import com.pelnorix.v2.sdk.utils.AndroidApiUtils
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class RealTimeTrackingController(val context: Context,
                                         looper: Looper,
                                         private val settings: SdkSettings,
                                         val queue: SdkHandlerQueue)
    : Handler(looper), LocationListener {

    private val tag: String = RealTimeTrackingController::class.java.simpleName

    /**
     * Assigned only in initSettingsChangeListener. cancelUpdates reads it only after isTracking
     * has been set true, which happens after assignment.
     */
    private lateinit var sdkChangeReceiver: SdkChangeReceiver

    /**
     * Last fix actually accepted for upload; it is the baseline for the distance and interval
     * checks.
     */
    internal var lastSavedLocation: Location? = null
    /**
     * Last fix received on the handler thread, updated even when tracking is off. Settings
     * callbacks replay it, and handleLocation uses it for the ordering check.
     */
    internal var lastKnownLocation: Location? = null

    /**
     * Values of Message.what, dispatched in handleMessage.
     */
    private val msgNewLocation = 1
    private val msgClearState = 2

    internal var isTracking = false

    /**
     * Subscribe for settings changes
     */
    internal fun requestRealTimeUpdates() {
        // Repeated calls do nothing, so only one receiver is ever registered per tracking session.
        if (!isTracking) {
            LoggingUtils.write(context, tag, "requestRealTimeUpdates()")
            initSettingsChangeListener()
            isTracking = true
        }
    }

    private fun initSettingsChangeListener() {

        // Each callback replays the last known fix through the message path, so new thresholds
        // apply without waiting for the next fix. The rttEnabled callback tests the current
        // setting, not its parameter.
        sdkChangeReceiver = SdkChangeReceiver(
                settings,
                rttAccuracyMeters = { newAccuracy ->
                    LoggingUtils.write(context, tag, "rtt accuracy changed to: $newAccuracy")
                    if (lastKnownLocation != null && settings.isRttEnabled) {
                        onNewLocation(lastKnownLocation!!)
                    }
                },
                rttDistanceBlock = { newDistance ->
                    LoggingUtils.write(context, tag, "rtt distance changed to: $newDistance")
                    if (lastKnownLocation != null && settings.isRttEnabled) {
                        onNewLocation(lastKnownLocation!!)
                    }
                },
                rttFrequencySeconds = { newFrequency ->
                    LoggingUtils.write(context, tag, "rtt frequency changed to: $newFrequency")

                    lastKnownLocation?.let {
                        if (settings.isRttEnabled) {
                            onNewLocation(it)
                        }
                    } ?: Unit
                },
                rttEnabled = { isRTTEnabled ->

                    lastKnownLocation?.let {
                        if (settings.isRttEnabled) {
                            onNewLocation(it)
                        }
                    } ?: Unit
                })
    }

    /**
     * Unsubscribe from settings changes
     */
    internal fun cancelUpdates() {
        if (isTracking) {
            LoggingUtils.write(context, tag, "cancelUpdates()")
            sdkChangeReceiver.unregisterListeners()
            // Clearing is posted instead of done directly. Location messages already queued are
            // handled first; with isTracking now false they only update lastKnownLocation before
            // the clear wipes it.
            this.sendEmptyMessage(msgClearState)
            isTracking = false
        }
    }

    override fun onLocationChanged(location: Location?) {
        location?.let {
            onNewLocation(it)
        }
    }

    /**
     * Send message with new location to location handler
     */
    fun onNewLocation(newLocation: Location) {
        // Safe to call from any thread; the fix travels in Message.obj and is processed later on
        // the looper thread.
        sendMessage(obtainMessage(msgNewLocation, newLocation))
    }

    override fun handleMessage(msg: Message?) {
        super.handleMessage(msg)

        msg?.let {

            if (it.what == msgClearState) {
                clearLocations()
            } else if (it.what == msgNewLocation) {
                // Only onNewLocation posts this code, always with a Location in obj.
                val newLocation = it.obj as Location

                // When tracking or the setting is off, the fix is not evaluated but is still
                // remembered below.
                if (isTracking && settings.isRttEnabled)
                    handleLocation(newLocation)
                // Assigned after handleLocation, so during evaluation lastKnownLocation still
                // refers to the previous fix.
                lastKnownLocation = newLocation
            }
        }
    }

    fun handleLocation(location: Location) {
        // A fix with no accuracy reading passes; otherwise its radius must not exceed the SDK
        // limit.
        val accuracyIsOk = !location.hasAccuracy() || location.accuracy <= SdkSettings.RTT_MIN_ACCURACY_METERS
        // At this point lastKnownLocation still holds the previous message's fix, so only strictly
        // newer fixes pass, and that fix itself when a settings change replays it.
        val isTimeOk = if (lastKnownLocation != null && lastKnownLocation !== location) lastKnownLocation!!.time < location.time else true

        if (accuracyIsOk && isTimeOk) {
            // The first fix after start or a clear is uploaded without distance or interval
            // checks.
            if (lastSavedLocation == null) {
                LoggingUtils.write(context, tag, "Save first real-time location")
                sendLocation(location)
                lastSavedLocation = location
            } else {
                val distance = LocationUtils.defineDistance(lastSavedLocation!!, location)

                // Both limits must hold. For example, with 100 m and 60 s limits, a fix 120 m away
                // and 90 s later is sent, but one 120 m away after 45 s is only logged.
                val isDistanceOk = distance >= settings.rttMinDistanceMeters
                // Truncates to whole seconds: a 59,999 ms gap counts as 59 s. A fix older than the
                // saved one gives a negative gap.
                val timeDiff = TimeUnit.MILLISECONDS.toSeconds(location.time - lastSavedLocation!!.time)

                val isTimeDiffOk = timeDiff >= settings.rttFrequencySecs

                if (isDistanceOk && isTimeDiffOk) {
                    LoggingUtils.write(context, tag, "Save real-time location")
                    sendLocation(location)
                    lastSavedLocation = location
                } else {
                    // The %d placeholder requires rttMinDistanceMeters to be an integer type, and
                    // the %.2f placeholder requires distance to be a floating-point value.
                    val message = String.format(Locale.US,
                            "isDistanceOk=$isDistanceOk (%.2f>=%d), isTimeDiffOk=$isTimeDiffOk (new:%s last:%s, timeDiff=%d)",
                            distance,
                            settings.rttMinDistanceMeters,
                            DateUtils.format(location.time, DateUtils.longDateFormat),
                            DateUtils.format(lastSavedLocation!!.time, DateUtils.longDateFormat),
                            timeDiff)
                    LoggingUtils.write(context, tag, message)
                }
            }

        } else {
            val message = "Location not valid: goodAccuracy=$accuracyIsOk, validTime=$isTimeOk"
            LoggingUtils.write(context, tag, message)
        }
    }

    fun clearLocations() {
        // Runs on the handler thread via the clear-state message, so no location message is
        // processed mid-reset.
        lastSavedLocation = null
        lastKnownLocation = null
    }

    fun sendLocation(location: Location) {
        // Without a device id no request is built or queued.
        if (!settings.deviceId.isNullOrEmpty()) {
            // Vertical accuracy exists only from API 26 (Android O); older devices send null.
            val verticalAccuracyMeters = if (AndroidApiUtils.moreOrEqualsThenVersion(Build.VERSION_CODES.O)) location.verticalAccuracyMeters else null
            val time = DateUtils.convertTimeToServerFormat(location.time)
            val newRealTimeLocationRequest = RealTimeLocationRequest(location.latitude, location.longitude, location.accuracy, verticalAccuracyMeters, time)

            queue.putQueueRealTimeLocation(newRealTimeLocationRequest)
        }
    }

}
