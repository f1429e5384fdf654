/*
 * Turns changes to a fixed set of SDK preference keys into typed callbacks. The class hands
 * SettingsController the context, the preferences and nine keys, along with a listener. That
 * listener's onChange matches the changed key, re-reads the current value through SdkSettings and
 * passes it to the optional block for that key.
 */
package com.pelnorix.v2.sdk.model.prefs.change_receivers

import android.content.Context
import android.content.SharedPreferences

import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.SettingsController
import com.pelnorix.v2.sdk.model.prefs.SettingsControllerListener

/**
 * Every block defaults to null, so a caller passes only the ones it cares about. A change to a key
 * whose block is null is dropped, and any value a block returns is ignored.
 */
class SdkChangeReceiver(
    settings: SdkSettings,
    sdkEnableBlock: ((Boolean) -> Any)? = null,
    deviceIdBlock: ((String?) -> Any)? = null,
    rttDistanceBlock: ((Long) -> Any)? = null,
    rttFrequencySeconds: ((Long) -> Any)? = null,
    rttAccuracyMeters: ((Long) -> Any)? = null,
    rttEnabled: ((Boolean) -> Any)? = null,
    trackingEnabled: ((Boolean) -> Any)? = null,
    loggingEnabled: ((Boolean) -> Any)? = null,
    elmFeatureEnabled: ((Boolean) -> Any)? = null
) : SettingsController(
    settings.context,
    object : SettingsControllerListener {
        override fun onChange(context: Context, sharedPreferences: SharedPreferences, key: String) {
            // Each branch reads the value from settings after the change instead of from the
            // sharedPreferences argument, so a block receives whatever SdkSettings returns at that
            // moment. Any key outside these nine branches matches nothing and does nothing.
            when {
                key == SdkSettings.KEY_SDK_ENABLED -> sdkEnableBlock?.invoke(settings.isSdkEnable)
                key == SdkSettings.KEY_TRACKING_ENABLED -> trackingEnabled?.invoke(settings.isTrackingEnable)
                // Only this block takes a nullable value, and it gets the result of getDeviceId()
                // as it stands, so it can receive null.
                key == SdkSettings.KEY_DEVICE_ID -> deviceIdBlock?.invoke((settings.getDeviceId()))
                key == SdkSettings.KEY_RTT_DISTANCE_METERS -> rttDistanceBlock?.invoke((settings.rttMinDistanceMeters))
                key == SdkSettings.KEY_RTT_FREQUENCY_SECONDS -> rttFrequencySeconds?.invoke((settings.rttFrequencySecs))
                key == SdkSettings.KEY_RTT_ACCURACY_METERS -> rttAccuracyMeters?.invoke((settings.rttAccuracyMeters))
                key == SdkSettings.KEY_RTT_ENABLE -> rttEnabled?.invoke((settings.isRttEnabled))
                key == SdkSettings.KEY_LOGGING_ENABLED -> loggingEnabled?.invoke((settings.isLoggingEnable))
                key == SdkSettings.KEY_ELM_ENABLED -> elmFeatureEnabled?.invoke((settings.isElmFeatureEnabled))
            }
        }
    },
    settings.preferences,
    SdkSettings.KEY_SDK_ENABLED,
    SdkSettings.KEY_DEVICE_ID,
    SdkSettings.KEY_RTT_DISTANCE_METERS,
    SdkSettings.KEY_RTT_FREQUENCY_SECONDS,
    SdkSettings.KEY_RTT_ACCURACY_METERS,
    SdkSettings.KEY_RTT_ENABLE,
    SdkSettings.KEY_TRACKING_ENABLED,
    SdkSettings.KEY_LOGGING_ENABLED,
    SdkSettings.KEY_ELM_ENABLED,
)
