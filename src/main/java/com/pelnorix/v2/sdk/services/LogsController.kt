/*
 * Keeps a repeating 6-hour alarm that asks the SdkHandlerQueue to send logs while a device id is
 * set and the SDK is enabled. The constructor registers the alarm receiver. If both conditions
 * already hold, it sends logs at once and arms the alarm. SdkChangeReceiver callbacks feed
 * updateAuthorization, which uses wasLoggedIn and lastKnownToken to arm the alarm on login and
 * cancel it on logout.
 */
package com.pelnorix.v2.sdk.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.model.prefs.change_receivers.TrackStartedReceiver
import com.pelnorix.v2.sdk.utils.AlarmManagerUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import java.util.concurrent.TimeUnit

internal class LogsController (
    val context: Context,
    looper: Looper,
    val queue: SdkHandlerQueue,
    val settings: SdkSettings
) : Handler(looper) {

    companion object {
        /**
         * The receiver's filter and every pending intent built here use this same action.
         */
        var logsAction = "ACTION.SEND_LOGS"
            private set

        /**
         * Six hours is 21,600,000 ms, used both when arming the alarm and when re-arming it from
         * logsReceiver.
         */
        val logsFrequencyMillis = TimeUnit.HOURS.toMillis(6)
    }

    private val tag = LogsController::class.java.simpleName

    /**
     * Runs on each alarm tick. It sends logs, then hands a pending intent for logsAction and the
     * same period to reinitIfKitkatOrOlder.
     */
    internal val logsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            LoggingUtils.write(this@LogsController.context, tag, "timer ticked")
            sendLogs()

            val pendingIntent = ContextUtils.createPendingIntentWithAction(this@LogsController.context, logsAction)
            AlarmManagerUtils.reinitIfKitkatOrOlder(
                this@LogsController.context, pendingIntent, logsFrequencyMillis)
        }
    }

    /**
     * Each callback passes its changed value along with the current other value, so
     * updateAuthorization always sees both. Logging changes are ignored.
     */
    internal val sdkChangeReceiver = SdkChangeReceiver(settings,
        deviceIdBlock = { updateAuthorization(it, lastKnownToken, settings.isSdkEnable) },
        sdkEnableBlock = { updateAuthorization(settings.deviceId, lastKnownToken, it) },
        loggingEnabled = { })

    /**
     * A false value sends logs at once and re-arms the alarm.
     */
    internal val startedReceiver = TrackStartedReceiver(context) {
        LoggingUtils.write(context, tag, "startedReceiver=$it")
        if (!it) {
            sendLogs()
            reInitLogsTimer()
        }
    }

    private var lastKnownToken = settings.deviceId
    /**
     * Starts from the same test init uses, so a later login callback does not re-arm an alarm init
     * already armed, while a logout can still cancel it.
     */
    private var wasLoggedIn = !TextUtils.isEmpty(lastKnownToken) && settings.isSdkEnable

    init {
        // Registered before the alarm is armed below, so its ticks reach logsReceiver.
        ContextUtils.registerReceiver(context, logsReceiver,  IntentFilter(logsAction))

        if (!TextUtils.isEmpty(settings.deviceId) && settings.isSdkEnable) {
            sendLogs()
            reInitLogsTimer()
        }
    }

    private fun sendLogs() {
        LoggingUtils.write(context, tag, "sendLogs")
        queue.putQueueSendLogs()
    }

    internal fun reInitLogsTimer() {
        LoggingUtils.write(context, tag, "reInitLogsTimer")

        AlarmManagerUtils.reinitAlarmEvents(context,
            ContextUtils.createPendingIntentWithAction(context, logsAction), logsFrequencyMillis)
    }

    internal fun cancelLogsTimer() {
        LoggingUtils.write(context, tag, "cancelLogsTimer")

        AlarmManagerUtils.cancelEvents(context,
            ContextUtils.createPendingIntentWithAction(context, logsAction))
    }

    /**
     * Example: logged in with token "abc" and the SDK enabled, clearing the device id gives token
     * null and lastKnToken "abc", so the alarm is cancelled. Because && binds tighter than ||,
     * disabling the SDK alone also logs out.
     */
    private fun updateAuthorization(token: String?, lastKnToken: String?, sdkEnable: Boolean) {
        if (!token.isNullOrEmpty() && sdkEnable && !wasLoggedIn) {
            wasLoggedIn = true
            lastKnownToken = token
            reInitLogsTimer()
        } else if ((token.isNullOrEmpty() && !lastKnToken.isNullOrEmpty() || !sdkEnable)
            //always disable rtc if not logged in or not sdkEnable
            && wasLoggedIn) {
            // Logout happens when a known token is cleared or the SDK is disabled, and is ignored
            // unless logged in. lastKnownToken follows each login and logout.
            lastKnownToken = token
            wasLoggedIn = false
            cancelLogsTimer()
        }
    }

    /**
     * Unregisters the settings listeners, the alarm receiver and the local startedReceiver.
     */
    fun destroy() {
        sdkChangeReceiver.unregisterListeners()

        ContextUtils.unregisterReceivers(context, logsReceiver)
        ContextUtils.unregisterLocalReceiver(context, startedReceiver)
    }
}
