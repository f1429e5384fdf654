/*
 * Reports device facts: whether it looks rooted, whether it has an accelerometer or GPS hardware,
 * and its ANDROID_ID. Each call asks the platform afresh.
 */
package com.pelnorix.v2.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.provider.Settings
import java.io.File

object DeviceUtils {

    /**
     * Only existence is tested; any one path present makes isDeviceRooted true.
     */
    private val suPaths = arrayOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk")

    /** A test-keys build or an su binary counts as rooted. */
    fun isDeviceRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }

    fun hasAccelerometer(context: Context): Boolean {
        // A missing sensor service counts as having no accelerometer, as does a device with no
        // default accelerometer.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }

    /**
     * Reflects the declared hardware feature, not whether GPS is switched on.
     */
    fun hasGps(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)

    /** The platform's ANDROID_ID, empty when there is none. */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
