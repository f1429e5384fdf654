/*
 * Autostart skips the inherited map and returns one action intent, limited by setPackage and
 * carrying this app's package name. Power saving comes from the map, and notifications gives an
 * empty list.
 */
package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager.Actions

class Meizu : DeviceAbstract("meizu", mapOf(
    Actions.ACTION_POWERSAVING to listOf(ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity")))) {

    override fun getActionIntents(context: Context, action: Actions): List<Intent> =
        if (action == Actions.ACTION_AUTOSTART)
            listOf(Intent("com.meizu.safe.security.SHOW_APPSEC").setPackage("com.meizu.safe").putExtra("packageName", context.packageName))
        else super.getActionIntents(context, action)
}
