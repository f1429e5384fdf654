package com.pelnorix.v2.sdk

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.location.LocationManager
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.stub.BackendStubServer
import com.pelnorix.v2.sdk.services.ForegroundService
import com.pelnorix.v2.sdk.services.LogsController
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/** J14 (readiness checks) and J18 (log upload) through TrackingApi as a host calls it. */
@RunWith(RobolectricTestRunner::class)
class ReadinessAndLogsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val api get() = TrackingApi.getInstance()
    private val server = BackendStubServer()
    private val location = shadowOf(app.getSystemService(LocationManager::class.java))
    private val power = shadowOf(app.getSystemService(PowerManager::class.java))
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendStubServer.SERVER_PROPERTY, server.baseUrl)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        api.initialize(app)
    }

    @After
    fun tearDown() {
        services.values.forEach { runCatching { it.destroy() } }
        api.resetInitialization()
        synchronized(ForegroundService.requestsMap) { ForegroundService.requestsMap.clear() }
        SdkCache.clearCache()
        System.clearProperty(BackendStubServer.SERVER_PROPERTY)
        server.stop()
    }

    /** Runs every looper and hands started and stopped service intents to the services. */
    private fun pump() = repeat(8) {
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.isAlive }
            .forEach { thread -> thread.looper?.let { runCatching { shadowOf(it).idle() } } }
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }.withIntent(intent).startCommand(0, 1)
        }
        while (true) services.remove((shadowOf(app).nextStoppedService ?: break).component!!.className)?.destroy()
    }

    @Test
    fun permissionChecksFollowPermissionsGpsAndBatteryOptimisation() {
        shadowOf(app).grantPermissions(*permissions)
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertFalse(api.isAllRequiredPermissionsGranted())
        assertFalse(api.isAllRequiredPermissionsAndSensorsGranted())

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertTrue(api.isAllRequiredPermissionsGranted())
        assertTrue(api.isAllRequiredPermissionsAndSensorsGranted())

        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertTrue(api.isAllRequiredPermissionsGranted())
        assertFalse(api.isAllRequiredPermissionsAndSensorsGranted())

        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertFalse(api.isAllRequiredPermissionsGranted())
    }

    @Test
    fun makerSettingsAreOfferedWhileTheyResolveAndUntilShown() {
        ShadowBuild.setManufacturer("Xiaomi")
        assertFalse(api.isManufactureSettingsNeedToBeShown())

        shadowOf(app.packageManager).addActivityIfNotPresent(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        assertTrue(api.isManufactureSettingsNeedToBeShown())
        SdkSettings(app).setAutostartSettingsShown(true)
        assertFalse(api.isManufactureSettingsNeedToBeShown())

        // power-saving settings stay offered after being shown while battery optimisation is on
        shadowOf(app.packageManager).addActivityIfNotPresent(
            ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
        SdkSettings(app).setPowerManagementSettingsShown(true)
        assertFalse(api.isManufactureSettingsNeedToBeShown())
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertTrue(api.isManufactureSettingsNeedToBeShown())
    }

    @Test
    fun logFolderIsUploadedAtTripEndAndOnTheTimerThenEmptied() {
        api.setDeviceID("device-1")
        shadowOf(app).grantPermissions(*permissions)
        api.setEnableSdk(true)
        pump()
        assertTrue(api.startTracking())
        pump()
        assertTrue(api.stopTracking())
        pump()

        val puts = { server.requests.count { it.startsWith("PUT /s3/") } }
        assertEquals(1, puts())
        val (key, zip) = server.logFiles.entries.single()
        assertTrue(key, key.contains("/Logs/Android/device-1/") && key.endsWith(".zip"))
        val text = ZipInputStream(ByteArrayInputStream(zip)).use { z ->
            generateSequence { z.nextEntry }.joinToString { String(z.readBytes()) }
        }
        assertTrue(text.contains("called startTracking()"))
        assertTrue(LoggingUtils.getLogsDir(app).listFiles().orEmpty().none { it.readText().contains("called startTracking()") })

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val timer = ContextUtils.createPendingIntentWithAction(app, LogsController.logsAction)
        val alarm = alarms.scheduledAlarms.single { it.operation == timer }
        assertEquals(LogsController.logsFrequencyMillis, alarm.intervalMs)
        alarms.fireAlarm(alarm)
        pump()
        assertEquals(2, puts())
    }
}
