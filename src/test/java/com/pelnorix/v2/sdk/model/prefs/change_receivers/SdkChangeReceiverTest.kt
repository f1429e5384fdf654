/*
 * Checks that SdkChangeReceiver turns changes of stored settings into calls of the blocks it was
 * given, each with the new value. The blocks record name and value pairs, and the main looper is
 * idled before asserting, because the calls are seen only after it runs.
 */
package com.pelnorix.v2.sdk.model.prefs.change_receivers

import android.os.Looper
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkChangeReceiverTest {

    private lateinit var settings: SdkSettings
    /**
     * Name and value of every block call, in arrival order.
     */
    private val calls = mutableListOf<Pair<String, Any?>>()
    // SharedPreferences holds its listeners weakly: the test keeps the receiver, as its owners do.
    private lateinit var receiver: SdkChangeReceiver

    @Before
    fun setUp() {
        settings = SdkSettings(RuntimeEnvironment.getApplication())
        receiver = SdkChangeReceiver(
            settings,
            deviceIdBlock = { calls.add("deviceId" to it) },
            sdkEnableBlock = { calls.add("sdkEnable" to it) },
            rttEnabled = { calls.add("rttEnabled" to it) },
            trackingEnabled = { calls.add("trackingEnabled" to it) },
            loggingEnabled = { calls.add("loggingEnabled" to it) }
        )
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun watchedChangesReachTheirBlocksWithTheNewValue() {
        // Each watched key is written once: in a transaction, with a plain setter, and two keys in
        // one transaction.
        settings.executeTransaction { settings.setDeviceId("token-1") }
        settings.isSdkEnable = true
        // The heartbeat answer writes its three flags in one transaction.
        settings.executeTransaction {
            settings.trackingEnable = false
            settings.rttEnable = true
        }
        // keys no block watches
        settings.executeTransaction {
            settings.hfFeatureOn = true
            settings.speedLimit = 120f
        }
        idle()

        // Compared as a set because the order across keys is not asserted; the size check then
        // rules out duplicate calls and calls for the unwatched keys.
        assertEquals(
            setOf("deviceId" to "token-1", "sdkEnable" to true, "trackingEnabled" to false, "rttEnabled" to true),
            calls.toSet()
        )
        assertEquals(4, calls.size)
    }

    @Test
    fun clearedDeviceIdReachesTheBlockAsNull() {
        settings.setDeviceId("token-1")
        settings.clearDeviceId()
        idle()

        // Clearing reaches the block as null, and the two changes arrive separately and in order.
        assertEquals(listOf("deviceId" to "token-1", "deviceId" to null), calls)
    }
}
