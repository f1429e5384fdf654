/*
 * Only autostart has a screen, a chain-launch app list. Power saving and notifications give empty
 * lists.
 */
package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import com.velrenix.appkillermanager.managers.KillerManager.Actions

class OnePlus : DeviceAbstract("oneplus", mapOf(
    Actions.ACTION_AUTOSTART to listOf(ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"))))
