package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

class ZTE : DeviceAbstract() {

    override val deviceManufacturer: String = "zte"

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        when (action) {
            KillerManager.Actions.ACTION_AUTOSTART -> listOf(componentIntent("com.zte.heartyservice", "com.zte.heartyservice.autorun.AppAutoRunManager"))
            KillerManager.Actions.ACTION_POWERSAVING -> listOf(componentIntent("com.zte.heartyservice", "com.zte.heartyservice.setting.ClearAppSettingsActivity"))
            KillerManager.Actions.ACTION_NOTIFICATIONS -> emptyList()
        }
}
