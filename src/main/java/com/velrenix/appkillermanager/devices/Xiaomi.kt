/*
 * Takes the inherited intents and, for power saving only, adds extras naming this app by package
 * and by its user-visible label. Other actions pass through unchanged.
 */
package com.velrenix.appkillermanager.devices

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager.Actions

class Xiaomi : DeviceAbstract("xiaomi", mapOf(
    Actions.ACTION_AUTOSTART to listOf(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
    Actions.ACTION_POWERSAVING to listOf(ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")))) {

    // The power screen answers with the extra "user_configure" ("no_restrict" once allowed).
    override fun getActionIntents(context: Context, action: Actions): List<Intent> =
        super.getActionIntents(context, action).onEach {
            // onEach also runs for autostart but changes nothing there, and it returns the same
            // list with the intents filled in.
            if (action == Actions.ACTION_POWERSAVING)
                it.putExtra("package_name", context.packageName)
                    .putExtra("package_label", context.applicationInfo.loadLabel(context.packageManager).toString())
        }
}
