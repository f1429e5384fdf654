/*
 * Drives a fused location request through a Handler state machine until a fix accurate enough
 * arrives, then waits briefly for a better one and passes the best to a callback. requestLocation
 * builds the handler on the given looper and posts the first message. Each message registers for
 * updates with a one-minute acquire timeout, or, on that timeout, unregisters and tries again a
 * minute later. The first fix under the threshold cancels the acquire timeout and opens a
 * five-second window in which more accurate fixes replace the best one. When the window closes the
 * callback runs and cancelRequest drops pending messages and updates, while the running flag gates
 * every step.
 */
package com.pelnorix.v2.sdk.services.main.moving

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils

import java.util.concurrent.TimeUnit

class LocationSeeker(val context: Context) {

    companion object {
        val msgRequestLocationUpdates = 10001
        val msgLocationUpdatesTimeout = 10002
        val msgFindBestLocationTimeout = 10003

        /**
         * How long updates stay registered without an accurate fix before they are stopped and
         * retried.
         */
        val acquireGoodGpsSignalTimeoutMs = TimeUnit.MINUTES.toMillis(1)
        val findBestLocationTimeoutMs = TimeUnit.SECONDS.toMillis(5)

        val nextLocationUpdatesInMs = TimeUnit.MINUTES.toMillis(1)
    }

    val isRunning: Boolean
        get() = running

    private val tag = LocationSeeker::class.java.simpleName

    private lateinit var fusedClient: FusedLocationProviderClient
    private val locationCallback: LocationCallback = LocationUtils.createLocationCallback { onNewLocation(it) }
    private var fusedClientRegistered = false
    lateinit var handler: Handler
    lateinit var resultBlock: (Location) -> Unit
    var bestLocation: Location? = null

    /**
     * Accuracy in metres that a fix must strictly beat to count; each requestLocation replaces it.
     */
    private var minLocationAccuracy = 50f

    /**
     * Volatile so that isRunning, read from another thread, sees the latest write.
     */
    @Volatile private var running = false

    @SuppressLint("MissingPermission")
    fun requestLocation(
        looper: Looper,
        minAccuracy: Float,
        onResult: (Location) -> Unit
    ) {
        // A call made while a request is running is ignored, so the first call's looper, threshold
        // and callback stay in force.
        if (running.not()) {
            LoggingUtils.write(context, tag, "requestLocation")

            bestLocation = null

            fusedClient = LocationServices.getFusedLocationProviderClient(context)

            this.minLocationAccuracy = minAccuracy
            this.resultBlock = onResult
            handler = object : Handler(looper) {
                override fun handleMessage(msg: Message?) {
                    super.handleMessage(msg)
                    msg?.let { onNewMessage(it) }
                }
            }
            running = true
            handler.sendEmptyMessage(msgRequestLocationUpdates)
        } else {
            LoggingUtils.write(context, tag, "requestLocation ignored, running=$running")
        }
    }

    fun cancelRequest() {
        if (running) {
            // Clearing running first turns any message or location already queued into a no-op.
            running = false
            bestLocation = null

            unregisterFusedClient()
            // Passing null removes every pending message, whatever its code.
            handler.removeCallbacksAndMessages(null)
        }
    }

    internal fun onNewLocation(location: Location) {
        // Fixes that arrive after a cancel or an unregistration are dropped.
        if (running && fusedClientRegistered) {
            LoggingUtils.write(context, tag, "onNewLocation: $location")

            // With minAccuracy 50, a 30 m fix qualifies, but a 50 m fix does not because the test
            // is strict, and a fix without accuracy never qualifies.
            if (location.hasAccuracy() && location.accuracy < minLocationAccuracy) {
                if (bestLocation == null) {
                    // first accurate fix: stop the acquire timeout and collect better fixes for a short while
                    LoggingUtils.write(context, tag, "setup best location timer")
                    handler.removeMessages(msgLocationUpdatesTimeout)
                    handler.sendEmptyMessageDelayed(
                        msgFindBestLocationTimeout,
                        findBestLocationTimeoutMs
                    )
                }

                if (bestLocation == null) {
                    bestLocation = location
                } else {
                    // A smaller value is better: a best of 20 m is replaced by a 12 m fix but kept
                    // against a 20 m or 25 m fix.
                    if (bestLocation!!.accuracy > location.accuracy) {
                        bestLocation = location
                    } else {
                        LoggingUtils.write(context, tag, "ignored")
                    }
                }
            } else {
                LoggingUtils.write(context, tag, "Bad accuracy: ${location.accuracy} < $minLocationAccuracy")
            }
        } else {
            LoggingUtils.write(context, tag, "onNewLocation ignored: running=$running, registered=$fusedClientRegistered")
        }
    }

    private fun onNewMessage(msg: Message) = onNewMessageWhat(msg.what)

    private fun onNewMessageWhat(what: Int) {
        if (running) {
            if (what == msgRequestLocationUpdates) {
                LoggingUtils.write(context, tag, "Register location listener")

                registerFusedClient()
                // If no accurate fix comes within a minute, this timeout fires; the first accurate
                // fix removes it in onNewLocation.
                handler.sendEmptyMessageDelayed(msgLocationUpdatesTimeout, acquireGoodGpsSignalTimeoutMs)
            } else if (what == msgLocationUpdatesTimeout) {
                LoggingUtils.write(context, tag, "Find parking location timeout, next attempt in: $nextLocationUpdatesInMs ms")

                unregisterFusedClient()
                // Keeps retrying until an accurate fix arrives or cancelRequest is called.
                handler.sendEmptyMessageDelayed(msgRequestLocationUpdates, nextLocationUpdatesInMs)
            } else if (what == msgFindBestLocationTimeout) {
                LoggingUtils.write(context, tag, "Found best location")

                // bestLocation is set here because this message is posted only in the step that
                // stores the first accurate fix, and cancelRequest clears both together.
                resultBlock(bestLocation!!)
                bestLocation = null

                // Ends the request by unregistering updates and dropping queued messages, so
                // another fix needs a new requestLocation call.
                cancelRequest()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun registerFusedClient() {
        if (!fusedClientRegistered) {
            try {
                val request = LocationUtils.createFusedRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, 1L, 0, 0f)
                fusedClient.requestLocationUpdates(
                    request,
                    locationCallback,
                    handler.looper
                )
                fusedClientRegistered = true
            } catch (throwable: Throwable) {
                LoggingUtils.write(
                    context,
                    tag,
                    "Error registering fused location: ${throwable.message}, ${throwable.cause}"
                )
                throwable.printStackTrace()
            }

        }
    }

    private fun unregisterFusedClient() {
        // The guard makes repeated unregistration harmless, since cancelRequest and the acquire
        // timeout may both call it.
        if (fusedClientRegistered) {
            fusedClient.removeLocationUpdates(locationCallback)
            fusedClientRegistered = false
        }
    }
}
