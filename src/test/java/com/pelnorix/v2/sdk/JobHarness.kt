package com.pelnorix.v2.sdk

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.pelnorix.v2.sdk.server.stub.BackendStubServer
import com.pelnorix.v2.sdk.services.ForegroundService
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.services.main.tracking.TrackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import java.util.concurrent.Executor

/**
 * A host and the system around the SDK: the backend stand-in, GPS fixes through the shadow
 * LocationManager, services run from their start/stop intents, and a WorkManager whose executors
 * run inline.
 */
internal class JobHarness {
    val app: Application = RuntimeEnvironment.getApplication()
    val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val server = BackendStubServer()
    val api get() = TrackingApi.getInstance()
    val services = mutableMapOf<String, ServiceController<out Service>>()
    var lat = 50.0
    private var fixTime = System.currentTimeMillis()

    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)

    fun setUp() {
        server.start()
        System.setProperty(BackendStubServer.SERVER_PROPERTY, server.baseUrl)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val inline = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(inline).setTaskExecutor(inline).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(inline), true))
    }

    fun tearDown() {
        processDeath()
        // The local broadcast manager outlives the test's application: drop it with the receivers
        // this test's SDK registered, so they don't act in later tests.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        System.clearProperty(BackendStubServer.SERVER_PROPERTY)
        server.stop()
    }

    /** What is left after the process died: stored settings and databases only. */
    fun processDeath() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        api.resetInitialization()
        // The process's looper threads die with it, before its static state goes.
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().forEach { it.quit(); it.join(1000) }
        synchronized(ForegroundService.pendingRequests) { ForegroundService.pendingRequests.clear() }
        SdkCache.clearCache()
        while (shadowOf(app).nextStartedService != null) Unit
    }

    fun pump(advance: Duration = Duration.ZERO) {
        settle()
        if (!advance.isZero) {
            shadowOf(Looper.getMainLooper()).idleFor(advance)
            settle()
        }
    }

    private fun settle() {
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

    fun grantPermissions() = shadowOf(app).grantPermissions(*permissions)

    fun enableSdk(settings: Settings = Settings()) {
        api.initialize(app, settings)
        api.setDeviceID("device-1")
        grantPermissions()
        api.setEnableSdk(true)
        pump()
    }

    /** One GPS fix two seconds after the last, `step` degrees of latitude north of it. */
    fun fix(step: Double, speed: Float, accuracy: Float = 5f) {
        pump(Duration.ofSeconds(2))
        lat += step
        fixTime += 2000
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = 30.0
            this.accuracy = accuracy
            this.speed = speed
            time = fixTime
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        pump()
    }

    fun trip(fixes: Int, speed: Float = 10f) {
        api.startTracking()
        pump()
        repeat(fixes) { fix(0.0001, speed) }
        api.stopTracking()
        pump(Duration.ofSeconds(1))
        pump()
    }

    /** A parking fix, then one about 330 m away at driving speed; true if a trip started. */
    fun leaveParking(): Boolean {
        fix(0.0, 0f)
        pump(Duration.ofSeconds(6))
        fix(0.003, 10f)
        return running(TrackService::class.java)
    }

    fun running(cls: Class<*>) = services.containsKey(cls.name)

    /** Waits for what the SDK sends on OkHttp's own threads. */
    fun awaitTrue(check: () -> Boolean): Boolean {
        repeat(100) { if (check()) return true; Thread.sleep(50) }
        return check()
    }
}
