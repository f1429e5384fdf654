/*
 * Callback that SettingsController invokes when one of its watched preference keys changes.
 */
package com.pelnorix.v2.sdk.model.prefs

import android.content.Context
import android.content.SharedPreferences

interface SettingsControllerListener {
    fun onChange(context: Context, sharedPreferences: SharedPreferences, key: String)
}
