package com.velrenix.appkillermanager.managers

import android.content.Context
import android.content.Intent

/**
 * Opens the phone maker's own power-saving, autostart and notification settings screens.
 */
object KillerManager {

    enum class Actions {
        ACTION_AUTOSTART,
        ACTION_NOTIFICATIONS,
        ACTION_POWERSAVING
    }

    /** True when this device's maker has a screen for the action and it is installed. */
    @JvmStatic
    fun isActionAvailable(context: Context, action: Actions): Boolean =
        getIntentFromAction(context, action) != null

    /**
     * The first of the device's intents for the action that the package manager resolves; null on
     * an unknown maker or when none resolves.
     */
    @JvmStatic
    fun getIntentFromAction(context: Context, action: Actions): Intent? {
        val device = DevicesManager.getDevice() ?: return null
        return device.getActionIntents(context, action)
            .firstOrNull { context.packageManager.resolveActivity(it, 0) != null }
    }
}
