/*
 * Runs a Bluetooth LE scan through the BluetoothLeScanner API (API 21 and up) and reports found
 * devices to resultBlock as arrays of ElmDevice. startScan checks that the adapter is on, builds
 * low-power settings and hands them to postStartLeScan, which fetches a cached scanner and a
 * cached callback; postStopLeScan reuses both so the platform can match the stop to the earlier
 * start. Failures to start, whether detected up front or reported later through onScanFailed, are
 * broadcast locally with BleScanner.SCAN_FAILED_ACTION and an error-code extra, so listeners learn
 * of them outside the Boolean return.
 */
package com.pelnorix.v2.sdk.services.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.services.main.elm.ElmDevice

@RequiresApi(21)
class LollipopScanner(
    val context: Context,
    private val resultBlock: (Array<ElmDevice>) -> Unit,
) {
    val RUUVI_LAYOUT = "m:0-2=0499,i:4-19,i:20-21,i:22-23,p:24-24"
    val IBEACON_LAYOUT = "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"

    val TAG = javaClass.simpleName

    /**
     * Cached after the first successful lookup in getScanner; stays null, and is looked up again
     * on each call, while the adapter yields none.
     */
    var mScanner: BluetoothLeScanner? = null
    /**
     * Set once by getOrCreateLeScanCallback and reused for every start and stop.
     */
    var leScanCallback: ScanCallback? = null

    @SuppressLint("MissingPermission")
    fun startScan(): Boolean {
        // With the radio off the caller gets false and listeners get a broadcast carrying
        // SCAN_ERROR_BLUETOOTH_OFF, the same action used for errors from onScanFailed.
        if (!isBluetoothOn) {
            val intent = Intent(BleScanner.SCAN_FAILED_ACTION)
            intent.putExtra(BleScanner.SCAN_FAILED_ERROR_EXTRA, BleScanner.SCAN_ERROR_BLUETOOTH_OFF)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            Log.d(TAG, "Not starting startScan because bluetooth is off")
            return false
        }
        // An empty filter list applies no filtering, so every advertisement seen is reported.
        val filters: List<ScanFilter> = ArrayList()
        Log.d(TAG, "starting filtered startScan in SCAN_MODE_LOW_POWER")
        val settings: ScanSettings? =
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build()
        // With no settings object no scan is requested and the caller gets false, without any
        // broadcast.
        if (settings != null) {
            return postStartLeScan(filters, settings)
        }
        return false
    }

    @SuppressLint("MissingPermission")
    private fun postStartLeScan(
        filters: List<ScanFilter>,
        settings: ScanSettings,
    ): Boolean {
        val scanner = getScanner()
        if (scanner != null) {
            val callback = getOrCreateLeScanCallback()
            try {
                // True here means only that the request was accepted without throwing; a later
                // rejection arrives asynchronously in onScanFailed.
                scanner.startScan(filters, settings, callback)
                return true
            } catch (e: IllegalStateException) {
                Log.w(
                    TAG,
                    "Cannot start startScan. Bluetooth may be turned off.",
                )
            } catch (e: NullPointerException) {
                Log.e(TAG, "Cannot start startScan. Unexpected NPE., e=$e")
            } catch (e: SecurityException) {
                Log.e(TAG, "Cannot start startScan.  Security Exception")
            }
        }
        return false
    }

    @SuppressLint("MissingPermission")
    fun postStopLeScan() {
        // Returns quietly with the radio off: no broadcast, and the cached scanner and callback
        // are left as they are.
        if (!isBluetoothOn) {
            Log.d(TAG, "Not stopping startScan because bluetooth is off")
            return
        }
        val scanner = getScanner()
        if (scanner != null) {
            val callback = getOrCreateLeScanCallback()
            try {
                Log.d(TAG, "Stopping LE startScan on startScan handler")
                scanner.stopScan(callback)
            } catch (e: IllegalStateException) {
                Log.w(
                    TAG,
                    "Cannot stop startScan. Bluetooth may be turned off.",
                )
            } catch (e: NullPointerException) {
                Log.e(TAG, "Cannot stop startScan. Unexpected NPE.")
            } catch (e: SecurityException) {
                Log.e(TAG, "Cannot stop startScan.  Security Exception")
            }
        }
    }

    @get:SuppressLint("MissingPermission")
    private val isBluetoothOn: Boolean
        get() {
            try {
                val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context)
                // Only STATE_ON counts; turning-on, turning-off and off states, a missing adapter,
                // and a SecurityException all read as off.
                return bluetoothAdapter != null && bluetoothAdapter.state == BluetoothAdapter.STATE_ON
            } catch (se: SecurityException) {
                Log.w(TAG, "SecurityException checking if bluetooth is on")
                return false
            }
        }

    @SuppressLint("MissingPermission")
    private fun getScanner(): BluetoothLeScanner? {
        try {
            if (mScanner == null) {
                Log.d(TAG, "Making new Android L scanner")
                val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context)
                // A null adapter or an adapter with no LE scanner leaves mScanner null, so
                // postStartLeScan returns false and postStopLeScan does nothing.
                mScanner = bluetoothAdapter?.bluetoothLeScanner
                if (mScanner == null) {
                    Log.w(TAG, "Failed to make new Android L scanner")
                }
            }
        } catch (se: SecurityException) {
            Log.w(TAG, "SecurityException making new Android L scanner")
        }
        return mScanner
    }

    /**
     * Returns the cached callback after the first call; stopScan must receive the very instance
     * passed to startScan or the scan keeps running.
     */
    private fun getOrCreateLeScanCallback(): ScanCallback {
        if (leScanCallback == null) {
            leScanCallback =
                object : ScanCallback() {
                    @SuppressLint("MissingPermission")
                    override fun onScanResult(
                        callbackType: Int,
                        scanResult: ScanResult,
                    ) {
                        Log.d(TAG, "got record")
                        // The record is read only to log advertised service UUIDs; the device data
                        // handed on below comes from the result itself.
                        val scanRecord = scanResult.scanRecord

                        scanRecord!!.serviceUuids?.let { serviceUuids ->
                            for (uuid in serviceUuids) {
                                Log.d(TAG, "with service uuid: $uuid")
                            }
                        }

                        // A single match is wrapped in a one-element array so resultBlock sees the
                        // same shape as for batches.
                        val result = handleResult(scanResult)
                        resultBlock(result)
                    }

                    override fun onBatchScanResults(results: List<ScanResult>) {
                        Log.d(TAG, "got batch records")
                        // Batch results arrive as a list; spreading it into handleResult yields
                        // one ElmDevice per result, in list order.
                        resultBlock(handleResult(*results.toTypedArray()))
                    }

                    override fun onScanFailed(errorCode: Int) {
                        // The raw platform error code goes into the broadcast before logging, so
                        // listeners receive it whichever branch matches below.
                        val intent = Intent(BleScanner.SCAN_FAILED_ACTION)
                        intent.putExtra(BleScanner.SCAN_FAILED_ERROR_EXTRA, errorCode)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        when (errorCode) {
                            SCAN_FAILED_ALREADY_STARTED ->
                                Log.e(
                                    TAG,
                                    "Scan failed: a BLE startScan with the same settings is already started by the app",
                                )
                            SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
                                Log.e(
                                    TAG,
                                    "Scan failed: app cannot be registered",
                                )
                            SCAN_FAILED_INTERNAL_ERROR ->
                                Log.e(
                                    TAG,
                                    "Scan failed: internal error",
                                )
                            SCAN_FAILED_FEATURE_UNSUPPORTED ->
                                Log.e(
                                    TAG,
                                    "Scan failed: power optimized startScan feature is not supported",
                                )
                            else ->
                                Log.e(
                                    TAG,
                                    "Scan failed with unknown error (errorCode=$errorCode)",
                                )
                        }
                    }
                }
        }
        return leScanCallback!!
    }

    /**
     * Maps results by index into a new array of the same length; zero results give an empty array,
     * which resultBlock still receives.
     */
    private fun handleResult(vararg scanResult: ScanResult) =
        Array(scanResult.size) {
            ElmDevice().apply {
                device = scanResult[it].device
                rssi = scanResult[it].rssi
                deviceName = scanResult[it].device.name
                deviceMacAddress =
                    scanResult[it].device.address
            }
        }
}
