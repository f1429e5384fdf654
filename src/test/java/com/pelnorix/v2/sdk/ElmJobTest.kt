/*
 * Checks that a vehicle adapter registered on the server drives trips. Enabling ELM devices makes
 * the SDK open a GATT connection to the adapter's MAC. A connected GATT callback marks the adapter
 * connected and starts tracking, and a disconnect clears that flag.
 */
package com.pelnorix.v2.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The adapter of a registered vehicle starts and stops trips, from TrackingApi on. */
@RunWith(RobolectricTestRunner::class)
class ElmJobTest {
    private val harness = JobHarness()
    private val mac = "00:11:22:33:44:55"

    @Before
    fun setUp() {
        harness.setUp()
        harness.server.addVehicle("car-1")
        harness.server.addVehicleDevice("car-1", mac)
        // Connect permission and the BLE feature are in place before any test step runs.
        shadowOf(harness.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(harness.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The static mBluetoothAdapter is reset, so getBluetoothAdapter is asked again for this
        // test's app, and the adapter it gives is switched on.
        BluetoothUtils.mBluetoothAdapter = null
        shadowOf(BluetoothUtils.getBluetoothAdapter(harness.app)!!).setState(BluetoothAdapter.STATE_ON)
    }

    @After
    fun tearDown() = harness.tearDown()

    @Test
    fun registeredAdapterStartsTrip() {
        harness.enableSdk()
        harness.api.setElmDevicesEnabled(true)
        harness.pump()
        assertTrue(harness.api.getElmManager() != null)
        val device = BluetoothUtils.getBluetoothAdapter(harness.app)!!.getRemoteDevice(mac)
        // The connection is opened asynchronously, so the test waits until the device has a GATT.
        assertTrue(harness.awaitTrue { shadowOf(device).bluetoothGatts.isNotEmpty() })

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        harness.pump()
        assertTrue(SdkSettings(harness.app).isElmDeviceConnected)
        assertTrue(harness.api.isTracking())

        // After the disconnect only the connected flag is checked, and tracking state is not
        // asserted.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        harness.pump()
        assertFalse(SdkSettings(harness.app).isElmDeviceConnected)
    }
}
