/*
 * Starts the tracking SDK after a boot when its stored settings say it is enabled. onBoot holds a
 * wake lock across the check and tryInitSdk, and releases it in finally even when something
 * throws. tryInitSdk initializes TrackingApi from stored preferences only if it is not yet
 * initialized, then always asks its queue to send tracks.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.os.PowerManager

import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.BaseSettings
import com.pelnorix.v2.sdk.model.prefs.SdkSettings

object SdkBootUtils {

    val tag = SdkBootUtils::class.java.simpleName

    fun onBoot(context: Context) {
        var wakeLock: PowerManager.WakeLock? = null
        try {
            wakeLock = WakeLockUtils.acquireWakeLock(context, "alarmManagerWakeLock:keepSdkAliveTag")
            if (SdkSettings(context).isSdkEnable) tryInitSdk(context) else LoggingUtils.write(context, tag, "sdk not enabled")
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            WakeLockUtils.releaseWakeLock(wakeLock)
        }
    }

    internal fun tryInitSdk(context: Context) {
        val sdkSettings = SdkSettings(context)
        val api = TrackingApi.getInstance()
        if (api.isInitialized()) {
            LoggingUtils.write(context, tag, "isInitialized - tracking enabled=${api.isSdkEnabled()}")
        } else {
            LoggingUtils.write(context, tag, "is NOT Initialized - calling initialize()")
            val accuracy = sdkSettings.accuracy
            val stopTrackingTimeout = sdkSettings.stopTrackingTimeout
            val isFullSet = sdkSettings.isSensorsFull
            // A stored BaseSettings.INT_NULL_VALUE means no accuracy was saved, so the high
            // default is used. Any other stored value, such as 2, passes through unchanged.
            val newAccuracy = if (accuracy == BaseSettings.INT_NULL_VALUE) Settings.accuracyHigh else accuracy
            val isAutoStart = sdkSettings.isAutoStartOn
            val newStopTrackingTimeout = if (stopTrackingTimeout == BaseSettings.INT_NULL_VALUE) Settings.stopTrackingTimeHigh else stopTrackingTimeout
            val isHfFeatureEnabled = sdkSettings.isHfFeatureEnabled
            val isElmFeatureEnabled = sdkSettings.isElmFeatureEnabled
            // The arguments are positional, so they must follow the constructor's order: sensor
            // set, stop timeout, accuracy, auto start, then the two feature flags.
            val initializeSettings = Settings(isFullSet, newStopTrackingTimeout, newAccuracy, isAutoStart, isHfFeatureEnabled, isElmFeatureEnabled)
            api.initialize(context, initializeSettings)
        }

        // This runs on both branches, so an SDK that was already initialized still gets its queued
        // tracks sent.
        api.getQueue().putQueueSendTracks()
    }
}
