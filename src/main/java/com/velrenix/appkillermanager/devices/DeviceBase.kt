package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

/**
 * A phone maker whose settings screens KillerManager can open.
 */
interface DeviceBase {

    /**
     * The intents that may open this maker's screen for the action, in order of preference; empty
     * when the maker has no such screen.
     */
    fun getActionIntents(context: Context, action: KillerManager.Actions): List<Intent>
}
