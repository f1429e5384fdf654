package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

class Asus : DeviceAbstract() {

    override val deviceManufacturer: String = "asus"

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        when (action) {
            KillerManager.Actions.ACTION_AUTOSTART -> listOf(componentIntent("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"))
            KillerManager.Actions.ACTION_POWERSAVING -> listOf(componentIntent("com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings"))
            KillerManager.Actions.ACTION_NOTIFICATIONS -> emptyList()
        }
}
