/*
 * Checks that MovingReceiver reports leaving a parking place once, through either of two
 * detectors. The geofence side needs a location outside the radius at speed, and the activity side
 * needs an in-vehicle activity while away from the parking place. Locations go through the shadow
 * LocationManager, and activity results are sent to the PendingIntent that ActivityDetector
 * builds. After a report, or after cancelRequest, the receiver is expected to unregister and
 * ignore all further input.
 */
package com.pelnorix.v2.sdk.services.main.moving.checkmoving

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.pelnorix.v2.sdk.services.main.moving.checkmoving.detectors.ActivityDetector
import com.pelnorix.v2.sdk.services.main.moving.checkmoving.detectors.GeofenceDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MovingReceiverTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val looper = Looper.getMainLooper()
    /**
     * The parking place the receiver watches, at latitude 50.0 and longitude 30.0.
     */
    private val parking = fix(50.0, 0f)
    private var reports = 0

    private fun fix(latitude: Double, speed: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 30.0
        accuracy = 10f
        this.speed = speed
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Sends a fix through the shadow LocationManager; 0.01 degrees of latitude are about 1.1 km. */
    private fun feed(latitude: Double, speed: Float) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shadowOf(locationManager).simulateLocation(fix(latitude, speed))
        shadowOf(looper).idle()
    }

    /** The broadcast Google Play services sends to the detector's PendingIntent. */
    private fun sendActivity(vararg activities: DetectedActivity) {
        val result = ActivityRecognitionResult(activities.toList())
        // A new ActivityDetector is built only to get its PendingIntent, which the test expects to
        // reach the receiver's activity detector.
        ActivityDetector(app, looper).activityPendingIntent
            .send(app, 0, Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result))
        shadowOf(looper).idle()
    }

    private fun start(): MovingReceiver = MovingReceiver(app).apply {
        // Each report bumps the counter, so the tests can check that exactly one was made.
        requestReceiver(looper, 100, 50, parking) { reports++ }
        shadowOf(looper).idle()
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @Test
    fun leavingTheParkingPlaceFastReportsOnceAndStopsBothDetectors() {
        // The receivers registered before start, so the test can check that everything start added
        // is gone after the report.
        val manifestReceivers = shadowOf(app).registeredReceivers.size
        val receiver = start()
        feed(50.0, 0f)
        feed(50.0005, 10f) // inside the radius
        GeofenceDetector(app, looper).geofencePendingIntent.send() // an error event: no triggering location
        shadowOf(looper).idle()
        assertEquals(0, reports)
        assertTrue(receiver.isRegistered)
        // About 1.1 km north at 10 m/s: outside the radius and fast, so the geofence side reports.
        feed(50.01, 10f)
        assertEquals(1, reports)
        assertFalse(receiver.isRegistered)
        assertEquals(manifestReceivers, shadowOf(app).registeredReceivers.size)

        // After the report, another exit and an in-vehicle activity must not report again.
        feed(50.02, 10f)
        sendActivity(DetectedActivity(DetectedActivity.IN_VEHICLE, 90))
        assertEquals(1, reports)
    }

    @Test
    fun inVehicleAwayFromParkingReportsThroughActivityDetector() {
        val receiver = start()
        feed(50.0, 0f)
        // A slow exit does not count for the geofence side.
        feed(50.01, 1f)
        assertEquals(0, reports)

        // Away from the parking place, an in-vehicle activity at confidence 90 is enough for the
        // activity side.
        sendActivity(DetectedActivity(DetectedActivity.IN_VEHICLE, 90))
        assertEquals(1, reports)
        assertFalse(receiver.isRegistered)
    }

    @Test
    fun stillOrNearTheParkingPlaceIsNoActivityMovement() {
        start()
        // No location yet, so in-vehicle alone does not report.
        sendActivity(DetectedActivity(DetectedActivity.IN_VEHICLE, 90))
        // About 55 m from the parking place; in-vehicle there still does not count.
        feed(50.0005, 1f)
        sendActivity(DetectedActivity(DetectedActivity.IN_VEHICLE, 90))
        feed(50.01, 1f)
        // About 1.1 km away but STILL: no movement.
        sendActivity(DetectedActivity(DetectedActivity.STILL, 80))
        assertEquals(0, reports)
    }

    @Test
    fun cancelBeforeMovementMeansNoReport() {
        val receiver = start()
        feed(50.0, 0f)
        // Cancelling before any movement leaves neither detector able to report.
        receiver.cancelRequest()
        feed(50.01, 10f)
        sendActivity(DetectedActivity(DetectedActivity.IN_VEHICLE, 90))
        assertEquals(0, reports)
    }
}
