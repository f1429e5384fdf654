package com.pelnorix.v2.sdk.sync.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.SdkBootUtils

/**
 * Run by WorkManager once a network is back: has the SDK queue send the logs, initializing the SDK
 * from stored settings first when the process was started for this work.
 */
class SendLogsWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        LoggingUtils.write(applicationContext, SendLogsWorker::class.java.simpleName, "doWork")
        val api = TrackingApi.getInstance()
        if (!api.isInitialized()) SdkBootUtils.tryInitSdk(applicationContext)
        api.getQueue().putQueueSendLogs()
        return Result.success()
    }
}
