/*
 * Runs fused high-accuracy location updates, either at a fixed 1 s rate or at a rate derived from
 * frequencies the caller gives, and passes the latest fix of each batch to the listeners given at
 * construction. start sets running, converts the frequencies to milliseconds and registers this
 * object as the callback on the given looper, and stop clears running and removes the callback.
 * Results arrive in onLocationResult and pass through onNewLocation, which logs the whole batch.
 * They reach the listeners only while running is true.
 */
package com.pelnorix.v2.sdk.services.main.tracking

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils

/**
 * The vararg listeners are notified in the order given; with none, fixes are logged and then
 * dropped.
 */
class TrackLocationRequestController(val context: Context,
                                     val looper: Looper,
                                     private val minAccuracy: Float = 500.0f,
                                     private vararg val locationListeners: LocationListener)
    : LocationCallback() {

    private var locationApi: FusedLocationProviderClient? = null
    /**
     * Set before registering and cleared before unregistering; onNewLocation reads it, so a result
     * still queued on the looper after stop is not forwarded.
     */
    internal var running: Boolean = false
        private set

    private val tag = TrackLocationRequestController::class.java.simpleName

    private val priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    /**
     * Not changed anywhere in this class; it is passed as is with each request.
     */
    private var smallestDisplacement = 0.0f
    /**
     * The 1000 ms defaults apply when HF is off; each start without HF sets them again.
     */
    private var intervalInMILLISeconds = 1000.0f
    private var fastestIntervalInMILLISeconds = 1000.0f

    fun start(isHfOn: Boolean, gpsIntervalInHz: Float, gpsFastestIntervalInHz: Float) {
        if (!running) {
            LoggingUtils.write(context, tag, "start controller, HF recording = $isHfOn")
            running = true
            if (isHfOn) {
                // Converts Hz to ms: 5 Hz gives 1/5*1000 = 200 ms, 0.5 Hz gives 2000 ms, and 3 Hz
                // gives 333.33, which toLong cuts to 333 when the request is built. 0 Hz gives
                // Infinity, which toLong turns into Long.MAX_VALUE.
                val gpsIntervalInMILLISeconds = 1.0f / gpsIntervalInHz * 1000f
                val gpsFastestIntervalInMILLISeconds = 1.0f / gpsFastestIntervalInHz * 1000f

                this.intervalInMILLISeconds = gpsIntervalInMILLISeconds
                this.fastestIntervalInMILLISeconds = gpsFastestIntervalInMILLISeconds

                LoggingUtils.write(context, tag, "HF: gpsIntervalInMILLISeconds = ${gpsIntervalInMILLISeconds.toLong()}")
                LoggingUtils.write(context, tag, "HF: gpsFastestIntervalInMILLISeconds = ${gpsFastestIntervalInMILLISeconds.toLong()}")
            } else {
                this.intervalInMILLISeconds = 1000.0f
                this.fastestIntervalInMILLISeconds = 1000.0f
            }
            registerLocationListener()
        } else {
            LoggingUtils.write(context, tag, "start() ignored")
        }
    }

    fun stop() {
        if (running) {
            running = false
            unregisterLocationListener()
            LoggingUtils.write(context, tag, "stop controller")
        } else {
            LoggingUtils.write(context, tag, "stop() ignored")
        }
    }

    @SuppressLint("MissingPermission")
    private fun registerLocationListener() {
        LoggingUtils.write(context, tag,
                "Register location requests: [priority=$priority, interval=$intervalInMILLISeconds, fastestInterval=$fastestIntervalInMILLISeconds, smallestDisplacement=$smallestDisplacement]")
        // A new client is taken on each start and kept, so unregisterLocationListener removes this
        // callback from the same client; updates are delivered on the constructor's looper.
        locationApi = LocationServices.getFusedLocationProviderClient(context)
        locationApi!!.requestLocationUpdates(LocationUtils.createFusedRequestForRecorder(priority, intervalInMILLISeconds.toLong(), fastestIntervalInMILLISeconds.toLong(), smallestDisplacement),
                this, looper)
    }

    /**
     * A null result, or one without a last location, does nothing; lastLocation is the newest
     * entry of locations, so both come from the same batch.
     */
    override fun onLocationResult(locationResult: LocationResult?) {
        val lastLocation = locationResult?.lastLocation
        val locationsHistory = locationResult?.locations
        LoggingUtils.write(context, tag, "onLocationResult HISTORY size: [${locationsHistory?.size}]")
        lastLocation?.let {
            onNewLocation(it, locationsHistory!!)
        }
    }

    internal fun onNewLocation(location: Location, locations: List<Location>) {
        // Accuracy below minAccuracy (500 m by default) only sets the isGoodAcc log flag; accuracy
        // plays no part in whether the fix is forwarded.
        val isGoodLocation = location.accuracy < minAccuracy
        val locationStr = String.format(" prv=%s, time=%s, lat=%.4f, lon=%.4f, speed=%.1f, hasAcc=%b, acc=%.1f, isGoodAcc=%b",
                location.provider,
                location.time,
                location.latitude,
                location.longitude,
                location.speed,
                location.hasAccuracy(),
                location.accuracy,
                isGoodLocation)
        LoggingUtils.write(context, tag, "onLocationResult: [$locationStr]")
        // Every entry of the batch, including the latest, is logged with its index, but only the
        // latest is passed on.
        locations.forEachIndexed { index, locationHistory ->
            val isGoodLocation = locationHistory.accuracy < minAccuracy
            val locationStr = String.format(" prv=%s, time=%s, lat=%.4f, lon=%.4f, speed=%.1f, hasAcc=%b, acc=%.1f, isGoodAcc=%b",
                    locationHistory.provider,
                    locationHistory.time,
                    locationHistory.latitude,
                    locationHistory.longitude,
                    locationHistory.speed,
                    locationHistory.hasAccuracy(),
                    locationHistory.accuracy,
                    isGoodLocation)
            LoggingUtils.write(context, tag, "onLocationResult HISTORY index $index: [$locationStr]")
        }
        // False when stop ran after this batch was queued on the looper, and the fix is then
        // dropped.
        if (running) {
            LoggingUtils.write(context, tag, "Location approved")
            newLocation(location)
        } else {
            LoggingUtils.write(context, tag, "Location ignored, controller not running")
        }
    }

    private fun unregisterLocationListener() {
        // Does nothing if no request was ever registered.
        locationApi?.removeLocationUpdates(this)
    }

    private fun newLocation(location: Location) {
        locationListeners.forEach { it.onLocationChanged(location) }
    }
}
