package com.pelnorix.example

import android.location.LocationManager
import com.pelnorix.v2.sdk.JobHarness
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.server.model.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Runs the example host app (mvn -B -Pexample test). Robolectric plays the device: it creates
 * ExampleApplication, and the tests' JobHarness runs the services the SDK starts and gives GPS
 * fixes through LocationManager; the run prints what the SDK reports.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {

    @Test
    fun hostApp() {
        val device = JobHarness()
        val app = device.app as ExampleApplication
        shadowOf(device.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        device.pump()
        // parked, then about 330 m away at driving speed, a few fixes on, then no more fixes
        device.fix(0.0, 0f)
        device.pump(Duration.ofSeconds(6))
        device.fix(0.003, 10f)
        repeat(5) { device.fix(0.0001, 10f) }
        device.pump(Duration.ofSeconds(61))
        device.pump(Duration.ofSeconds(1))

        app.server.tracks.forEach {
            println("backend received trip ${it.token} of ${it.deviceToken}: " +
                "StartReason=${it.json.get("StartReason")}, StopReason=${it.json.get("StopReason")}, " +
                "${it.json.getAsJsonArray("Points").size()} points")
        }
        TrackingApi.getInstance().getTracks(Locale.EN, offset = 0, count = 10).forEach {
            println("getTracks: ${it.trackId} ${it.startDate} .. ${it.endDate}, " +
                "distance ${it.distance} km, duration ${it.duration} min")
        }
        app.server.stop()
    }
}
