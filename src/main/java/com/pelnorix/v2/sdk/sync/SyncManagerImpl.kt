/*
 * Schedules track and log uploads as unique one-time WorkManager requests that wait for a
 * connected network. Each upload uses the same string as both its unique work name and its tag, so
 * it can be replaced or cancelled by that string. Cancel calls go straight to WorkManager, either
 * by tag or for all work.
 */
package com.pelnorix.v2.sdk.sync

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.pelnorix.v2.sdk.sync.SyncConstants.Companion.COMMON_TAG_FOR_ALL_PERIODIC_WORKS
import com.pelnorix.v2.sdk.sync.SyncConstants.Companion.REPEAT_INTERVAL_MIN
import com.pelnorix.v2.sdk.sync.workers.SendLogsWorker
import com.pelnorix.v2.sdk.sync.workers.SendTracksWorker
import com.pelnorix.v2.sdk.utils.LoggingUtils

import java.util.concurrent.TimeUnit

internal class SyncManagerImpl constructor(val appContext: Context) : SyncManager {

    /**
     * Obtained once per instance from the application context. Every enqueue and cancel below goes
     * through it.
     */
    private val workManager = WorkManager.getInstance(appContext.applicationContext)

    /**
     * Logs and tracks are enqueued as two separate unique works, not a chain. The order of these
     * calls does not make one wait for the other.
     */
    override fun syncAllDataOneTime() {
        sendLogs()
        sendTracks()
        LoggingUtils.write(appContext, "SyncManager", "enqueueUniqueOneTimeWork=syncAllDataOneTime")
    }

    override fun sendTracks() {
        // The unique name matches the tag set on the request, so cancelWorkByTag with this string
        // also cancels this upload.
        enqueueUniqueOneTimeWork(
                "com.pelnorix.v2.sdk.sync.workers.upload.tracks",
                prepareOneTimeWorkerRequest(SendTracksWorker::class.java, "com.pelnorix.v2.sdk.sync.workers.upload.tracks")
        )
        LoggingUtils.write(appContext, "SyncManager", "enqueueUniqueOneTimeWork=sendTracks")
    }

    override fun sendLogs() {
        enqueueUniqueOneTimeWork(
                "com.pelnorix.v2.sdk.sync.workers.upload.logs",
                prepareOneTimeWorkerRequest(SendLogsWorker::class.java, "com.pelnorix.v2.sdk.sync.workers.upload.logs")
        )
        LoggingUtils.write(appContext, "SyncManager", "enqueueUniqueOneTimeWork=sendLogs")
    }

    /**
     * Removes only work carrying the common periodic tag. The one-time uploads never get that tag,
     * so they are not affected.
     */
    override fun cancelAllPeriodicWorks() {
        this.workManager.cancelAllWorkByTag(COMMON_TAG_FOR_ALL_PERIODIC_WORKS)
    }

    /**
     * Returns the Operation so a caller can observe or wait for the cancellation to finish.
     */
    override fun cancelAllWorks(): Operation {
        return this.workManager.cancelAllWork()
    }

    override fun cancelWorkByTag(tag: String) {
        this.workManager.cancelAllWorkByTag(tag)
    }

    @Suppress("unused")
    private fun preparePeriodicWorkerRequest(workerClass: Class<out ListenableWorker>, tag: String): PeriodicWorkRequest {
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        return PeriodicWorkRequest.Builder(workerClass, REPEAT_INTERVAL_MIN, TimeUnit.MINUTES)
                .addTag(tag)
                .addTag(COMMON_TAG_FOR_ALL_PERIODIC_WORKS)
                .setConstraints(constraints)
                .build()
    }

    /**
     * WorkManager keeps the request pending until a network connection is available. No input data
     * is set, so the worker receives empty input.
     */
    private fun prepareOneTimeWorkerRequest(workerClass: Class<out ListenableWorker>, tag: String): OneTimeWorkRequest {
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        return OneTimeWorkRequest.Builder(workerClass)
                .addTag(tag)
                .setConstraints(constraints)
                .build()
    }

    @Suppress("unused")
    private fun prepareOneTimeWorkerRequest(workerClass: Class<out ListenableWorker>, tag: String, inputData: Data): OneTimeWorkRequest {
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        return OneTimeWorkRequest.Builder(workerClass)
                .addTag(tag)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build()
    }

    @Suppress("unused")
    private fun enqueueUniquePeriodicWork(tag: String, workRequest: PeriodicWorkRequest, policy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP) {
        this.workManager.enqueueUniquePeriodicWork(
                tag,
                policy,
                workRequest
        )
    }

    /**
     * The default is REPLACE: if work with this name is still pending or running, WorkManager
     * cancels it and queues the new request. Calling sendTracks twice therefore leaves one queued
     * track upload, not two.
     */
    private fun enqueueUniqueOneTimeWork(tag: String, workRequest: OneTimeWorkRequest, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
        this.workManager.enqueueUniqueWork(
                tag,
                policy,
                workRequest
        )
    }
}
