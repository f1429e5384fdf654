/*
 * Drives BleScanner through Robolectric's shadow Bluetooth LE scanner. Each test grants the scan
 * permissions, resets the adapter held by BluetoothUtils, turns the adapter on and builds a fresh
 * scanner. Scan results are injected by calling the ScanCallback registered with the shadow
 * scanner. The tests check that each startElmScan block collects devices by MAC without
 * duplicates, that results don't carry over from a stopped scan, and that a start with Bluetooth
 * off leaves no callback behind.
 */
package com.pelnorix.v2.sdk.services.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.services.main.elm.ElmDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleScannerTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var scanner: BleScanner

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Clearing the held adapter makes getBluetoothAdapter look it up again, so the shadow
        // state set below applies to this test and not to an adapter left by another one.
        BluetoothUtils.mBluetoothAdapter = null
        adapter = BluetoothUtils.getBluetoothAdapter(app)!!
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        scanner = BleScanner(app)
    }

    /**
     * Builds a result for the given MAC with a minimal scan record and RSSI -60; only the device
     * address matters to these tests.
     */
    private fun seen(mac: String) = ScanResult(adapter.getRemoteDevice(mac),
        ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), -60, 0L)

    @Test
    fun resultsReachTheBlockOfEachScanOncePerDevice() {
        // Each delivery carries the whole device list found so far, so only the last one is
        // compared.
        fun macs(found: List<Array<ElmDevice>>) = found.last().map { it.deviceMacAddress }

        val first = mutableListOf<Array<ElmDevice>>()
        scanner.startElmScan { first += it }
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen("00:11:22:33:44:01"))
        // The repeated MAC must not add a second device to the list.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen("00:11:22:33:44:01"))
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen("00:11:22:33:44:02"))
        assertEquals(listOf("00:11:22:33:44:01", "00:11:22:33:44:02"), macs(first))
        scanner.stopScan()

        val second = mutableListOf<Array<ElmDevice>>()
        scanner.startElmScan { second += it }
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen("00:11:22:33:44:03"))
        assertEquals(listOf("00:11:22:33:44:03"), macs(second))
        // Three deliveries for the three results, including the duplicate, and none from the
        // second scan reached the first block.
        assertEquals(3, first.size)
    }

    @Test
    fun aStartWithBluetoothOffLeavesNoScanAndARepeatedStartKeepsTheResultsAlsoWithoutABlock() {
        // A start with the adapter off must register no callback; otherwise single() below would
        // find two.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        scanner.startElmScan()
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)

        scanner.startElmScan()
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen("00:11:22:33:44:01"))
        // A repeated start without a block must not clear what the running scan already found.
        scanner.startElmScan()
        assertEquals(listOf("00:11:22:33:44:01"), scanner.getElmResult().map { it.deviceMacAddress })
    }
}
