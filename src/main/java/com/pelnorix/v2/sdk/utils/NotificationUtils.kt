/*
 * Builds, posts and returns system notifications for an ongoing status entry and for alerting
 * messages, and cancels them by id. Both create methods follow the same path: decode iconId into a
 * 128×128 large icon when possible, set the title, text and a fixed status-bar icon, and attach an
 * optional tap intent with its parent back stack. On Android O and later they then create the
 * channel, but only if no channel with channelId exists, and finally notify under notificationId
 * and return the built Notification. They differ in the channel they create: the foreground one is
 * ongoing, low importance and hidden on the lock screen, while the other is high importance,
 * public, vibrating and allowed past Do Not Disturb.
 */
package com.pelnorix.v2.sdk.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.TaskStackBuilder

import com.pelnorix.android.tracking.R

object NotificationUtils {

    /**
     * Returns the Notification it has just posted, so the caller holds the same object. setOngoing
     * stops the user from swiping the entry away, and calling again with the same notificationId
     * updates it in place.
     */
    fun createOrUpdateForegroundNotification(context: Context, notificationId: Int, channelId: String, channelName: String, title: String, message: String, iconId: Int, intent: Intent? = null): Notification {
        var bigIcon: Bitmap? = null
        try {
            // decodeResource returns null for resources that are not bitmaps, such as vector
            // drawables, and any exception is swallowed. In either case the notification simply
            // has no large icon.
            val icon = BitmapFactory.decodeResource(context.resources, iconId)
            if (icon != null) {
                // The icon is scaled to exactly 128×128 whatever its aspect ratio, with filtering
                // off. A 256×128 icon, for example, is squashed to half its width.
                bigIcon = Bitmap.createScaledBitmap(icon, 128, 128, false)
            }
        } catch (t: Throwable) {
        }

        var notificationBuilder = Notification.Builder(context)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_tracking_sdk_status_bar)
            .setOngoing(true)
        if (bigIcon != null)
            notificationBuilder = notificationBuilder.setLargeIcon(bigIcon)

        if (intent != null) {
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addNextIntentWithParentStack(intent)
            // With request code 0 and FLAG_UPDATE_CURRENT, a later call with an equal intent
            // reuses the existing PendingIntent and replaces its extras.
            val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder = notificationBuilder.setContentIntent(resultPendingIntent)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The channel is created only when it is absent. channelName and the settings below
            // therefore come from the first call for a given channelId, and later calls with
            // another name leave the channel unchanged.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW).apply {
                    enableLights(true)
                    setShowBadge(true)
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                })
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = notificationBuilder.setChannelId(channelId)
        }

        // Before Android O this sound is used directly. From O on, the channel's own sound setting
        // applies instead.
        notificationBuilder = notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)
        return notification
    }

    /**
     * Takes the same steps as createOrUpdateForegroundNotification, except that the entry is not
     * ongoing and its channel is built to alert.
     */
    fun createOrUpdateNotification(context: Context, notificationId: Int, channelId: String, channelName: String, title: String, message: String, iconId: Int, intent: Intent? = null): Notification {
        var bigIcon: Bitmap? = null
        try {
            val icon = BitmapFactory.decodeResource(context.resources, iconId)
            if (icon != null) {
                bigIcon = Bitmap.createScaledBitmap(icon, 128, 128, false)
            }
        } catch (t: Throwable) {
        }

        var notificationBuilder = Notification.Builder(context)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_tracking_sdk_status_bar)
        if (bigIcon != null)
            notificationBuilder = notificationBuilder.setLargeIcon(bigIcon)

        if (intent != null) {
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addNextIntentWithParentStack(intent)
            val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder = notificationBuilder.setContentIntent(resultPendingIntent)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // If the foreground method first created a channel with the same channelId, that
            // channel keeps its low importance and secret visibility, because an existing channel
            // is never rebuilt here.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
                    enableLights(true)
                    setShowBadge(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    enableVibration(true)
                    setBypassDnd(true)
                    setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
                    vibrationPattern = longArrayOf(200, 200)
                })
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = notificationBuilder.setChannelId(channelId)
        }

        notificationBuilder = notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)
        return notification
    }

    /**
     * Removes the notification that either create method posted under this id. Cancelling an id
     * that is not showing does nothing.
     */
    fun cancelNotification(context: Context, notificationId: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }
}
