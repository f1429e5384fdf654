/*
 * Reads battery facts from platform services: exemption from battery optimisation, charge level
 * and charging status. It keeps no state, and each call asks the platform again.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

object BatteryUtils {

    /**
     * True while the app is not exempt from battery optimisation.
     */
    fun checkBatteryOptimized(context: Context): Boolean {
        // Battery optimisation does not exist before M, so the answer there is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun getBatteryLevelInPercentage(context: Context): Double {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity property is the remaining charge as a whole percent, so 83 becomes 83.0.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toDouble()
    }

    /**
     * "Charging", "Discharging", "Full", "NotCharging" or "Unknown", from the last battery broadcast.
     */
    fun getBatteryStatus(context: Context): String {
        // Registering a null receiver registers nothing and only returns the sticky last battery
        // intent, so nothing needs unregistering; a missing intent or extra gives -1, which maps
        // to Unknown.
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "Full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "NotCharging"
            else -> "Unknown"
        }
    }
}
