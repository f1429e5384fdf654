/*
 * Listens for local broadcasts carrying the SdkService track-started action and passes their
 * boolean extra to the callback given at construction.
 */
package com.pelnorix.v2.sdk.model.prefs.change_receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pelnorix.v2.sdk.services.main.SdkService
import com.pelnorix.v2.sdk.utils.ContextUtils

class TrackStartedReceiver(context: Context, val receive: (value: Boolean) -> Unit) : BroadcastReceiver() {

    init {
        // Registration happens in the constructor, so the receiver is listening as soon as it is
        // created.
        ContextUtils.registerLocalReceiver(context, this, IntentFilter(SdkService.ACTION_TRACK_STARTED))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            intent?.run {
                if (action != null && action == SdkService.ACTION_TRACK_STARTED) {
                    extras?.run {
                        // Bundle.getBoolean returns false when the extra is absent, so a missing
                        // flag reaches the callback as false.
                        onStarted(getBoolean(SdkService.EXTRA_TRACK_STARTED_BOOL))
                    }
                }
            }
        }
        catch (e: Throwable) {
            // Any exception, including one thrown by the callback, is printed and swallowed here
            // instead of leaving onReceive.
            e.printStackTrace()
        }

    }

    internal fun onStarted(value: Boolean) {
        receive(value)
    }
}
