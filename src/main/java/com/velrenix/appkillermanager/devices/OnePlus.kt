package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

class OnePlus : DeviceAbstract() {

    override val deviceManufacturer: String = "oneplus"

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        when (action) {
            KillerManager.Actions.ACTION_AUTOSTART -> listOf(componentIntent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"))
            KillerManager.Actions.ACTION_POWERSAVING -> emptyList()
            KillerManager.Actions.ACTION_NOTIFICATIONS -> emptyList()
        }
}
