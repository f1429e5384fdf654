/*
 * Builds the two notifications the tracking service shows. The first is a foreground notification
 * whose text reflects the tracking setting, GPS availability and the cached moving state. The
 * second is a Bluetooth notification that asks the user to turn Bluetooth on. Each builder picks
 * an optional tap intent from the current device state and passes title, text, icon, channel and
 * id to NotificationUtils. Nothing is cached between calls, so calling a builder again rebuilds
 * its notification from current values.
 */
package com.pelnorix.v2.sdk.utils

import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.services.SdkCache.MovingState.STATE_CHECK_IDLE
import com.pelnorix.v2.sdk.services.SdkCache.MovingState.STATE_CHECK_MOVING
import com.pelnorix.v2.sdk.services.SdkCache.MovingState.STATE_FIND_PARKING_LOCATION
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils

object SdkNotificationUtils {
    /**
     * The foreground and Bluetooth notifications take different ids (123 and 124) and different
     * channel ids.
     */
    const val SDK_FOREGROUND_SERVICE_ID = 123
    const val SDK_BLUETOOTH_SERVICE_ID = 124
    const val sdkChannelId = "Tracker service ID"
    const val sdkChannelName = "Tracker service"
    const val sdkBleChannelId = "Tracker BLE service ID"
    const val sdkBleChannelName = "Tracker BLE service"

    fun createOrUpdateNotification(context: Context): Notification {
        val sdkSettings = SdkSettings(context)

        val isTrackingEnable = sdkSettings.isTrackingEnable
        val isGpsAvailable = LocationUtils.isGpsAvailable(context)

        // Open the permission screen only when GPS isn't available
        val intent = if (isGpsAvailable) {
            null
        } else {
            Intent(context, GpsPermissionActivity::class.java)
        }

        // Text
        val title = context.getString(R.string.tracking_notification_title)
        // The checks run in order and the first match wins. With tracking off, the text says so
        // even if GPS is also off. With tracking on and GPS off, it reports GPS whatever the
        // moving state is. Only with both on does SdkCache.movingState choose the text.
        val subtitle = if (isTrackingEnable.not()) {
            context.getString(R.string.tracking_notification_tracking_disabled)
        } else if (isGpsAvailable.not()) {
            context.getString(R.string.tracking_notification_gps_disabled)
        } else if (SdkCache.movingState == STATE_FIND_PARKING_LOCATION ||
            SdkCache.movingState == STATE_CHECK_MOVING
        ) {
            // The parking-search and check-moving states share the same "not working" text.
            context.getString(R.string.tracking_notification_is_not_work)
        } else if (SdkCache.movingState == STATE_CHECK_IDLE) {
            context.getString(R.string.tracking_notification_is_work)
        } else {
            "Unknown state"
        }

        // Goes through the foreground variant of NotificationUtils, unlike the Bluetooth
        // notification below.
        return NotificationUtils.createOrUpdateForegroundNotification(
            context, SDK_FOREGROUND_SERVICE_ID, sdkChannelId, sdkChannelName,
            title, subtitle, R.drawable.ic_tracking_sdk_notification, intent
        )
    }

    fun createBluetoothNotification(context: Context): Notification {
        // Text
        val title = context.getString(R.string.tracking_notification_title)
        val subtitle = context.getString(R.string.tracking_notification_bluetooth_disabled)

        // Ends up non-null only when BLE is supported, an adapter is returned and that adapter is
        // switched off. In every other case the notification has no tap action.
        var intent: Intent?

        val pm = context.packageManager
        // Without BLE support the notification gets no action.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            intent = null
            LoggingUtils.write(context, "createBluetoothNotification", "device don't support BLE, set intent = null")
        } else {

            val blAdapter = BluetoothUtils.getBluetoothAdapter(context)

            // If Bluetooth is available but disabled, the notification asks the user to enable it.
            intent = if (blAdapter != null && blAdapter.isEnabled.not()) {
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            } else {
                null
            }
        }

        // Uses the plain NotificationUtils call, not the foreground variant used by
        // createOrUpdateNotification.
        return NotificationUtils.createOrUpdateNotification(
            context, SDK_BLUETOOTH_SERVICE_ID, sdkBleChannelId, sdkBleChannelName,
            title, subtitle, R.drawable.ic_tracking_sdk_notification, intent
        )
    }
}
