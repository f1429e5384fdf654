/*
 * Tests LocationSeeker, which gathers readings from the shadow GPS provider and answers a request
 * with the best one within an accuracy limit. Readings are fed a second apart through the shadow
 * LocationManager. The looper is then advanced by LocationSeeker.findBestLocationTimeoutMs so the
 * search window closes. The tests expect a single answer with the smallest accuracy among
 * qualifying readings, and no answer, with the seeker still running, when none qualify.
 */
package com.pelnorix.v2.sdk.services.main.moving

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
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
class LocationSeekerTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private fun feed(accuracy: Float) {
        // Moves the shadow clock a second forward first, so each reading is later than the one
        // before.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.0
            longitude = 30.0
            this.accuracy = accuracy
            // Both time fields come from the shadow clocks, so the reading's age agrees with the
            // looper's time.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun answersOnceWithTheBestFixThatMeetsTheAccuracy() {
        val seeker = LocationSeeker(app)
        val results = mutableListOf<Location>()
        seeker.requestLocation(Looper.getMainLooper(), 50f) { results.add(it) }
        // A second request while running is ignored, with its own accuracy and block.
        seeker.requestLocation(Looper.getMainLooper(), 500f) { results.add(Location("second")) }
        // Runs the first request's setup, which registers for GPS updates.
        shadowOf(Looper.getMainLooper()).idle()

        feed(80f)
        feed(40f)
        // 20 is the best reading under the limit of 50; 80 is over the limit and 30 comes later
        // but is worse.
        feed(20f)
        feed(30f)
        ShadowLooper.idleMainLooper(LocationSeeker.findBestLocationTimeoutMs, TimeUnit.MILLISECONDS)

        assertEquals(1, results.size)
        assertEquals(20f, results[0].accuracy)
        assertTrue(!seeker.isRunning)
    }

    @Test
    fun fixesWorseThanTheLimitGiveNoAnswer() {
        val seeker = LocationSeeker(app)
        val results = mutableListOf<Location>()
        seeker.requestLocation(Looper.getMainLooper(), 50f) { results.add(it) }
        shadowOf(Looper.getMainLooper()).idle()

        feed(50f)
        // The test expects an accuracy equal to the limit of 50 not to qualify, so the check is
        // strictly below the limit.
        feed(120f)
        ShadowLooper.idleMainLooper(LocationSeeker.findBestLocationTimeoutMs, TimeUnit.MILLISECONDS)

        assertTrue(results.isEmpty())
        // With nothing accepted the seeker keeps running past the timeout, so the test cancels it
        // itself.
        assertTrue(seeker.isRunning)
        seeker.cancelRequest()
    }
}
