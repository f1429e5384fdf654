/*
 * Watches for the device leaving a circular region around a given location, and when a geofence
 * event reports a speed of at least 2.5 it removes the watch and runs a block the caller supplied.
 * registerRequest stores the block, registers a runtime receiver for the geofence broadcast and
 * adds one exit geofence tied to the shared pending intent. onGeofenceExit and cancelRequest share
 * isRegistered, so repeated register or cancel calls do nothing and only one geofence is active at
 * a time.
 */
package com.pelnorix.v2.sdk.services.main.moving.checkmoving.detectors

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils

@SuppressLint("MissingPermission")
class GeofenceDetector(val context: Context, looper: Looper) : Handler(looper) {

    private val GEOFENCE_ACTION: String = "ACTION.GEOFENCE_EXIT"
    private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context)

    private val tag = GeofenceDetector::class.java.simpleName

    /**
     * Accuracy threshold in metres; it only sets the isGoodAcc log flag and does not decide the
     * exit.
     */
    private val minAccuracy = 500f

    /**
     * Created once and shared by addGeofences and removeGeofences, so removal targets the same
     * intent that registration used. The explicit package keeps the broadcast inside this app.
     * From S on it must be mutable, so that the transition and triggering location can be filled in.
     */
    val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(GEOFENCE_ACTION).setPackage(context.packageName)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    /**
     * Assigned by each accepted registerRequest, and cancelRequest reads it only while
     * isRegistered is true, which is after that assignment.
     */
    private lateinit var receiver: BroadcastReceiver
    private var task: Task<Void>? = null
    var isRegistered: Boolean = false
        private set

    /**
     * Exit-only circle centred on location with radius in metres and no expiry, so it lasts until
     * removeGeofences is called.
     */
    private fun buildGeofence(location: Location, radius: Float, geofenceRequestId: String): Geofence {
        return Geofence.Builder()
                .setRequestId(geofenceRequestId)
                .setCircularRegion(location.latitude, location.longitude, radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
    }

    private fun buildGeofencingRequest(geofence: Geofence): GeofencingRequest {
        return GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(listOf(geofence)).build()
    }

    private lateinit var exitBlock: () -> Unit

    fun registerRequest(location: Location,
                        radius: Float,
                        geofenceRequestId: String,
                        exitBlock: () -> Unit) {

        // A second call while registered is logged and dropped, and the earlier exitBlock and
        // geofence stay in force.
        if (!isRegistered) {
            LoggingUtils.write(context, tag, "registerRequest, radius=$radius, location=$location, ")
            this.exitBlock = exitBlock
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val geofencingEvent = GeofencingEvent.fromIntent(intent)
                    // An error event carries no triggering location and is dropped.
                    val geofenceLocation = geofencingEvent.triggeringLocation ?: return

                    val isGoodLocation = geofenceLocation.accuracy < minAccuracy
                    val locationStr = String.format(" prv=%s, time=%s, lat=%.4f, lon=%.4f, speed=%.1f, hasAcc=%b, acc=%.1f, isGoodAcc=%b",
                            geofenceLocation.provider,
                            geofenceLocation.time,
                            geofenceLocation.latitude,
                            geofenceLocation.longitude,
                            geofenceLocation.speed,
                            geofenceLocation.hasAccuracy(),
                            geofenceLocation.accuracy,
                            isGoodLocation)
                    LoggingUtils.write(context!!, tag, "Geofence found location =: [$locationStr]")

                    // Location.speed is in metres per second: an event at 3.0 ends the watch,
                    // while one at 2.0, or one with no speed (reported as 0.0), is only logged and
                    // the geofence stays active.
                    if (geofenceLocation.speed >= 2.5f) {
                        onGeofenceExit()
                    }
                }
            }
            // From Tiramisu on, the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, IntentFilter(GEOFENCE_ACTION), null, this, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, IntentFilter(GEOFENCE_ACTION), null, this)
            }
            val geofencingRequest = buildGeofencingRequest(
                    buildGeofence(location, radius, geofenceRequestId))
            // The geofence is tied to the shared pending intent, whose broadcast the receiver
            // above receives; isRegistered is set without waiting for the task result.
            task = geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
                    .addOnSuccessListener { }
                    .addOnFailureListener { }
            isRegistered = true
        } else {
            LoggingUtils.write(context, tag, "registerRequest ignored, isRegistered=$isRegistered")
        }
    }

    private fun onGeofenceExit() {
        if (isRegistered) {
            LoggingUtils.write(context, tag, "Geofence found! & geofenceLocation.speed >= 2.5")
            // Cancelling before running the block clears isRegistered, so exitBlock may call
            // registerRequest again and have it accepted.
            cancelRequest()
            exitBlock()
        } else {
            LoggingUtils.write(context, tag, "onGeofenceExit ignored, isRegistered=$isRegistered")
        }
    }

    /**
     * Does nothing when no geofence is registered; removing by pending intent drops every geofence
     * that was added with that intent.
     */
    fun cancelRequest() {
        if (isRegistered) {
            ContextUtils.unregisterReceivers(context, receiver)
            geofencingClient.removeGeofences(geofencePendingIntent)
            isRegistered = false
        }
    }

}
