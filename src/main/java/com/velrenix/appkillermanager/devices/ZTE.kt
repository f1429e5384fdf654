/*
 * Gives one activity each for autostart and power saving, both in the same package. Notifications
 * has no entry, so it gives an empty list.
 */
package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import com.velrenix.appkillermanager.managers.KillerManager.Actions

class ZTE : DeviceAbstract("zte", mapOf(
    Actions.ACTION_AUTOSTART to listOf(ComponentName("com.zte.heartyservice", "com.zte.heartyservice.autorun.AppAutoRunManager")),
    Actions.ACTION_POWERSAVING to listOf(ComponentName("com.zte.heartyservice", "com.zte.heartyservice.setting.ClearAppSettingsActivity"))))
