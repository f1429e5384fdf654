package com.pelnorix.v2.sdk

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.stub.BackendStubServer
import com.pelnorix.v2.sdk.services.ForegroundService
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.services.main.SdkService
import com.pelnorix.v2.sdk.services.main.tracking.TrackService
import com.pelnorix.v2.sdk.services.receivers.KeepSdkAliveReceiver
import com.pelnorix.v2.sdk.utils.ContextUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** J1–J7 through TrackingApi as a host calls it; services are run as the system would run them. */
@RunWith(RobolectricTestRunner::class)
class TrackingApiTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val server = BackendStubServer()
    private val api get() = TrackingApi.getInstance()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val events = mutableListOf<String>()
    private var lat = 50.0

    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)

    private val listener = object : TrackingStateListener {
        override fun onStartTracking() { events.add("start") }
        override fun onStopTracking() { events.add("stop") }
    }

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendStubServer.SERVER_PROPERTY, server.baseUrl)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The manifest's startup provider does this once per process on a device.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
    }

    @After
    fun tearDown() {
        services.values.forEach { runCatching { it.destroy() } }
        api.resetInitialization()
        synchronized(ForegroundService.requestsMap) { ForegroundService.requestsMap.clear() }
        SdkCache.clearCache()
        // The local broadcast manager outlives the test's application: drop it with the receivers
        // this test's SDK registered, so they don't act in later tests.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        System.clearProperty(BackendStubServer.SERVER_PROPERTY)
        server.stop()
    }

    /** Lets every looper run, and hands started and stopped service intents to the services. */
    private fun pump(advance: Duration = Duration.ZERO) {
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

    private fun enableSdk(settings: Settings = Settings()) {
        api.initialize(app, settings)
        api.setDeviceID("device-1")
        shadowOf(app).grantPermissions(*permissions)
        api.setEnableSdk(true)
        pump()
    }

    /** One GPS fix every two seconds, each `step` degrees of latitude north of the last. */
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

    private fun running(cls: Class<*>) = services.containsKey(cls.name)

    @Test
    fun initializeRejectsBadSettingsAndGuardsCalls() {
        assertThrows(IllegalStateException::class.java) { api.setDeviceID("device-1") }
        assertThrows(IllegalArgumentException::class.java) { api.initialize(app, Settings().accuracy(-1)) }
        assertThrows(IllegalArgumentException::class.java) { api.initialize(app, Settings().stopTrackingTimeout(-1)) }
        assertFalse(api.isInitialized())
        assertThrows(IllegalStateException::class.java) { api.startTracking() }

        api.initialize(app, Settings().accuracy(0))
        api.initialize(app, Settings().accuracy(500))
        assertTrue(api.isInitialized())
        assertEquals(0, SdkSettings(app).accuracy)
    }

    @Test
    fun idsAreStoredClearedAndChecked() {
        api.initialize(app)
        assertTrue(api.isDeviceIdEmpty())
        api.setDeviceID("device-1")
        assertEquals("device-1", api.getDeviceId())
        assertFalse(api.isDeviceIdEmpty())
        assertThrows(IllegalArgumentException::class.java) { api.setDeviceID(" ") }
        assertThrows(IllegalArgumentException::class.java) { api.setDeviceID("a".repeat(61)) }
        api.setDeviceID("a".repeat(60))
        api.clearDeviceID()
        assertTrue(api.isDeviceIdEmpty())
        assertNull(api.getDeviceId())

        api.setAdvertisingId("ad-1")
        assertEquals("ad-1", SdkSettings(app).advertisingId)
        assertThrows(IllegalArgumentException::class.java) { api.setAdvertisingId("a".repeat(61)) }
        api.clearAdvertisingId()
        assertNull(SdkSettings(app).advertisingId)
    }

    @Test
    fun enablingRunsSdkServiceInTheForegroundAndDisablingStopsIt() {
        api.initialize(app)
        val missing = assertThrows(IllegalStateException::class.java) { api.setEnableSdk(true) }
        assertTrue(missing.message!!.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertFalse(api.isSdkEnabled())

        shadowOf(app).grantPermissions(*permissions)
        api.setEnableSdk(true)
        pump()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val keepAlive = ContextUtils.createPendingIntent(app, KeepSdkAliveReceiver::class.java)
        assertTrue(api.isSdkEnabled())
        val service = services.getValue(SdkService::class.java.name).get()
        assertEquals(123, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(alarms.scheduledAlarms.any { it.operation == keepAlive })

        api.setEnableSdk(false)
        pump()
        assertFalse(running(SdkService::class.java))
        assertFalse(alarms.scheduledAlarms.any { it.operation == keepAlive })
    }

    @Test
    fun manualTripStartsAndStopsTrackServiceAndCallsListeners() {
        enableSdk()
        api.registerCallback(listener)

        assertTrue(api.startTracking())
        pump()
        assertTrue(running(TrackService::class.java))
        assertEquals(listOf("start"), events)
        assertTrue(api.isTracking())
        assertNotNull(api.getTrackStartDate())
        assertFalse(api.startTracking())

        assertTrue(api.stopTracking())
        pump()
        assertFalse(running(TrackService::class.java))
        assertEquals(listOf("start", "stop"), events)
        assertNull(api.getTrackStartDate())
    }

    @Test
    fun leavingTheParkingPlaceRecordsAndUploadsATripThatStopsWhenIdle() {
        enableSdk(Settings().stopTrackingTimeout(1))
        fix(0.0, 0f)
        pump(Duration.ofSeconds(6))
        // 0.003 degrees is about 330 m: out of the 100 m parking circle at driving speed.
        fix(0.003, 10f)
        assertTrue(running(TrackService::class.java))
        repeat(5) { fix(0.0001, 10f) }

        pump(Duration.ofSeconds(61))
        pump(Duration.ofSeconds(1))
        assertFalse(running(TrackService::class.java))
        val track = server.tracks.single()
        assertEquals("device-1", track.deviceToken)
        assertEquals("MotionDetected", track.json.get("StartReason").asString)
        assertEquals("GpsTimeout", track.json.get("StopReason").asString)
        assertTrue(track.json.getAsJsonArray("Points").size() >= 5)
        assertTrue(track.json.has("Events"))
        assertEquals(0, api.getUnsentTracks().size)
        val rows = TrackSamplesDao(Database(app)).selectSamplesByTrackId(track.json.get("uniqueId").asLong)
        assertEquals(0, rows.size)
    }

    @Test
    fun aTripThatCannotBeSentStaysUnsent() {
        enableSdk()
        api.startTracking()
        pump()
        repeat(3) { fix(0.0001, 10f) }
        server.stop()

        api.stopTracking()
        pump(Duration.ofSeconds(1))
        pump()
        val unsent = api.getUnsentTracks().single()
        assertEquals("StopTrackingManually", unsent.stopReason)
        assertEquals(3, unsent.points.size)
    }
}
