/*
 * Each broadcast runs the SDK boot routine. It then passes AlarmManagerUtils a pending intent that
 * points back at this same receiver, along with the re-init frequency from SdkSettings.
 */
package com.pelnorix.v2.sdk.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.AlarmManagerUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.SdkBootUtils

open class KeepSdkAliveReceiver : BroadcastReceiver() {

    private val tag = KeepSdkAliveReceiver::class.java.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        // With no context nothing can be logged or started, so the broadcast is dropped.
        context ?: return
        onKeepAlive(context)
    }

    /**
     * Marked internal, so code in the same module can run the keep-alive step directly without
     * sending a broadcast. Boot runs before the alarm helper is called.
     */
    internal fun onKeepAlive(context: Context) {
        LoggingUtils.write(context, tag, "Got intent")
        SdkBootUtils.onBoot(context)

        val pendingIntent = ContextUtils.createPendingIntent(context, KeepSdkAliveReceiver::class.java)
        AlarmManagerUtils.reinitIfKitkatOrOlder(context, pendingIntent, SdkSettings.REINIT_SDK_FREQ_IN_MILLIS)
    }
}
