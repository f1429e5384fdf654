/*
 * Helpers over LocationManager and the fused location classes: provider checks, the newest last
 * known fix, request and callback builders, and distance. Failures from the manager become false
 * or null instead of being thrown, so callers test results rather than catch.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

object LocationUtils {

    /** Whether location fixes can come from GPS; the "GPS off" test of the UI and notification. */
    fun isGpsAvailable(context: Context): Boolean = isGpsEnabled(context)

    fun isGpsEnabled(context: Context): Boolean = isProviderEnabled(context, LocationManager.GPS_PROVIDER)

    fun isNetworkEnabled(context: Context): Boolean = isProviderEnabled(context, LocationManager.NETWORK_PROVIDER)

    private fun isProviderEnabled(context: Context, provider: String): Boolean {
        // With no LocationManager service every provider reads as disabled.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return try {
            locationManager.isProviderEnabled(provider)
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /** The newest last fix of all providers, or null without one or without permission. */
    fun getLastKnownLocation(context: Context): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        return try {
            // getProviders(true) lists only enabled providers; of their last fixes the largest
            // time wins, so a fix at time 5000 beats one at 3000.
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    /** Intervals in seconds. */
    fun createFusedRequest(priority: Int, interval: Long, fastestInterval: Long, smallestDisplacement: Float): LocationRequest =
        createFusedRequestForRecorder(priority, interval * 1000, fastestInterval * 1000, smallestDisplacement)

    /** Intervals in milliseconds. */
    fun createFusedRequestForRecorder(priority: Int, intervalMs: Long, fastestIntervalMs: Long, smallestDisplacement: Float): LocationRequest =
        LocationRequest.create()
            .setPriority(priority)
            .setInterval(intervalMs)
            .setFastestInterval(fastestIntervalMs)
            .setSmallestDisplacement(smallestDisplacement)

    /** Forwards each result's last fix to block. */
    fun createLocationCallback(block: (Location) -> Unit): LocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            // Null results and results without a fix are skipped.
            result?.lastLocation?.let(block)
        }
    }

    /** Metres between two fixes. */
    fun defineDistance(a: Location, b: Location): Float = a.distanceTo(b)
}
