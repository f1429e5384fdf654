/*
 * Each test starts from an uninitialized SDK and reaches the state it needs only by calling the
 * API, then pumping the harness so started services, handler threads and the inline WorkManager
 * have run before any assertion. Listener callbacks are recorded as strings in events, so their
 * number and order compare as a list. For the automatic trip, simulated GPS fixes 2 s apart drive
 * the SDK, and the stub server's recorded upload is read back as JSON next to the local database.
 */
package com.pelnorix.v2.sdk

import android.Manifest
import android.app.AlarmManager
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Initialization, ids, enabling, manual and automatic trips through TrackingApi as a host calls it;
 * services are run as the system would run them.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingApiTest {

    private val harness = JobHarness()
    private val app get() = harness.app
    private val api get() = harness.api
    /**
     * Filled only by the listener, in callback order.
     */
    private val events = mutableListOf<String>()

    private val listener = object : TrackingStateListener {
        override fun onStartTracking() { events.add("start") }
        override fun onStopTracking() { events.add("stop") }
    }

    @Before
    fun setUp() = harness.setUp()

    @After
    fun tearDown() = harness.tearDown()

    @Test
    fun initializeRejectsBadSettingsAndGuardsCalls() {
        // Calls made before initialize fail with IllegalStateException; bad settings fail with
        // IllegalArgumentException and leave the SDK uninitialized.
        assertThrows(IllegalStateException::class.java) { api.setDeviceID("device-1") }
        assertThrows(IllegalArgumentException::class.java) { api.initialize(app, Settings().accuracy(-1)) }
        assertThrows(IllegalArgumentException::class.java) { api.initialize(app, Settings().stopTrackingTimeout(-1)) }
        assertFalse(api.isInitialized())
        assertThrows(IllegalStateException::class.java) { api.startTracking() }

        // Accuracy 0 and 500 are both accepted, and the stored value stays 0 after the second
        // call, so a later initialize does not overwrite it.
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
        // Blank ids and ids over 60 characters are rejected; 60 characters is the longest
        // accepted.
        assertThrows(IllegalArgumentException::class.java) { api.setDeviceID(" ") }
        assertThrows(IllegalArgumentException::class.java) { api.setDeviceID("a".repeat(61)) }
        api.setDeviceID("a".repeat(60))
        api.clearDeviceID()
        assertTrue(api.isDeviceIdEmpty())
        assertNull(api.getDeviceId())
        // With no device id stored, the dashboard call fails its argument check.
        assertThrows(IllegalArgumentException::class.java) { api.getDashboardInfo() }

        api.setAdvertisingId("ad-1")
        assertEquals("ad-1", SdkSettings(app).advertisingId)
        // The advertising id has the same 60-character limit.
        assertThrows(IllegalArgumentException::class.java) { api.setAdvertisingId("a".repeat(61)) }
        api.clearAdvertisingId()
        assertNull(SdkSettings(app).advertisingId)
    }

    @Test
    fun enablingRunsSdkServiceInTheForegroundAndDisablingStopsIt() {
        api.initialize(app)
        // Without location permission, enabling throws with the missing permission named in the
        // message, and the SDK stays off.
        val missing = assertThrows(IllegalStateException::class.java) { api.setEnableSdk(true) }
        assertTrue(missing.message!!.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertFalse(api.isSdkEnabled())

        harness.grantPermissions()
        api.setEnableSdk(true)
        harness.pump()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val keepAlive = ContextUtils.createPendingIntent(app, KeepSdkAliveReceiver::class.java)
        assertTrue(api.isSdkEnabled())
        val service = harness.services.getValue(SdkService::class.java.name).get()
        // The service must have gone to the foreground with notification id 123 and a
        // notification.
        assertEquals(123, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Enabling also schedules the keep-alive alarm, found by its PendingIntent; disabling must
        // cancel it.
        assertTrue(alarms.scheduledAlarms.any { it.operation == keepAlive })

        api.setEnableSdk(false)
        harness.pump()
        // Disabling stops the service through a stop intent, which the harness turns into destroy.
        assertFalse(harness.running(SdkService::class.java))
        assertFalse(alarms.scheduledAlarms.any { it.operation == keepAlive })
    }

    @Test
    fun manualTripStartsAndStopsTrackServiceAndCallsListeners() {
        harness.enableSdk()
        // Registered after enabling, so events holds only this trip's callbacks.
        api.registerCallback(listener)

        assertTrue(api.startTracking())
        harness.pump()
        assertTrue(harness.running(TrackService::class.java))
        assertEquals(listOf("start"), events)
        assertTrue(api.isTracking())
        assertNotNull(api.getTrackStartDate())
        // A second start while tracking returns false and adds no callback.
        assertFalse(api.startTracking())

        assertTrue(api.stopTracking())
        harness.pump()
        assertFalse(harness.running(TrackService::class.java))
        assertEquals(listOf("start", "stop"), events)
        assertNull(api.getTrackStartDate())
    }

    @Test
    fun leavingTheParkingPlaceRecordsAndUploadsATripThatStopsWhenIdle() {
        // A short stop timeout is what lets the idle pump below end the trip.
        harness.enableSdk(Settings().stopTrackingTimeout(1))
        // Motion from the parked fix must start TrackService on its own, with no call to
        // startTracking.
        assertTrue(harness.leaveParking())
        // Five more fixes, each 0.0001 degree of latitude (about 11 m) north and 2 s apart, give
        // the track at least five points.
        repeat(5) { harness.fix(0.0001, 10f) }

        // 61 s without fixes ends the trip on GPS timeout; the extra second lets the stop and the
        // upload finish.
        harness.pump(Duration.ofSeconds(61))
        harness.pump(Duration.ofSeconds(1))
        assertFalse(harness.running(TrackService::class.java))
        val track = harness.server.tracks.single()
        assertEquals("device-1", track.deviceToken)
        assertEquals("MotionDetected", track.json.get("StartReason").asString)
        assertEquals("GpsTimeout", track.json.get("StopReason").asString)
        assertTrue(track.json.getAsJsonArray("Points").size() >= 5)
        assertTrue(track.json.has("Events"))
        // After the upload nothing stays unsent, and the track's samples, looked up by the
        // uploaded uniqueId, are deleted.
        assertEquals(0, api.getUnsentTracks().size)
        val rows = TrackSamplesDao(Database(app)).selectSamplesByTrackId(track.json.get("uniqueId").asLong)
        assertEquals(0, rows.size)
    }
}
