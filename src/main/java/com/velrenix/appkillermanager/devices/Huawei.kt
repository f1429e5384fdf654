/*
 * Autostart lists two activities in order of preference. The second of them is also the
 * power-saving screen, so when the first does not resolve, KillerManager falls back to that shared
 * screen. Notifications has one activity of its own.
 */
package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import com.velrenix.appkillermanager.managers.KillerManager.Actions

class Huawei : DeviceAbstract("huawei", mapOf(
    Actions.ACTION_AUTOSTART to listOf(
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
    Actions.ACTION_POWERSAVING to listOf(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
    Actions.ACTION_NOTIFICATIONS to listOf(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.notificationmanager.ui.NotificationManagmentActivity"))))
