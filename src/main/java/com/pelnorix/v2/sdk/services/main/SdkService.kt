package com.pelnorix.v2.sdk.services.main

import android.content.Context
import android.content.Intent
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.services.ForegroundService
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.SdkBootUtils

/**
 * Foreground service that hosts SdkServiceController while the SDK is enabled. Sticky, so the
 * system brings it back after the process dies.
 */
internal class SdkService : ForegroundService() {

    companion object {
        val tag: String = SdkService::class.java.simpleName

        const val ACTION_START_TRACKER = "com.pelnorix.v2.sdk.action.START_TRACKER"
        const val EXTRA_NEED_TO_START_TRACKER = "com.pelnorix.v2.sdk.extra.NEED_TO_START_TRACKER"
        const val EXTRA_FORCE_UPDATE_START_STATUS = "com.pelnorix.v2.sdk.extra.FORCE_UPDATE_START_STATUS"
        const val ACTION_TRACK_STARTED = "com.pelnorix.v2.sdk.action.TRACK_STARTED"
        const val EXTRA_TRACK_STARTED_BOOL = "com.pelnorix.v2.sdk.extra.TRACK_STARTED_BOOL"

        /**
         * The force extra is put only for a non-null forceUpdate, because the controller reads its
         * presence.
         */
        fun updateTrackerService(context: Context, start: Boolean, forceUpdate: Boolean?) {
            val intent = Intent(context, SdkService::class.java)
                .setAction(ACTION_START_TRACKER)
                .putExtra(EXTRA_NEED_TO_START_TRACKER, start)
            forceUpdate?.let { intent.putExtra(EXTRA_FORCE_UPDATE_START_STATUS, it) }
            startServiceByIntent(context, intent)
        }
    }

    private lateinit var controller: SdkServiceController

    override fun onCreate() {
        super.onCreate()
        // Restarted by the system before the host initialized the SDK: the controller needs the
        // queue, so initialize from the stored settings first.
        if (!TrackingApi.getInstance().isInitialized()) {
            LoggingUtils.write(this, tag, "SDK not initialized, initializing from stored settings")
            SdkBootUtils.tryInitSdk(applicationContext)
        }
        controller = SdkServiceController(this)
        controller.create()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // In the foreground since onCreate, so queued starts and stops may go on; released before
        // the command runs, or the tracker start it makes would send this start again.
        onForegroundCalled(applicationContext, SdkService::class.java)
        controller.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    override fun onDestroy() {
        controller.destroy()
        super.onDestroy()
    }
}
