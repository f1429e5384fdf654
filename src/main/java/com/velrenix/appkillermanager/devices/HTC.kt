package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

class HTC : DeviceAbstract() {

    override val deviceManufacturer: String = "htc"

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        when (action) {
            KillerManager.Actions.ACTION_AUTOSTART -> emptyList()
            KillerManager.Actions.ACTION_POWERSAVING -> listOf(componentIntent("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"))
            KillerManager.Actions.ACTION_NOTIFICATIONS -> emptyList()
        }
}
