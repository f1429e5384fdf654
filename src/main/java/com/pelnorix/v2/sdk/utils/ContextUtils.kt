/*
 * Thin wrappers over Context, LocalBroadcastManager and Build used across the SDK: permission
 * checks, broadcast PendingIntents, process-wide and app-local receivers, service starts,
 * foreground calls and device descriptions. The object holds no state, and each function forwards
 * to the platform call. A receiver registered here must be removed by its caller through the
 * matching function: unregisterReceivers for context receivers and unregisterLocalReceiver for
 * local ones.
 */
package com.pelnorix.v2.sdk.utils

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnorix.v2.sdk.services.ForegroundService

object ContextUtils {

    /**
     * Each permission with whether it is granted, in the given order.
     */
    fun checkPermissions(context: Context, vararg permissions: String): List<Pair<String, Boolean>> =
        permissions.map {
            // Any result other than PERMISSION_GRANTED counts as not granted.
            Pair(it, ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED)
        }

    /**
     * An explicit broadcast to receiver; equal calls give matching PendingIntents.
     */
    fun createPendingIntent(context: Context, receiver: Class<*>): PendingIntent =
        PendingIntent.getBroadcast(context, 0, Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Request code 0 with an action-only Intent, so calls with the same action give the same
     * PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
     */
    fun createPendingIntentWithAction(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(context, 0, Intent(action), PendingIntent.FLAG_UPDATE_CURRENT)

    fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiver(receiver, filter)
    }

    fun unregisterReceivers(context: Context, vararg receivers: BroadcastReceiver) {
        // Each receiver must be registered on this context; the platform throws
        // IllegalArgumentException for an unknown one, which also leaves the rest of the list
        // untouched.
        receivers.forEach { context.unregisterReceiver(it) }
    }

    /**
     * Local receivers get only intents sent through sendLocalBroadcast inside this process.
     */
    fun registerLocalReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    fun unregisterLocalReceiver(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    fun sendLocalBroadcast(context: Context, intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Calls block with LocationUtils.isGpsAvailable on every location provider change; returns
     * the registered receiver.
     */
    fun registerGpsChangeReceiver(context: Context, block: (Boolean) -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // The filter already limits delivery to this action; the check also drops a null
                // intent.
                if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                    block(LocationUtils.isGpsAvailable(ctx))
                }
            }
        }
        // No Handler is given, so onReceive and block run on the main thread.
        context.registerReceiver(receiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        return receiver
    }

    fun startService(context: Context, cls: Class<*>) {
        ForegroundService.startService(context, cls)
    }

    fun stopService(context: Context, cls: Class<*>) {
        ForegroundService.stopService(context, cls)
    }

    /**
     * The platform start; ForegroundService's queue calls this.
     */
    fun startServiceByIntent(context: Context, intent: Intent) {
        // From O on, a background app must use startForegroundService, and the started service
        // then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun startForeground(service: Service, id: Int, notification: Notification) {
        service.startForeground(id, notification)
    }

    @Suppress("DEPRECATION")
    fun stopForeground(service: Service, removeNotification: Boolean) {
        // True also removes the notification as the service leaves the foreground.
        service.stopForeground(removeNotification)
    }

    fun getAppName(context: Context, default: String): String {
        val label = context.applicationInfo?.loadLabel(context.packageManager)?.toString()
        // A missing or empty label falls back to default.
        return if (label.isNullOrEmpty()) default else label
    }

    val deviceOSVersion: String
        get() = Build.VERSION.RELEASE

    /** Manufacturer and model, e.g. "Google Pixel 7". */
    val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // A model that already starts with the maker, as "samsung SM-G991B" with maker
            // "samsung", is kept as is, so the maker is not doubled.
            return if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
        }

    /**
     * Either fine or coarse location is enough.
     */
    fun isLocationPermissionsGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
