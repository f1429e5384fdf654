package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import android.content.Intent
import android.os.Build

abstract class DeviceAbstract : DeviceBase {

    /** The maker's name as `Build.MANUFACTURER` or `Build.BRAND` gives it (case ignored). */
    abstract val deviceManufacturer: String

    val isThatRom: Boolean
        get() = Build.MANUFACTURER.equals(deviceManufacturer, ignoreCase = true) ||
                Build.BRAND.equals(deviceManufacturer, ignoreCase = true)

    protected fun componentIntent(packageName: String, className: String): Intent =
        Intent().setComponent(ComponentName(packageName, className))

    override fun toString(): String = deviceManufacturer
}
