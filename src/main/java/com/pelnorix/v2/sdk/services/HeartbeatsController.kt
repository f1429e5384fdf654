/*
 * Derives a logged-in state from the device id and the SDK switch and turns it into heartbeats.
 * Alarm ticks, device broadcasts, GPS changes and trip start/end all go through onEvent, which
 * drops them while logged out. Log-in and log-out transitions call sendHeartbeat directly and
 * start or cancel the hourly alarm. Fields and init blocks run in declaration order, so each
 * cached value a receiver compares against is set before that receiver is registered.
 */
package com.pelnorix.v2.sdk.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.pelnorix.android.tracking.utils.NetworkTools
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.model.prefs.change_receivers.TrackStartedReceiver
import com.pelnorix.v2.sdk.server.model.HeartbeatReasonEnum
import com.pelnorix.v2.sdk.utils.AlarmManagerUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.model.HeartbeatUtils
import java.util.concurrent.TimeUnit

/**
 * While a device id is set and the SDK is enabled, builds a heartbeat every hour and on each device
 * event (trip start/end, charging, GPS, Wi-Fi, mobile data), stores it and has the queue send the
 * stored ones. Log in and log out send one too.
 */
internal class HeartbeatsController(
    val context: Context,
    looper: Looper,
    val queue: SdkHandlerQueue,
    val settings: SdkSettings
) : Handler(looper) {

    companion object {
        var heartbeatsAction = "ACTION.SEND_HEARTBEAT"
            private set

        /**
         * One hour in milliseconds; both the first arming and each re-arm use it, so ticks come
         * about hourly.
         */
        val heartbeatsFrequencyMillis = TimeUnit.HOURS.toMillis(1)
    }

    private val tag = HeartbeatsController::class.java.simpleName

    /**
     * Each alarm tick is a REGULAR heartbeat, still gated by onEvent; the alarm is then re-armed
     * through reinitIfKitkatOrOlder with the same action and period.
     */
    internal val heartbeatsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            LoggingUtils.write(this@HeartbeatsController.context, tag, "timer ticked")
            onEvent(HeartbeatReasonEnum.REGULAR)

            val pendingIntent = ContextUtils.createPendingIntentWithAction(this@HeartbeatsController.context, heartbeatsAction)
            AlarmManagerUtils.reinitIfKitkatOrOlder(this@HeartbeatsController.context, pendingIntent, heartbeatsFrequencyMillis)
        }
    }

    /**
     * Last seen network and GPS states; an event fires only when a new reading differs, so
     * repeated broadcasts with no change send nothing.
     */
    private var isWifi = NetworkTools.hasWifiConnection(context)
    private var isMobileData = NetworkTools.hasMobileDataConnection(context)
    private var isGps = LocationUtils.isGpsAvailable(context)

    internal val deviceEventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_POWER_CONNECTED -> onEvent(HeartbeatReasonEnum.CHARGING_START)
                Intent.ACTION_POWER_DISCONNECTED -> onEvent(HeartbeatReasonEnum.CHARGING_END)
                // One connectivity broadcast may give two heartbeats. Example: Wi-Fi drops while
                // mobile data stays up, so only WIFI_LOST is sent; the cache is updated after both
                // comparisons.
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    val wifi = NetworkTools.hasWifiConnection(this@HeartbeatsController.context)
                    val mobileData = NetworkTools.hasMobileDataConnection(this@HeartbeatsController.context)
                    if (wifi != isWifi) onEvent(if (wifi) HeartbeatReasonEnum.WIFI_START else HeartbeatReasonEnum.WIFI_LOST)
                    if (mobileData != isMobileData) onEvent(if (mobileData) HeartbeatReasonEnum.MOBILE_DATA_START else HeartbeatReasonEnum.MOBILE_DATA_LOST)
                    isWifi = wifi
                    isMobileData = mobileData
                }
            }
        }
    }

    init {
        // The callback compares with isGps, which is why that field is declared above this block.
        ContextUtils.registerGpsChangeReceiver(context) { enabled ->
            if (enabled != isGps) onEvent(if (enabled) HeartbeatReasonEnum.GPS_START else HeartbeatReasonEnum.GPS_LOST)
            isGps = enabled
        }
    }

    internal val startedReceiver = TrackStartedReceiver(context) {
        onEvent(if (it) HeartbeatReasonEnum.TRACK_START else HeartbeatReasonEnum.TRACK_END)
    }

    /**
     * Each block gets only the value that changed, so it reads the other one from settings to
     * judge the log-in state.
     */
    internal val sdkChangeReceiver = SdkChangeReceiver(settings,
        sdkEnableBlock = { updateAuthorization(settings.deviceId, it) },
        deviceIdBlock = { updateAuthorization(it, settings.isSdkEnable) })

    /**
     * Seeded from stored settings, so a process that starts already logged in needs no LOG_IN and
     * can still send LOG_OUT with the stored id.
     */
    private var lastKnownToken = settings.deviceId
    private var wasLoggedIn = !TextUtils.isEmpty(lastKnownToken) && settings.isSdkEnable

    init {
        ContextUtils.registerReceiver(context, heartbeatsReceiver, IntentFilter(heartbeatsAction))
        val deviceEvents = IntentFilter(Intent.ACTION_POWER_CONNECTED)
        deviceEvents.addAction(Intent.ACTION_POWER_DISCONNECTED)
        deviceEvents.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        ContextUtils.registerReceiver(context, deviceEventsReceiver, deviceEvents)

        // Already logged in at construction: send a REGULAR heartbeat at once and arm the hourly
        // alarm, since no log-in transition will come.
        if (wasLoggedIn) {
            onEvent(HeartbeatReasonEnum.REGULAR)
            reInitHeartbeatsTimer()
        }
    }

    /** Device events count only while logged in. */
    private fun onEvent(reason: HeartbeatReasonEnum) {
        if (wasLoggedIn) sendHeartbeat(reason, settings.deviceId)
        else LoggingUtils.write(context, tag, "${reason.value} ignored, not logged in")
    }

    /** Built on this looper, stored through the queue, then all stored heartbeats are sent with the token. */
    private fun sendHeartbeat(reason: HeartbeatReasonEnum, token: String?) {
        // The work runs later on this handler's looper, whatever thread calls; the catch keeps one
        // failing heartbeat from reaching the looper.
        post {
            LoggingUtils.write(context, tag, "heartbeat: ${reason.value}")
            try {
                val request = HeartbeatUtils.createHeartbeat(context, settings, reason.value)
                // Stored even without a token; it goes out with the next send that has one.
                queue.putQueueSaveNewHeartbeat(reason.value, request)
                if (!token.isNullOrEmpty()) queue.putQueueSendHeartbeats(token)
            } catch (t: Throwable) {
                t.printStackTrace()
                LoggingUtils.write(context, tag, "heartbeat error: ${t.message}, ${t.cause}")
            }
        }
    }

    /**
     * Both this method and cancelHeartbeatsTimer build the pending intent from the same action, so
     * the cancel matches what was armed.
     */
    internal fun reInitHeartbeatsTimer() {
        AlarmManagerUtils.reinitAlarmEvents(context,
            ContextUtils.createPendingIntentWithAction(context, heartbeatsAction), heartbeatsFrequencyMillis)
    }

    internal fun cancelHeartbeatsTimer() {
        AlarmManagerUtils.cancelEvents(context,
            ContextUtils.createPendingIntentWithAction(context, heartbeatsAction))
    }

    /**
     * Log in when a token appears with the SDK enabled; log out when the token is cleared or the SDK
     * disabled. The log-out heartbeat goes with the token that logged in.
     */
    private fun updateAuthorization(token: String?, sdkEnable: Boolean) {
        // Only transitions act; a call that leaves the state as it was does nothing. Example:
        // token set and SDK enabled gives LOG_IN; disabling the SDK then gives LOG_OUT with that
        // token; clearing the id afterwards changes nothing.
        val isLoggedIn = !token.isNullOrEmpty() && sdkEnable
        if (isLoggedIn && !wasLoggedIn) {
            wasLoggedIn = true
            lastKnownToken = token
            sendHeartbeat(HeartbeatReasonEnum.LOG_IN, token)
            reInitHeartbeatsTimer()
        } else if (!isLoggedIn && wasLoggedIn) {
            // sendHeartbeat does not read wasLoggedIn, so clearing it first does not stop the
            // LOG_OUT heartbeat.
            wasLoggedIn = false
            sendHeartbeat(HeartbeatReasonEnum.LOG_OUT, lastKnownToken)
            cancelHeartbeatsTimer()
        }
    }
}
