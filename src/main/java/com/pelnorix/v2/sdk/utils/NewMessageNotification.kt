/*
 * Posts one high-priority alert with a given title and text, and tapping it sends a broadcast that
 * only this app receives. createNotification builds the notification and, on Android O and later,
 * creates the channel named by NOTIFICATION_CHANNEL_ID and binds the builder to it. It then posts
 * the notification under the fixed id 0, so each call replaces the one before. Any failure is
 * printed and written through LoggingUtils rather than thrown to the caller.
 */
package com.pelnorix.v2.sdk.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.pelnorix.android.tracking.R

object NewMessageNotification {

    val tag = NewMessageNotification::class.java.simpleName

    /**
     * Anyone can read this, but only this object can set it. The same value names the channel and
     * is set on the builder, so the two always agree.
     */
    var NOTIFICATION_CHANNEL_ID = "10001"
        private set

    fun createNotification(
        context: Context,
        title: String,
        message: String
    ) {
        try {
            val notificationIntent = Intent("SUPER_ACTION").setPackage(context.packageName)
            // Tapping sends the "SUPER_ACTION" broadcast to this app only. With request code 0 and
            // FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent, and only its extras are
            // updated. FLAG_IMMUTABLE keeps other apps from filling in or redirecting it.
            val intent =
                PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // The builder is created without a channel id. On Android O and later the id is added
            // before build(), and the notification needs it to be shown there.
            val builder = NotificationCompat.Builder(context)
            builder.setSmallIcon(R.drawable.ic_launcher)
            builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false)
                .setContentIntent(intent)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()

                // Android keeps the settings of a channel that already exists with this id. After
                // the first call, changes here to lights, sound, vibration or importance do not
                // reach devices that already have the channel.
                val notificationChannel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "NOTIFICATION_CHANNEL_NAME",
                    NotificationManager.IMPORTANCE_HIGH
                )
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.RED
                notificationChannel.enableVibration(true)
                notificationChannel.setBypassDnd(true)
                notificationChannel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    audioAttributes
                )
                notificationChannel.vibrationPattern = longArrayOf(200, 200)
                builder.setChannelId(NOTIFICATION_CHANNEL_ID)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            val notification = builder.build()
            // Because the id is fixed at 0, a new call updates the notification already shown
            // instead of adding a second one.
            notificationManager.notify(0, notification)
        } catch (t: Throwable) {
            t.printStackTrace()
            LoggingUtils.write(context, tag, "error: ${t.message}, ${t.cause}")
        }
    }
}
