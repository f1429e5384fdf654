/*
 * Runs a BLE scan for ElmDevice results, using LollipopScanner on API 21 and above and
 * JellyBeanScanner below it. Each scanner is created once and reports batches to an addDevice
 * lambda. While isScanning is true, that lambda adds each device to a set and passes the whole set
 * to the current update block. A start while scanning, or a stop while stopped, is refused with a
 * local SCAN_FAILED_ACTION broadcast carrying an error code.
 */
package com.pelnorix.v2.sdk.services.bluetooth

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnorix.v2.sdk.services.main.elm.ElmDevice
import com.pelnorix.v2.sdk.utils.LoggingUtils

class BleScanner(val context: Context) {

    companion object {
        val SCAN_FAILED_ACTION = "com.pelnorix.v2.sdk.services.bluetooth.scan_failed"
        val SCAN_FAILED_ERROR_EXTRA = "com.pelnorix.v2.sdk.services.bluetooth.scan_failed_extra"

        /**
         * Codes sent in SCAN_FAILED_ERROR_EXTRA.
         */
        val SCAN_ERROR_ALREADY_SCANNING = 10001
        val SCAN_ERROR_ALREADY_STOPPED = 10002
        val SCAN_ERROR_BLUETOOTH_OFF = 10003
    }

    val tag = BleScanner::class.java.simpleName

    var isScanning = false

    // created lazily on the first scan
    var lollyScanner: LollipopScanner? = null
    var jellyBeanScanner: JellyBeanScanner? = null
    var setOfElmDevices: MutableSet<ElmDevice> = mutableSetOf()
    // the block of the running scan; the scanners, made once, report to it
    private var updateBlock: ((Array<ElmDevice>)->Unit)? = null


    fun startElmScan(updateBlock: ((Array<ElmDevice> )->Unit)? = null) {
        if (isScanning) {
            val intent = Intent(SCAN_FAILED_ACTION).apply {
                putExtra(SCAN_FAILED_ERROR_EXTRA, SCAN_ERROR_ALREADY_SCANNING)
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            LoggingUtils.write(context, tag, "startElmScan() ignored, already scanning, isScanning=$isScanning")
            return
        }
        // Each new start drops the previous scan's devices, so getElmResult holds only devices
        // from the current scan.
        setOfElmDevices.clear()
        // Set before the scanner starts, since addDevice drops every result while this is false,
        // and cleared again when no scan could be started.
        isScanning = true

        isScanning = startElmBleScan(updateBlock)
    }

    fun stopScan() {
        if (!isScanning) {
            val intent = Intent(SCAN_FAILED_ACTION).apply {
                putExtra(SCAN_FAILED_ERROR_EXTRA, SCAN_ERROR_ALREADY_STOPPED)
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            LoggingUtils.write(context, tag, "stopScan() ignored, already stopped, isScanning=$isScanning")
            return
        }
        // Cleared before stopping, so batches that arrive before the scanner halts are dropped by
        // addDevice.
        isScanning = false

        stopBluetoothScan()
    }

    /**
     * Returns true only when the scanner's startScan returns true. A false or null result counts
     * as failure, and startElmScan then clears isScanning.
     */
    internal fun startElmBleScan(updateBlock: ((Array<ElmDevice>)->Unit)? = null): Boolean {
        this.updateBlock = updateBlock
        // A scanner keeps the lambda from its first creation. The lambda reads isScanning and
        // this.updateBlock through the instance, not from its own start call, so later starts with
        // a new block still reach it.
        val addDevice: (ElmDevice?) -> Unit = {
            if (isScanning) {
                it?.let {
                    Log.e(tag, "ElmDevice updates: ${it.deviceName} ${it.deviceMacAddress}")
                    // The callback receives the whole set collected since the last start, not only
                    // the new device. An equal device adds nothing. Without a callback the set is
                    // still kept for getElmResult.
                    val devices = addToArray(it)
                    this.updateBlock?.invoke(devices)
                }
            }
            else LoggingUtils.write(context, tag, "addElmDevice ignored, isScanning=$isScanning")
        }

        // The same check in stopBluetoothScan picks the same scanner to stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (lollyScanner == null)
                lollyScanner = LollipopScanner(context) {
                    it.forEach {
                        addDevice(it)
                    }
                }
            return lollyScanner?.startScan() == true

        } else {

            if (jellyBeanScanner == null)
                jellyBeanScanner = JellyBeanScanner(context) {
                    it.forEach {
                        addDevice(it)
                    }
                }
            return jellyBeanScanner?.startScan() == true

        }
    }

    private fun stopBluetoothScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lollyScanner?.postStopLeScan()

        } else {
            jellyBeanScanner?.postStopLeScan()

        }
    }

    /**
     * Each call builds a new array, so a caller holding an earlier array does not see later
     * additions.
     */
    internal fun addToArray(elmDevice: ElmDevice): Array<ElmDevice> {
        setOfElmDevices.add(elmDevice)
        return setOfElmDevices.toTypedArray()
    }

    /**
     * Can be read during or after a scan. It is empty after a start until the first device
     * arrives.
     */
    fun getElmResult(): Array<ElmDevice> {
        return setOfElmDevices.toTypedArray()
    }
}
