/*
 * Gives one activity for autostart and one for power saving, both from the same package.
 * Notifications has no entry and yields no intents.
 */
package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import com.velrenix.appkillermanager.managers.KillerManager.Actions

class Letv : DeviceAbstract("letv", mapOf(
    Actions.ACTION_AUTOSTART to listOf(ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
    Actions.ACTION_POWERSAVING to listOf(ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.BackgroundAppManageActivity"))))
