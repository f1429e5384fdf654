/*
 * Drives the SDK's readiness queries and its log upload on a fresh JobHarness, which supplies the
 * stub backend, an inline WorkManager and services run from their intents. Each test begins with
 * battery optimisation ignored for the app and the SDK initialized, so that permissions, GPS and
 * battery state can each be flipped alone and their effect read back. The log tests run a real
 * manual trip, then read the uploads the stub server received and the alarms left in the shadow
 * AlarmManager.
 */
package com.pelnorix.v2.sdk

import android.Manifest
import android.app.AlarmManager
import android.content.ComponentName
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.LogsController
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/** Readiness checks and the log upload through TrackingApi as a host calls it. */
@RunWith(RobolectricTestRunner::class)
class ReadinessAndLogsTest {

    private val harness = JobHarness()
    private val app get() = harness.app
    private val api get() = harness.api
    private val server get() = harness.server
    private val location get() = shadowOf(harness.locationManager)
    private val power get() = shadowOf(app.getSystemService(PowerManager::class.java))

    @Before
    fun setUp() {
        harness.setUp()
        // Ignoring battery optimisation first lets permissions and GPS alone decide the early
        // assertions; two tests turn optimisation back on as their last step.
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        api.initialize(app)
    }

    @After
    fun tearDown() = harness.tearDown()

    @Test
    fun permissionChecksFollowPermissionsGpsAndBatteryOptimisation() {
        harness.grantPermissions()
        // Every harness permission is granted, then activity recognition alone is taken away: both
        // checks fail on it, so it counts as required.
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertFalse(api.isAllRequiredPermissionsGranted())
        assertFalse(api.isAllRequiredPermissionsAndSensorsGranted())

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertTrue(api.isAllRequiredPermissionsGranted())
        assertTrue(api.isAllRequiredPermissionsAndSensorsGranted())

        // With GPS off, permissions alone still pass but the sensor check fails, which is what
        // separates the two queries.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertTrue(api.isAllRequiredPermissionsGranted())
        assertFalse(api.isAllRequiredPermissionsAndSensorsGranted())

        // Battery optimisation applying again fails the permission check too, even with every
        // permission granted.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertFalse(api.isAllRequiredPermissionsGranted())
    }

    @Test
    fun makerSettingsAreOfferedWhileTheyResolveAndUntilShown() {
        ShadowBuild.setManufacturer("Xiaomi")
        // With only the manufacturer set and no matching settings activity installed nothing is
        // offered, so the offer depends on the activity resolving.
        assertFalse(api.isManufactureSettingsNeedToBeShown())

        shadowOf(app.packageManager).addActivityIfNotPresent(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        assertTrue(api.isManufactureSettingsNeedToBeShown())
        SdkSettings(app).setAutostartSettingsShown(true)
        assertFalse(api.isManufactureSettingsNeedToBeShown())

        // power-saving settings stay offered after being shown while battery optimisation is on
        shadowOf(app.packageManager).addActivityIfNotPresent(
            ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
        // The power-saving activity marked shown keeps the offer off while optimisation is
        // ignored; once optimisation applies again the offer returns though both screens were
        // marked shown.
        SdkSettings(app).setPowerManagementSettingsShown(true)
        assertFalse(api.isManufactureSettingsNeedToBeShown())
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertTrue(api.isManufactureSettingsNeedToBeShown())
    }

    @Test
    fun logFolderIsUploadedAtTripEndAndOnTheTimerThenEmptied() {
        // enableSdk sets device-1 as device id, which must appear in the upload key below.
        harness.enableSdk()
        assertTrue(api.startTracking())
        harness.pump()
        assertTrue(api.stopTracking())
        harness.pump()

        // A lambda, so the count of log uploads can be read again after the alarm fires.
        val puts = { server.requests.count { it.startsWith("PUT /s3/") } }
        // Exactly one upload after a single manual trip, made when the trip stopped.
        assertEquals(1, puts())
        val (key, zip) = server.logFiles.entries.single()
        assertTrue(key, key.contains("/Logs/Android/device-1/") && key.endsWith(".zip"))
        // The text of all zip entries is joined, so the check does not depend on how the log is
        // split into files.
        val text = ZipInputStream(ByteArrayInputStream(zip)).use { z ->
            generateSequence { z.nextEntry }.joinToString { String(z.readBytes()) }
        }
        assertTrue(text.contains("called startTracking()"))
        // After the upload no local log file still holds the trip's line, so a later upload does
        // not send it again.
        assertTrue(LoggingUtils.getLogsDir(app).listFiles().orEmpty().none { it.readText().contains("called startTracking()") })

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val timer = ContextUtils.createPendingIntentWithAction(app, LogsController.logsAction)
        // The timer is found by a PendingIntent built the same way for the logs action, and it
        // must be the only such alarm.
        val alarm = alarms.scheduledAlarms.single { it.operation == timer }
        assertEquals(LogsController.logsFrequencyMillis, alarm.intervalMs)
        // Firing the alarm by hand and pumping makes a second upload with no new trip.
        alarms.fireAlarm(alarm)
        harness.pump()
        assertEquals(2, puts())
    }

    @Test
    fun logTimerStopsOnLogoutAfterALoginAndItsReceiverGoesAtDestroy() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val timer = ContextUtils.createPendingIntentWithAction(app, LogsController.logsAction)
        harness.enableSdk()
        assertEquals(1, alarms.scheduledAlarms.count { it.operation == timer })
        // Clearing the device id acts as logout: once pumped, no log timer is left.
        api.clearDeviceID()
        harness.pump()
        assertEquals(0, alarms.scheduledAlarms.count { it.operation == timer })

        // A controller built directly on the main looper, so its own receiver can be checked apart
        // from the SDK's.
        val logs = LogsController(app, Looper.getMainLooper(), api.getQueue(), SdkSettings(app))
        logs.destroy()
        // Compared by identity, so only this controller's receiver has to be gone after destroy.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === logs.logsReceiver })
    }
}
