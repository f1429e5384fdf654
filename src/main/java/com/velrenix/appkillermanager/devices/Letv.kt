package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

class Letv : DeviceAbstract() {

    override val deviceManufacturer: String = "letv"

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        when (action) {
            KillerManager.Actions.ACTION_AUTOSTART -> listOf(componentIntent("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"))
            KillerManager.Actions.ACTION_POWERSAVING -> listOf(componentIntent("com.letv.android.letvsafe", "com.letv.android.letvsafe.BackgroundAppManageActivity"))
            KillerManager.Actions.ACTION_NOTIFICATIONS -> emptyList()
        }
}
