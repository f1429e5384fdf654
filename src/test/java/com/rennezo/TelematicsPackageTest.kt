package com.rennezo

import android.Manifest
import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.server.stub.BackendStubServer
import com.pelnorix.v2.sdk.services.ForegroundService
import com.pelnorix.v2.sdk.services.SdkCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J23: the module a React Native host finds by name in TelematicsPackage, called as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class TelematicsPackageTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = BackendStubServer()
    private val api get() = TrackingApi.getInstance()
    private val answers = mutableListOf<Any?>()
    private val callback = Callback { args -> answers.addAll(args) }

    private val module: TelematicsActivity by lazy {
        TelematicsPackage().createNativeModules(ReactApplicationContext(app))
            .single { it.name == "TelematicsSDK" } as TelematicsActivity
    }

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendStubServer.SERVER_PROPERTY, server.baseUrl)
        // What the manifest's startup provider does on a device; later tests find it done.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
    }

    @After
    fun tearDown() {
        api.resetInitialization()
        synchronized(ForegroundService.requestsMap) { ForegroundService.requestsMap.clear() }
        SdkCache.clearCache()
        System.clearProperty(BackendStubServer.SERVER_PROPERTY)
        server.stop()
    }

    private fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)

    @Test
    fun startSetsTheDeviceAndEnablesTheSdk() {
        api.initialize(app)
        grantPermissions()

        module.start(null, callback)
        assertEquals(listOf<Any?>("Device token is undefined"), answers)
        assertTrue(api.isDeviceIdEmpty())

        answers.clear()
        module.start("token", callback)
        assertEquals(listOf<Any?>("SDK initialized"), answers)
        assertEquals("token", api.getDeviceId())

        answers.clear()
        module.isSdkEnabled(callback)
        assertEquals(listOf<Any?>(true), answers)
    }

    @Test
    fun startWithoutPermissionsThrowsAndAnswersNothing() {
        api.initialize(app)

        assertThrows(IllegalStateException::class.java) { module.start("token", callback) }
        assertTrue(answers.isEmpty())
        assertFalse(api.isSdkEnabled())
    }
}
