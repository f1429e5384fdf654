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
    private val h = JobHarness()
    private val mac = "00:11:22:33:44:55"

    @Before
    fun setUp() {
        h.setUp()
        h.server.addVehicle("car-1")
        h.server.addVehicleDevice("car-1", mac)
        shadowOf(h.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(h.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BluetoothUtils.mBluetoothAdapter = null
        shadowOf(BluetoothUtils.getBluetoothAdapter(h.app)!!).setState(BluetoothAdapter.STATE_ON)
    }

    @After
    fun tearDown() = h.tearDown()

    @Test
    fun registeredAdapterStartsTrip() {
        h.enableSdk()
        h.api.setElmDevicesEnabled(true)
        h.pump()
        assertTrue(h.api.getElmManager() != null)
        val device = BluetoothUtils.getBluetoothAdapter(h.app)!!.getRemoteDevice(mac)
        assertTrue(h.awaitTrue { shadowOf(device).bluetoothGatts.isNotEmpty() })

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        h.pump()
        assertTrue(SdkSettings(h.app).isElmDeviceConnected)
        assertTrue(h.api.isTracking())

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        h.pump()
        assertFalse(SdkSettings(h.app).isElmDeviceConnected)
    }
}
