/*
 * Runs a short-lived foreground service that reads a sync type from its start intent and puts
 * track or log sending on the TrackingApi queue. Callers use the companion start methods, which
 * put the type's integer into the intent and start the service as a foreground service on Android
 * O and later. onCreate posts a low-importance notification, creating its channel on O and later,
 * before any command is handled. After queueing, or when the type is unknown, the service removes
 * the notification and stops itself.
 */
package com.pelnorix.v2.sdk.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.sync.SyncConstants.Companion.EXTRA_SYNC_TYPE
import com.pelnorix.v2.sdk.sync.SyncConstants.Companion.SYNC_SERVICE_ID
import com.pelnorix.v2.sdk.utils.LoggingUtils

internal class SyncService : Service() {

  /**
   * Holds the type from the latest start command. Each new command overwrites it.
   */
  private var syncType: SyncType? = null

  override fun onBind(intent: Intent): IBinder = throw UnsupportedOperationException("Not yet implemented")

  override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
    // A missing extra gives 0, which matches no SyncType, so the service stops without sending
    // anything. For example, an extra of 2 maps to SEND_TRACKS.
    syncType = SyncType.from(intent.getIntExtra(EXTRA_SYNC_TYPE, 0))
    startSync(syncType)
    return Service.START_STICKY
  }

  override fun onCreate() {
    // Runs before onStartCommand, so startForeground is called soon after the start. Services
    // started with startForegroundService on O and later must do this.
    startForeground(SYNC_SERVICE_ID, createNotification())
  }

  private fun startSync(syncType: SyncType?) {
    // The when block yields Unit, which is not null, so the elvis branch runs only when the type
    // itself is null.
    syncType?.let {
      when (it) {
        SyncType.ALL -> {
          syncAll()
        }
        SyncType.SEND_TRACKS -> {
          sendTracks()
        }
        SyncType.SEND_LOGS -> {
          sendLogs()
        }
      }
    } ?: stopSyncService()
  }

  /**
   * Each send ends with stopSyncService, so ALL asks to stop twice. stopSelf does not interrupt
   * the current method, so logs are still queued after tracks.
   */
  private fun syncAll() {
    sendTracks()
    sendLogs()
  }

  private fun sendTracks() {
    LoggingUtils.write(applicationContext, tag, "sendTracks called")
    // The service only queues the send and stops right away. It does not wait for the upload.
    TrackingApi.getInstance().getQueue().putQueueSendTracks()
    stopSyncService()
  }

  private fun sendLogs() {
    LoggingUtils.write(applicationContext, tag, "sendLogs called")
    TrackingApi.getInstance().getQueue().putQueueSendLogs()
    stopSyncService()
  }

  private fun createNotification(): Notification {
    val title = getString(R.string.app_name)
    val text = getString(R.string.sync_notification_body)
    val builder = NotificationCompat.Builder(this, NOTIFICATION_SYNCHRONIZATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_tracking_sdk_status_bar)
            .setContentTitle(title).setContentText(text)
    // On O and later the channel must exist before the notification is shown. On older versions
    // the builder ignores the channel id.
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationTitle = getString(R.string.tracking_notification_title)
      val channel = NotificationChannel(NOTIFICATION_SYNCHRONIZATION_CHANNEL, notificationTitle, NotificationManager.IMPORTANCE_LOW)
      notificationManager!!.createNotificationChannel(channel)
    }
    return builder.build()
  }

  @Suppress("unused")
  private fun success() {
    LoggingUtils.write(applicationContext, tag, "success sync")
  }

  @Suppress("unused")
  private fun fail(error: Throwable) {
    LoggingUtils.write(applicationContext, tag, "sync error: message=${error.message}, cause=${error.cause}")
  }

  private fun stopSyncService() {
    // Passing true removes the notification as the service leaves the foreground.
    stopForeground(true)
    stopSelf()
  }

  companion object {

    val tag: String = SyncService::class.java.simpleName
    const val NOTIFICATION_SYNCHRONIZATION_CHANNEL = "notification_synchronization"

    fun startAllSynchronization(context: Context) {
      startSyncService(context, SyncType.ALL)
    }

    fun startSendTracks(context: Context) {
      startSyncService(context, SyncType.SEND_TRACKS)
    }

    fun startSendLogs(context: Context) {
      startSyncService(context, SyncType.SEND_LOGS)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun startSyncService(context: Context, syncType: SyncType, dataId: Int? = null) {
      Intent(context, SyncService::class.java).let {
        it.putExtra(EXTRA_SYNC_TYPE, syncType.type)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ContextCompat.startForegroundService(context, it)
        } else {
          context.startService(it)
        }
      }
    }
  }

}
