/*
 * Only power saving has a screen. Autostart and notifications give empty intent lists.
 */
package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import com.velrenix.appkillermanager.managers.KillerManager.Actions

class HTC : DeviceAbstract("htc", mapOf(
    Actions.ACTION_POWERSAVING to listOf(ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"))))
