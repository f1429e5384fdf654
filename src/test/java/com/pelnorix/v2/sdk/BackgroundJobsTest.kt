/*
 * Drives the SDK through TrackingApi under Robolectric with one JobHarness per test and checks
 * what a host would see after device broadcasts, location fixes and sensor events. Each test
 * starts from harness.setUp and ends with tearDown. Most tests call enableSdk first, while the two
 * negative ones only initialize and set a device ID. After broadcasts and start or stop calls the
 * tests pump the harness, then assert on the server's recorded heartbeats, tracks and real-time
 * locations, on stored SdkSettings, on notification 123 and on WorkManager state.
 */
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

    /**
     * JUnit builds a new test instance for every test method, so each test gets a fresh harness.
     */
    private val harness = JobHarness()
    /**
     * These are getters and not vals, so they read the harness's objects at each use instead of
     * capturing them when the instance is built, before setUp has run.
     */
    private val api get() = harness.api
    private val app get() = harness.app
    private val server get() = harness.server

    @Before
    fun setUp() = harness.setUp()

    @After
    fun tearDown() = harness.tearDown()

    @Test
    fun speedingLongerThanTheTimeoutCallsTheListener() {
        harness.enableSdk()
        val violations = mutableListOf<SpeedViolation>()
        val listener = object : SpeedViolationsListener {
            override fun onSpeedViolation(violation: SpeedViolation) { violations.add(violation) }
        }
        // Speed limits below 1 and timeouts below 1000 ms are rejected: 0.9 fails the speed bound
        // and 999 fails the timeout bound.
        assertThrows(IllegalArgumentException::class.java) { api.registerSpeedViolations(0.9f, 1000, listener) }
        assertThrows(IllegalArgumentException::class.java) { api.registerSpeedViolations(50f, 999, listener) }
        assertTrue(api.registerSpeedViolations(50f, 3000, listener))
        // A second registration returns false and keeps the first limit and timeout, as the two
        // asserts below show.
        assertFalse(api.registerSpeedViolations(60f, 1000, listener))
        assertEquals(50f, api.getSpeedLimit())
        assertEquals(3000L, api.getTimeouts())

        api.startTracking()
        harness.pump()
        repeat(3) { harness.fix(0.0001, 12f) } // 43 km/h
        assertTrue(violations.isEmpty())
        // The second argument reads as metres per second: 16 × 3.6 = 57.6, which is over the 50
        // limit, while 12 × 3.6 = 43.2 is under it.
        harness.fix(0.0001, 16f) // 57.6 km/h: the timer starts with this fix
        val speedingLat = harness.lat
        // Fixes are 2 s apart, as the real-time test's comments show. The second fast fix is
        // therefore 2 s into the 3000 ms timer and raises nothing, and the third is 4 s in and
        // raises the violation.
        harness.fix(0.0001, 16f)
        assertTrue(violations.isEmpty())
        harness.fix(0.0001, 16f)
        // single() also checks that exactly one violation was raised. The violation carries the
        // latitude from the fix that started the timer.
        val violation = violations.single()
        assertEquals(speedingLat, violation.latitude, 1e-9)
        assertEquals(57.6f, violation.yourSpeed, 0.01f)
        assertEquals(50f, violation.speedLimit)
    }

    @Test
    fun hfRecordingWritesItsFileAtTheSetRates() {
        api.initialize(harness.app)
        // HF recording cannot be switched on after initialize alone; the SDK must be enabled
        // first.
        assertThrows(IllegalStateException::class.java) { api.setHfRecordingEnabled(true) }
        harness.enableSdk()
        // The rates show up again in the file name as GpsHz_2.0, GyroHz_25 and AccHz_50. A 2 Hz
        // GPS rate is the 500 ms location request checked below (1000 / 2).
        api.setFrequencySettingsForSensors(2f, 2f, 25, 50)
        api.setHfRecordingEnabled(true)
        assertTrue(api.isHfRecordingOn())
        val sensors = harness.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The accelerometer is added to the shadow SensorManager before startTracking, so it is
        // present when tracking begins.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)

        api.startTracking()
        harness.pump()
        assertTrue(shadowOf(harness.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).any { it.intervalMillis == 500L })
        harness.fix(0.0001, 10f)
        // One event with x = 0.5 at timestamp 1, sent between the two fixes, must appear in the
        // file as "; x=0.5".
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0.5f, 0.2f, 9.8f)).setTimestamp(1).build())
        harness.fix(0.0001, 10f)
        api.stopTracking()
        // The file is read only after tracking stops and the harness is pumped by one second.
        harness.pump(Duration.ofSeconds(1))

        // listFiles returns null when the hf directory is missing, and !! then fails the test.
        // single() requires exactly one recording.
        val file = File(harness.app.filesDir, "hf").listFiles()!!.single()
        assertTrue(file.name, file.name.contains("_GpsHz_2.0_GyroHz_25_AccHz_50"))
        val lines = file.readLines()
        // Two fixes give two CLLocation lines and a "countLocation 2" line.
        assertEquals(2, lines.count { it.contains("CLLocation") })
        assertTrue(lines.any { it.contains("; x=0.5") })
        assertTrue(lines.any { it.contains("countLocation 2") })
    }

    /**
     * Pulls the Reason value out of each heartbeat's Params array of Key/Value objects. single()
     * fails when a beat has no Reason or more than one.
     */
    private fun reasons() = server.heartbeats.map { beat ->
        beat.body.getAsJsonArray("Params").map { it.asJsonObject }.single { it.get("Key").asString == "Reason" }.get("Value").asString
    }

    @Test
    fun deviceEventsSendHeartbeatsWhoseAnswerSwitchesAutomaticTrips() {
        harness.enableSdk()
        // Enabling the SDK alone sends exactly one heartbeat, with the reason "Log in".
        assertEquals(listOf("Log in"), reasons())
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        harness.pump()
        assertEquals("Charging start", reasons().last())
        assertEquals("device-1", server.heartbeats.last().deviceToken)

        // With enableTracking false on the server, the heartbeat for the power-disconnect event
        // turns the stored isTrackingEnable off, and leaveParking then returns false.
        server.enableTracking = false
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        harness.pump()
        assertFalse(SdkSettings(app).isTrackingEnable)
        assertFalse(harness.leaveParking())

        // Another power event, answered with tracking on, turns automatic trips back on.
        server.enableTracking = true
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        harness.pump()
        assertTrue(harness.leaveParking())
    }

    @Test
    fun deviceEventsAreIgnoredUntilLoggedIn() {
        // Only initialize and setDeviceID here, with no login, so a power event must send no
        // heartbeat.
        api.initialize(app)
        api.setDeviceID("device-1")
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        harness.pump()
        assertTrue(server.heartbeats.isEmpty())
    }

    @Test
    fun realTimeLocationsPassTheAccuracyAndPeriodFilters() {
        // This is set before enableSdk, so the login answer already turns real-time locations on,
        // as isRttEnabled confirms.
        server.enableRealTimeLocation = true
        harness.enableSdk()
        assertTrue(SdkSettings(app).isRttEnabled)
        api.startTracking()
        harness.pump()
        harness.fix(0.0001, 10f)
        val first = harness.lat
        // The four fixes are 2 s apart. The first is sent, the second fails on its 80 m accuracy,
        // the third comes 4 s after the first and is dropped, and the fourth comes 6 s after the
        // first and is sent. So the period lies above 4 s and at most 6 s.
        harness.fix(0.0001, 10f, accuracy = 80f) // not accurate enough
        harness.fix(0.0001, 10f) // 4 s after the first: too soon
        harness.fix(0.0001, 10f)
        val second = harness.lat
        // Sending is asynchronous: wait for two sends, then sleep 200 ms so that any extra send
        // would show up before the count is checked.
        assertTrue(harness.awaitTrue { server.realTimeLocations.size >= 2 })
        Thread.sleep(200)
        val sent = server.realTimeLocations
        assertEquals(2, sent.size)
        assertEquals(first, sent[0].body.get("Latitude").asDouble, 1e-9)
        assertEquals(second, sent[1].body.get("Latitude").asDouble, 1e-9)
    }

    @Test
    fun bootBringsAnEnabledSdkBackAndSendsItsStoppedTracks() {
        harness.enableSdk()
        // A 500 answer from the track endpoint makes the upload fail, so the trip stays stored as
        // an unsent track.
        server.setAnswer("/mobilesdk/incoming/track", 500, "")
        harness.trip(3)
        val unsent = api.getUnsentTracks().single()
        // The harness trip ends with StopTrackingManually, and its 3 points match trip(3).
        assertEquals("StopTrackingManually", unsent.stopReason)
        assertEquals(3, unsent.points.size)
        // Answers are cleared so that the upload after boot succeeds.
        server.clearAnswers()

        // After the process dies, a direct BootReceiver call must bring the SDK back initialized
        // and enabled, restart SdkService and upload the stored track.
        harness.processDeath()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        harness.pump()
        assertTrue(api.isInitialized())
        assertTrue(api.isSdkEnabled())
        assertTrue(harness.running(SdkService::class.java))
        assertEquals(1, server.tracks.size)
        assertEquals(0, api.getUnsentTracks().size)
    }

    @Test
    fun aTrackWhoseEventRowsAreIncompleteIsFailedAndTheNextOneIsStillSent() {
        harness.enableSdk()
        // Both trips fail to upload and stay as stopped tracks.
        server.setAnswer("/mobilesdk/incoming/track", 500, "")
        harness.trip(3)
        harness.trip(3)
        server.clearAnswers()
        val trackDao = TrackDao(Database(app))
        // Adding a braking event row under the first stopped track's id leaves that track's event
        // rows incomplete.
        val broken = trackDao.selectStoppedTracks().first()
        TrackEventsDao(Database(app)).createEvents(arrayOf(TrackEventDb(uniqueId = broken.trackId.toLong(), type = "braking")))

        // The upload is queued by hand through the API's queue.
        api.getQueue().putQueueSendTracks()
        harness.pump()
        // Only the other track arrives, and neither track remains among the stopped tracks.
        assertEquals(1, server.tracks.size)
        assertTrue(trackDao.selectStoppedTracks().isEmpty())
    }

    @Test
    fun keepAliveLeavesADisabledSdkOff() {
        api.initialize(app)
        api.setDeviceID("device-1")
        harness.processDeath()
        // The SDK was never enabled, so the keep-alive receiver after process death must neither
        // initialize it nor start SdkService.
        KeepSdkAliveReceiver().onReceive(app, Intent())
        harness.pump()
        assertFalse(api.isInitialized())
        assertFalse(harness.running(SdkService::class.java))
    }

    /**
     * Reads the android.text extra of notification 123. The result is null when no such
     * notification is posted.
     */
    private fun notificationText(): String? {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).getNotification(123)?.extras?.getCharSequence("android.text")?.toString()
    }

    @Test
    fun statusNotificationFollowsTheStates() {
        harness.enableSdk()
        // Before tracking starts the text is the not-working string; during tracking it is the
        // working string.
        assertEquals(app.getString(R.string.tracking_notification_is_not_work), notificationText())
        api.startTracking()
        harness.pump()
        assertEquals(app.getString(R.string.tracking_notification_is_work), notificationText())
        api.stopTracking()
        harness.pump(Duration.ofSeconds(1))

        // With the GPS provider off, the text changes to the GPS-disabled string, and the tap
        // intent, read from the PendingIntent's saved intents, targets GpsPermissionActivity.
        shadowOf(harness.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        harness.pump()
        assertEquals(app.getString(R.string.tracking_notification_gps_disabled), notificationText())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val tap = shadowOf(shadowOf(manager).getNotification(123).contentIntent).savedIntents.last()
        assertEquals(GpsPermissionActivity::class.java.name, tap.component!!.className)

        // GPS is turned back on first, so the next text comes only from the heartbeat answer that
        // switches tracking off.
        shadowOf(harness.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        server.enableTracking = false
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        harness.pump()
        assertEquals(app.getString(R.string.tracking_notification_tracking_disabled), notificationText())
    }

    @Test
    fun offlineTripIsSentByTheWorkerOnceTheNetworkIsBack() {
        harness.enableSdk()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With Wi-Fi disconnected, the trip's upload must wait in WorkManager as ENQUEUED unique
        // work, and no track reaches the server.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        harness.trip(3)
        val workManager = WorkManager.getInstance(app)
        // The lambda reads the work info again on each call. single() requires exactly one work
        // under that unique name.
        val work = { workManager.getWorkInfosForUniqueWork("com.pelnorix.v2.sdk.sync.workers.upload.tracks").get().single() }
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        assertTrue(server.tracks.isEmpty())

        // Besides a connected network info, the active network gets the INTERNET and VALIDATED
        // capabilities, and each registered network callback is called with them by hand.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        connectivity.setNetworkCapabilities(network, capabilities)
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        harness.pump()
        // The work has succeeded, the server holds one track with its 3 points, and nothing is
        // left unsent.
        assertEquals(WorkInfo.State.SUCCEEDED, work().state)
        assertEquals(3, server.tracks.single().json.getAsJsonArray("Points").size())
        assertEquals(0, api.getUnsentTracks().size)
    }
}
