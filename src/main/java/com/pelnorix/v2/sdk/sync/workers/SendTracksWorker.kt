package com.pelnorix.v2.sdk.sync.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.SdkBootUtils

/**
 * Run by WorkManager once a network is back: has the SDK queue send the stopped tracks,
 * initializing the SDK from stored settings first when the process was started for this work.
 */
class SendTracksWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        LoggingUtils.write(applicationContext, SendTracksWorker::class.java.simpleName, "doWork")
        // Initializes when needed, then queues the upload.
        SdkBootUtils.tryInitSdk(applicationContext)
        return Result.success()
    }
}
