/*
 * Power saving lists the same battery activity under two packages, so KillerManager opens the
 * first one that resolves. Other actions give nothing.
 */
package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import com.velrenix.appkillermanager.managers.KillerManager.Actions

class Samsung : DeviceAbstract("samsung", mapOf(
    Actions.ACTION_POWERSAVING to listOf(
        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"))))
