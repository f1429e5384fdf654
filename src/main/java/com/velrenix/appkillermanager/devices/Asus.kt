/*
 * Gives one settings activity each for autostart and power saving. The notifications action finds
 * no entry, so it yields an empty intent list.
 */
package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import com.velrenix.appkillermanager.managers.KillerManager.Actions

class Asus : DeviceAbstract("asus", mapOf(
    Actions.ACTION_AUTOSTART to listOf(ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")),
    Actions.ACTION_POWERSAVING to listOf(ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings"))))
