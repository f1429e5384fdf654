/*
 * Declares the sync operations: queueing one-time track and log uploads, and cancelling queued
 * work.
 */
package com.pelnorix.v2.sdk.sync

import androidx.work.Operation

interface SyncManager {

  fun syncAllDataOneTime()

  fun sendTracks()

  fun sendLogs()

  fun cancelAllPeriodicWorks()

  fun cancelAllWorks(): Operation

  fun cancelWorkByTag(tag: String)

}
