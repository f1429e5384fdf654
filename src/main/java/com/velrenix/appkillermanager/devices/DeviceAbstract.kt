package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.velrenix.appkillermanager.managers.KillerManager

/**
 * A maker, by the name `Build.MANUFACTURER` or `Build.BRAND` gives it (case ignored), and its
 * settings screens for each action, in order of preference.
 */
abstract class DeviceAbstract(
    val deviceManufacturer: String,
    private val screens: Map<KillerManager.Actions, List<ComponentName>>
) : DeviceBase {

    val isThatRom: Boolean
        get() = Build.MANUFACTURER.equals(deviceManufacturer, ignoreCase = true) ||
                Build.BRAND.equals(deviceManufacturer, ignoreCase = true)

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        screens[action].orEmpty().map { Intent().setComponent(it) }

    override fun toString(): String = deviceManufacturer
}
