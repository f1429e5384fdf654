package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

class Meizu : DeviceAbstract() {

    override val deviceManufacturer: String = "meizu"

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        when (action) {
            KillerManager.Actions.ACTION_AUTOSTART -> listOf(
                Intent("com.meizu.safe.security.SHOW_APPSEC").setPackage("com.meizu.safe").putExtra("packageName", context.packageName))
            KillerManager.Actions.ACTION_POWERSAVING -> listOf(componentIntent("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity"))
            KillerManager.Actions.ACTION_NOTIFICATIONS -> emptyList()
        }
}
