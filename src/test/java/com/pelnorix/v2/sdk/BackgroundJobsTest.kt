package com.pelnorix.v2.sdk

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackEventsDao
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.main.SdkService
import com.pelnorix.v2.sdk.services.receivers.BootReceiver
import com.pelnorix.v2.sdk.services.receivers.KeepSdkAliveReceiver
import com.pelnorix.v2.sdk.utils.GpsPermissionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration

/** Speed violations, HF recording, heartbeats, real-time locations, boot, keep-alive, the status
 * notification and the offline upload, through TrackingApi as a host calls it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {

    private val h = JobHarness()
    private val api get() = h.api
    private val app get() = h.app
    private val server get() = h.server

    @Before
    fun setUp() = h.setUp()

    @After
    fun tearDown() = h.tearDown()

    @Test
    fun speedingLongerThanTheTimeoutCallsTheListener() {
        h.enableSdk()
        val violations = mutableListOf<SpeedViolation>()
        val listener = object : SpeedViolationsListener {
            override fun onSpeedViolation(violation: SpeedViolation) { violations.add(violation) }
        }
        assertThrows(IllegalArgumentException::class.java) { api.registerSpeedViolations(0.9f, 1000, listener) }
        assertThrows(IllegalArgumentException::class.java) { api.registerSpeedViolations(50f, 999, listener) }
        assertTrue(api.registerSpeedViolations(50f, 3000, listener))
        assertFalse(api.registerSpeedViolations(60f, 1000, listener))
        assertEquals(50f, api.getSpeedLimit())
        assertEquals(3000L, api.getTimeouts())

        api.startTracking()
        h.pump()
        repeat(3) { h.fix(0.0001, 12f) } // 43 km/h
        assertTrue(violations.isEmpty())
        h.fix(0.0001, 16f) // 57.6 km/h: the timer starts with this fix
        val speedingLat = h.lat
        h.fix(0.0001, 16f)
        assertTrue(violations.isEmpty())
        h.fix(0.0001, 16f)
        val violation = violations.single()
        assertEquals(speedingLat, violation.latitude, 1e-9)
        assertEquals(57.6f, violation.yourSpeed, 0.01f)
        assertEquals(50f, violation.speedLimit)
    }

    @Test
    fun hfRecordingWritesItsFileAtTheSetRates() {
        api.initialize(h.app)
        assertThrows(IllegalStateException::class.java) { api.setHfRecordingEnabled(true) }
        h.enableSdk()
        api.setFrequencySettingsForSensors(2f, 2f, 25, 50)
        api.setHfRecordingEnabled(true)
        assertTrue(api.isHfRecordingOn())
        val sensors = h.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)

        api.startTracking()
        h.pump()
        assertTrue(shadowOf(h.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).any { it.intervalMillis == 500L })
        h.fix(0.0001, 10f)
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0.5f, 0.2f, 9.8f)).setTimestamp(1).build())
        h.fix(0.0001, 10f)
        api.stopTracking()
        h.pump(Duration.ofSeconds(1))

        val file = File(h.app.filesDir, "hf").listFiles()!!.single()
        assertTrue(file.name, file.name.contains("_GpsHz_2.0_GyroHz_25_AccHz_50"))
        val lines = file.readLines()
        assertEquals(2, lines.count { it.contains("CLLocation") })
        assertTrue(lines.any { it.contains("; x=0.5") })
        assertTrue(lines.any { it.contains("countLocation 2") })
    }

    private fun reasons() = server.heartbeats.map { beat ->
        beat.body.getAsJsonArray("Params").map { it.asJsonObject }.single { it.get("Key").asString == "Reason" }.get("Value").asString
    }

    @Test
    fun deviceEventsSendHeartbeatsWhoseAnswerSwitchesAutomaticTrips() {
        h.enableSdk()
        assertEquals(listOf("Log in"), reasons())
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        h.pump()
        assertEquals("Charging start", reasons().last())
        assertEquals("device-1", server.heartbeats.last().deviceToken)

        server.enableTracking = false
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        h.pump()
        assertFalse(SdkSettings(app).isTrackingEnable)
        assertFalse(h.leaveParking())

        server.enableTracking = true
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        h.pump()
        assertTrue(h.leaveParking())
    }

    @Test
    fun deviceEventsAreIgnoredUntilLoggedIn() {
        api.initialize(app)
        api.setDeviceID("device-1")
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        h.pump()
        assertTrue(server.heartbeats.isEmpty())
    }

    @Test
    fun realTimeLocationsPassTheAccuracyAndPeriodFilters() {
        server.enableRealTimeLocation = true
        h.enableSdk()
        assertTrue(SdkSettings(app).isRttEnabled)
        api.startTracking()
        h.pump()
        h.fix(0.0001, 10f)
        val first = h.lat
        h.fix(0.0001, 10f, accuracy = 80f) // not accurate enough
        h.fix(0.0001, 10f) // 4 s after the first: too soon
        h.fix(0.0001, 10f)
        val second = h.lat
        assertTrue(h.awaitTrue { server.realTimeLocations.size >= 2 })
        Thread.sleep(200)
        val sent = server.realTimeLocations
        assertEquals(2, sent.size)
        assertEquals(first, sent[0].body.get("Latitude").asDouble, 1e-9)
        assertEquals(second, sent[1].body.get("Latitude").asDouble, 1e-9)
    }

    @Test
    fun bootBringsAnEnabledSdkBackAndSendsItsStoppedTracks() {
        h.enableSdk()
        server.setAnswer("/mobilesdk/incoming/track", 500, "")
        h.trip(3)
        val unsent = api.getUnsentTracks().single()
        assertEquals("StopTrackingManually", unsent.stopReason)
        assertEquals(3, unsent.points.size)
        server.clearAnswers()

        h.processDeath()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        h.pump()
        assertTrue(api.isInitialized())
        assertTrue(api.isSdkEnabled())
        assertTrue(h.running(SdkService::class.java))
        assertEquals(1, server.tracks.size)
        assertEquals(0, api.getUnsentTracks().size)
    }

    @Test
    fun aTrackWhoseEventRowsAreIncompleteIsFailedAndTheNextOneIsStillSent() {
        h.enableSdk()
        server.setAnswer("/mobilesdk/incoming/track", 500, "")
        h.trip(3)
        h.trip(3)
        server.clearAnswers()
        val trackDao = TrackDao(Database(app))
        val broken = trackDao.selectStoppedTracks().first()
        TrackEventsDao(Database(app)).createEvents(arrayOf(TrackEventDb(uniqueId = broken.trackId.toLong(), type = "braking")))

        api.getQueue().putQueueSendTracks()
        h.pump()
        assertEquals(1, server.tracks.size)
        assertTrue(trackDao.selectStoppedTracks().isEmpty())
    }

    @Test
    fun keepAliveLeavesADisabledSdkOff() {
        api.initialize(app)
        api.setDeviceID("device-1")
        h.processDeath()
        KeepSdkAliveReceiver().onReceive(app, Intent())
        h.pump()
        assertFalse(api.isInitialized())
        assertFalse(h.running(SdkService::class.java))
    }

    private fun notificationText(): String? {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).getNotification(123)?.extras?.getCharSequence("android.text")?.toString()
    }

    @Test
    fun statusNotificationFollowsTheStates() {
        h.enableSdk()
        assertEquals(app.getString(R.string.tracking_notification_is_not_work), notificationText())
        api.startTracking()
        h.pump()
        assertEquals(app.getString(R.string.tracking_notification_is_work), notificationText())
        api.stopTracking()
        h.pump(Duration.ofSeconds(1))

        shadowOf(h.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        h.pump()
        assertEquals(app.getString(R.string.tracking_notification_gps_disabled), notificationText())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val tap = shadowOf(shadowOf(manager).getNotification(123).contentIntent).savedIntents.last()
        assertEquals(GpsPermissionActivity::class.java.name, tap.component!!.className)

        shadowOf(h.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        server.enableTracking = false
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        h.pump()
        assertEquals(app.getString(R.string.tracking_notification_tracking_disabled), notificationText())
    }

    @Test
    fun offlineTripIsSentByTheWorkerOnceTheNetworkIsBack() {
        h.enableSdk()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        h.trip(3)
        val workManager = WorkManager.getInstance(app)
        val work = { workManager.getWorkInfosForUniqueWork("com.pelnorix.v2.sdk.sync.workers.upload.tracks").get().single() }
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        assertTrue(server.tracks.isEmpty())

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        connectivity.setNetworkCapabilities(network, capabilities)
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        h.pump()
        assertEquals(WorkInfo.State.SUCCEEDED, work().state)
        assertEquals(3, server.tracks.single().json.getAsJsonArray("Points").size())
        assertEquals(0, api.getUnsentTracks().size)
    }
}
