package com.pelnorix.example

import android.app.Service
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.server.model.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Runs the example host app (mvn -B -Pexample test). Robolectric plays the device: it creates
 * ExampleApplication, runs the services the SDK starts, and gives GPS fixes through
 * LocationManager; the run prints what the SDK reports.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {

    private val app = RuntimeEnvironment.getApplication() as ExampleApplication
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var lat = 50.0

    @Test
    fun hostApp() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        pump()
        // parked, then about 330 m away at driving speed, a few fixes on, then no more fixes
        fix(0.0, 0f)
        pump(Duration.ofSeconds(6))
        fix(0.003, 10f)
        repeat(5) { fix(0.0001, 10f) }
        pump(Duration.ofSeconds(61))
        pump(Duration.ofSeconds(1))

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

    /** One GPS fix, two seconds after the last, `step` degrees of latitude further north. */
    private fun fix(step: Double, speed: Float) {
        pump(Duration.ofSeconds(2))
        lat += step
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = 30.0
            accuracy = 5f
            this.speed = speed
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        pump()
    }

    /** Lets time pass and every looper run, and runs the services started or stopped meanwhile. */
    private fun pump(advance: Duration) {
        pump()
        shadowOf(Looper.getMainLooper()).idleFor(advance)
        pump()
    }

    private fun pump() {
        repeat(8) {
            Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.isAlive }
                .forEach { thread -> thread.looper?.let { runCatching { shadowOf(it).idle() } } }
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val controller = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                controller.withIntent(intent).startCommand(0, 1)
            }
            while (true) {
                val intent = shadowOf(app).nextStoppedService ?: break
                services.remove(intent.component!!.className)?.destroy()
            }
        }
    }
}
