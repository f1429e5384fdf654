/*
 * Builds TelematicsPackage's native modules on a React application context over JobHarness's app
 * and picks the one named TelematicsSDK. The test calls it as JS would and collects every callback
 * argument in answers. start is checked in three SDK states in turn: not initialised, initialised
 * with permissions but a null token, and with a token.
 */
package com.rennezo

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.pelnorix.v2.sdk.JobHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The module a React Native host finds by name in TelematicsPackage, called as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class TelematicsPackageTest {

    private val harness = JobHarness()
    private val api get() = harness.api
    private val answers = mutableListOf<Any?>()
    private val callback = Callback { args -> answers.addAll(args) }

    /**
     * The module is lazy, so it is created on first use inside a test, after setUp has run.
     */
    private val module: TelematicsActivity by lazy {
        TelematicsPackage().createNativeModules(ReactApplicationContext(harness.app))
            .single { it.name == "TelematicsSDK" } as TelematicsActivity
    }

    @Before
    fun setUp() = harness.setUp()

    @After
    fun tearDown() = harness.tearDown()

    @Test
    fun startSetsTheDeviceAndEnablesTheSdk() {
        module.start("token", callback)
        assertEquals(listOf<Any?>("SDK not initialized"), answers)

        answers.clear()
        api.initialize(harness.app)
        harness.grantPermissions()

        module.start(null, callback)
        assertEquals(listOf<Any?>("Device token is undefined"), answers)
        // A null token gets an error answer and leaves the device id empty.
        assertTrue(api.isDeviceIdEmpty())

        answers.clear()
        module.start("token", callback)
        assertEquals(listOf<Any?>("SDK initialized"), answers)
        assertEquals("token", api.getDeviceId())

        answers.clear()
        module.isSdkEnabled(callback)
        assertEquals(listOf<Any?>(true), answers)
    }
}
