/*
 * Lazily looks up the device's BluetoothAdapter through the BluetoothManager system service and
 * caches it in a shared field, so later calls return the same adapter without a new lookup. Errors
 * during the lookup are logged and leave the cache null.
 */
package com.pelnorix.v2.sdk.services.main.elm

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log

import com.pelnorix.v2.sdk.utils.LoggingUtils

object BluetoothUtils {

    private val TAG = BluetoothUtils::class.java.simpleName
    var mBluetoothAdapter: BluetoothAdapter? = null

    fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        try {
            // The lookup runs only while the cache is empty, so a null adapter or a caught
            // exception leads to a fresh attempt on every later call.
            if (null == mBluetoothAdapter) {
                val bluetoothManager =
                    context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                mBluetoothAdapter = bluetoothManager.adapter
                if (mBluetoothAdapter == null) {
                    Log.w(TAG, "Failed to construct a BluetoothAdapter")
                }
            }
        } catch (nde: NoClassDefFoundError) {
            LoggingUtils.write(context, TAG, "Cannot construct bluetooth adapter. NoClassDefFoundError")
        } catch (se: SecurityException) {
            LoggingUtils.write(context, TAG, "Cannot construct bluetooth adapter. Security Exception")
        } catch (re: java.lang.RuntimeException) {
            LoggingUtils.write(context, TAG, "Cannot construct bluetooth adapter. Runtime Exception")
        }
        return mBluetoothAdapter
    }
}
