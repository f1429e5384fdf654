package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

class Huawei : DeviceAbstract() {

    override val deviceManufacturer: String = "huawei"

    override fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent> =
        when (action) {
            KillerManager.Actions.ACTION_AUTOSTART -> listOf(
                componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
            KillerManager.Actions.ACTION_POWERSAVING -> listOf(componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
            KillerManager.Actions.ACTION_NOTIFICATIONS -> listOf(componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.notificationmanager.ui.NotificationManagmentActivity"))
        }
}
