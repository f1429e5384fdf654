package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

class Samsung : DeviceAbstract() {

    override val deviceManufacturer: String = "samsung"

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        when (action) {
            KillerManager.Actions.ACTION_AUTOSTART -> emptyList()
            KillerManager.Actions.ACTION_POWERSAVING -> listOf(
                componentIntent("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
                componentIntent("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"))
            KillerManager.Actions.ACTION_NOTIFICATIONS -> emptyList()
        }
}
