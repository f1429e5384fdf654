/*
 * Wraps the platform's legacy BluetoothAdapter LE scan API and turns each advertisement the
 * adapter reports into an ElmDevice passed to resultBlock. startScan and postStopLeScan both fetch
 * the adapter from BluetoothUtils and both go through the leScanCallback getter, so they hand the
 * adapter the same cached callback object; stopping matches the earlier start only because of that
 * shared instance.
 */
package com.pelnorix.v2.sdk.services.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.services.main.elm.ElmDevice

class JellyBeanScanner(
    val context: Context,
    private val resultBlock: (Array<ElmDevice>) -> Unit,
) {
    val TAG: String = javaClass.simpleName
    /**
     * Holds the single callback built on first use; null until startScan or postStopLeScan first
     * reads leScanCallback.
     */
    var scanCallback: BluetoothAdapter.LeScanCallback? = null

    @SuppressLint("MissingPermission")
    fun startScan(): Boolean {
        return postStartLeScan()
    }

    private fun postStartLeScan(): Boolean {
        val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context)
        if (bluetoothAdapter != null) {
            val callback = leScanCallback
            try {
                // Passes through the adapter's own success flag; a missing adapter or a thrown
                // exception both end in false below.
                return bluetoothAdapter.startLeScan(callback)
            } catch (e: Exception) {
                Log.e(TAG, "Internal Android exception in startLeScan()")
            }
        }
        return false
    }

    fun postStopLeScan() {
        val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context)
        if (bluetoothAdapter != null) {
            val callback = leScanCallback
            try {
                bluetoothAdapter.stopLeScan(callback)
            } catch (e: Exception) {
                Log.e(TAG, "Internal Android exception in stopLeScan(), e=$e")
            }
        }
    }

    /**
     * Builds the callback lazily and then keeps returning the same object, which the stop call
     * needs to match the start call.
     */
    val leScanCallback: BluetoothAdapter.LeScanCallback
        get() {
            if (scanCallback == null) {
                scanCallback =
                    object : BluetoothAdapter.LeScanCallback {
                        override fun onLeScan(
                            device: BluetoothDevice,
                            rssi: Int,
                            scanRecord: ByteArray?,
                        ) {
                            Log.d(TAG, "got record")
                            val elmDevice =
                                ElmDevice().apply {
                                    this.device = device
                                    this.rssi = rssi
                                    this.deviceName = device.name
                                    this.deviceMacAddress = device.address
                                }
                            // Each advertisement is delivered alone, as a one-element array, with
                            // no deduplication across repeated reports of the same device.
                            resultBlock(
                                arrayOf(elmDevice),
                            )
                        }
                    }
            }
            return scanCallback!!
        }
}
