package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

class Xiaomi : DeviceAbstract() {

    override val deviceManufacturer: String = "xiaomi"

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        when (action) {
            KillerManager.Actions.ACTION_AUTOSTART -> listOf(componentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            // This screen answers with the extra "user_configure" ("no_restrict" once allowed).
            KillerManager.Actions.ACTION_POWERSAVING -> listOf(
                componentIntent("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    .putExtra("package_name", context.packageName)
                    .putExtra("package_label", context.applicationInfo.loadLabel(context.packageManager).toString()))
            KillerManager.Actions.ACTION_NOTIFICATIONS -> emptyList()
        }
}
