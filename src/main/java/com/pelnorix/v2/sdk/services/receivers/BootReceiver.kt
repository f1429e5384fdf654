/*
 * Handles broadcasts and runs SdkBootUtils.onBoot only when the action is boot-completed or
 * my-package-replaced. Any intent that arrives with a context is logged, even if it is then
 * ignored.
 */
package com.pelnorix.v2.sdk.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.SdkBootUtils

open class BootReceiver : BroadcastReceiver() {

    val tag: String = BootReceiver::class.java.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        LoggingUtils.write(context, tag, "Got intent")

        if (intent != null && intent.action != null && intent.action!!.isNotEmpty()) {
            // Actions are compared ignoring case. A null, empty or other action ends the call
            // after the first log line.
            if (intent.action.equals(Intent.ACTION_BOOT_COMPLETED, ignoreCase = true) ||
                intent.action.equals(Intent.ACTION_MY_PACKAGE_REPLACED, ignoreCase = true)) {
                LoggingUtils.write(context, tag, "action ${intent.action}")
                SdkBootUtils.onBoot(context)
            }
        }
    }
}
