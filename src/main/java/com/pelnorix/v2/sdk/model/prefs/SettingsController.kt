package com.pelnorix.v2.sdk.model.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * Calls listener.onChange for changes of the given keys in preferences until unregisterListeners.
 */
open class SettingsController(
    private val context: Context,
    private val listener: SettingsControllerListener,
    private val preferences: SharedPreferences,
    vararg keys: String
) {
    private val keys = keys.toSet()

    // SharedPreferences holds its listeners weakly, so this reference keeps it registered.
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key != null && key in this.keys) listener.onChange(context, prefs, key)
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(changeListener)
    }

    fun unregisterListeners() {
        preferences.unregisterOnSharedPreferenceChangeListener(changeListener)
    }
}
