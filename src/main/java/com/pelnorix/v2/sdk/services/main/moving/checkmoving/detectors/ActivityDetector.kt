/*
 * Watches for the device leaving its parking place using Play services activity recognition.
 * requestStartMoving registers a broadcast receiver for the detector's own action, with this
 * Handler's looper delivering it, and asks the client for results every 10 seconds through a
 * PendingIntent aimed at that action. The first result that passes the test cancels everything and
 * then runs the stored block, so each request yields the block at most once. isRegistered stops a
 * second registration, and it makes cancelRequest do nothing when nothing is registered, so the
 * owner may cancel at any time.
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
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import java.util.concurrent.TimeUnit

/**
 * Runs on the given looper, like GeofenceDetector. Movement is seen when an activity result puts the
 * STILL confidence below stillThreshold while the last known fix is farther than parkingRadius
 * from the parking location.
 */
@SuppressLint("MissingPermission")
class ActivityDetector(val context: Context, looper: Looper) : Handler(looper) {

    /**
     * The action names both the PendingIntent and the receiver's filter, so the two must stay
     * equal or no result reaches onReceive.
     */
    private val ACTIVITY_ACTION: String = "ACTION.ACTIVITY_RECOGNITION"
    private val activityRecognitionClient: ActivityRecognitionClient = ActivityRecognition.getClient(context)

    private val tag = ActivityDetector::class.java.simpleName

    /**
     * Asked spacing of activity results, 10 s, which gives 10000 ms.
     */
    private val detectionIntervalMs = TimeUnit.SECONDS.toMillis(10)

    /**
     * Built once, so requestActivityUpdates and removeActivityUpdates get the same PendingIntent
     * and the removal matches the request.
     */
    val activityPendingIntent: PendingIntent by lazy {
        // setPackage keeps the broadcast inside this app's package.
        val intent = Intent(ACTIVITY_ACTION).setPackage(context.packageName)
        // From S on it must be mutable, so that the recognition result can be filled in.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    /**
     * Assigned on the first accepted requestStartMoving; cancelRequest reads it only while
     * isRegistered is true, which is set after this assignment.
     */
    private lateinit var receiver: BroadcastReceiver
    var isRegistered: Boolean = false
        private set

    private lateinit var movingBlock: () -> Unit

    fun requestStartMoving(parkingLocation: Location,
                           parkingRadius: Int,
                           stillThreshold: Int,
                           block: () -> Unit) {
        // A second call while registered is only logged; the first block and parking location stay
        // in force.
        if (!isRegistered) {
            LoggingUtils.write(context, tag, "requestStartMoving, radius=$parkingRadius, stillThreshold=$stillThreshold, location=$parkingLocation")
            this.movingBlock = block
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Broadcasts that carry no recognition result give null and are skipped.
                    ActivityRecognitionResult.extractResult(intent)?.let { result ->
                        val stillConfidence = result.getActivityConfidence(DetectedActivity.STILL)
                        val lastLocation = LocationUtils.getLastKnownLocation(context!!)
                        // Null when no provider has a last fix or location permission is missing;
                        // then no movement is reported, whatever the confidence says.
                        val distance = lastLocation?.let { LocationUtils.defineDistance(parkingLocation, it) }
                        LoggingUtils.write(context, tag, "Activity result: still=$stillConfidence, distance=$distance")

                        // With stillThreshold 50 and radius 200: still 30 at 250 m starts the
                        // trip; still 30 at 150 m or still 60 at 250 m do not. Both comparisons
                        // are strict.
                        if (stillConfidence < stillThreshold && distance != null && distance > parkingRadius) {
                            onStartMoving()
                        }
                    }
                }
            }
            // Passing this Handler makes onReceive run on the constructor's looper; on Tiramisu
            // and later the not-exported flag also keeps other apps from sending to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, IntentFilter(ACTIVITY_ACTION), null, this, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, IntentFilter(ACTIVITY_ACTION), null, this)
            }
            activityRecognitionClient.requestActivityUpdates(detectionIntervalMs, activityPendingIntent)
            // Set only after both registrations, so cancelRequest undoes exactly what was set up.
            isRegistered = true
        } else {
            LoggingUtils.write(context, tag, "requestStartMoving ignored, isRegistered=$isRegistered")
        }
    }

    private fun onStartMoving() {
        // A result already queued on the looper can arrive after cancellation; this check keeps
        // the block from running twice.
        if (isRegistered) {
            LoggingUtils.write(context, tag, "Activity found! & not still away from parking")
            // Cancel before the block, as GeofenceDetector does.
            cancelRequest()
            movingBlock()
        }
    }

    fun cancelRequest() {
        if (isRegistered) {
            ContextUtils.unregisterReceivers(context, receiver)
            activityRecognitionClient.removeActivityUpdates(activityPendingIntent)
            isRegistered = false
        }
    }
}
