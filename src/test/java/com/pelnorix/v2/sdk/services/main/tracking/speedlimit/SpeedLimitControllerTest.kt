/*
 * Drives SpeedLimitController with speeds given in km/h and converted to m/s, stepping the main
 * looper so its timeout can elapse. The tests expect an immediate report above the instant limit,
 * a report after timeoutMs when above the limit, one report per excursion above the limit, and
 * rejection of bad settings.
 */
package com.pelnorix.v2.sdk.services.main.tracking.speedlimit

import android.location.Location
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeedLimitControllerTest {

    private val reported = mutableListOf<Float>()
    private val controller = SpeedLimitController()

    private fun start(limit: Float = 50f, timeoutMs: Long = 2000, instant: Float = 70f) =
        controller.startChecking(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), limit, timeoutMs, instant) { _, location ->
            reported.add(location.speed)
        }

    private fun drive(kmh: Float, seconds: Long = 1) {
        // Location speed is in m/s, so 80 km/h becomes about 22.2.
        controller.onLocationChanged(Location("gps").apply { speed = kmh / 3.6f })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    @Test
    fun aboveTheInstantLimitReportsAtOnceAndEachExcursionOnce() {
        start()
        drive(80f)
        assertEquals(1, reported.size)
        // Still above 50 after the instant report: the same excursion gives no second report, even
        // after the 2000 ms timeout has passed.
        drive(60f, 5)
        drive(80f)
        assertEquals(1, reported.size)
        // Dropping to 40 ends the excursion; 60 km/h held for 3 s then reports once the 2000 ms
        // timeout passes.
        drive(40f)
        drive(60f, 3)
        assertEquals(2, reported.size)
    }

    @Test
    fun droppingToTheLimitBeforeTheTimeoutCancelsTheReport() {
        start()
        drive(60f)
        drive(45f, 5)
        assertEquals(0, reported.size)
    }

    @Test
    fun aStopBeforeAnyStartIsIgnoredAndAStopDropsThePendingTimer() {
        controller.stopChecking()
        start()
        drive(60f)
        controller.stopChecking()
        start()
        // Only the second start's timer fires; the timer pending at the stop gives nothing.
        drive(60f, 3)
        assertEquals(1, reported.size)
    }

    @Test
    fun badSettingsAreRejected() {
        // A zero limit, a 999 ms timeout and an instant limit equal to the limit are each expected
        // to throw.
        assertThrows(IllegalArgumentException::class.java) { start(limit = 0f) }
        assertThrows(IllegalArgumentException::class.java) { start(timeoutMs = 999) }
        assertThrows(IllegalArgumentException::class.java) { start(instant = 50f) }
    }
}
