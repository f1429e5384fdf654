/*
 * Runs the business logic behind an Android Service. create() loads settings, watches them for
 * changes, shows the foreground notification, registers or drops the moving controller from the
 * tracking flag, listens for GPS changes and, when the ELM feature and BLE hardware are present,
 * sets up the BLE connection handler. onStartCommand starts or stops TrackService from the intent
 * extras and broadcasts the result locally, and destroy() undoes the setup. movingController and
 * isMovingRegistered change together, and most state changes end by refreshing the foreground
 * notification. settings is lateinit, so create() must run before any path that reads it, such as
 * building the moving controller.
 */
package com.pelnorix.v2.sdk.services.main

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.services.ForegroundService
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.services.main.elm.BleConnectionHandler
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.services.main.moving.MovingController
import com.pelnorix.v2.sdk.services.main.tracking.TrackService
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils.write
import com.pelnorix.v2.sdk.utils.SdkNotificationUtils

/**
 * This controller is part of SdkService
 * Its job is to handle, and implement the business logic behind all functional Managers or Controllers
 */

internal class SdkServiceController(val context: Service) {

    /**
     * Read once at construction; every BLE path also checks that a Bluetooth adapter exists before
     * touching the handler.
     */
    private val isBLEsupported = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    lateinit var settings: SdkSettings
    private var sdkSettingsListener: SdkChangeReceiver? = null
    /**
     * Kept in step with isMovingRegistered: register sets both, unregister nulls this and clears
     * the flag, so a true flag implies a non-null controller.
     */
    var movingController: MovingController? = null
    private var bleConnectionHandler: BleConnectionHandler? = null

    var isMovingRegistered: Boolean = false

    fun create() {
        write(context, SdkService.tag, "Service created")
        settings = SdkSettings(context)
        registerSdkSettingListener()

        createOrUpdateNotification()

        updateTracking(settings.isTrackingEnable)

        registerGpsStateChanged()
        // All three conditions are required, so a device that reports BLE but returns no adapter
        // gets no handler.
        if(settings.isElmFeatureEnabled && isBLEsupported && BluetoothUtils.getBluetoothAdapter(context) != null) {
            registerBleConnectionHandler()
        }else{
            if(!settings.isElmFeatureEnabled) write(context, SdkService.tag, "init BleConnectionHandler failed settings.isElmOn() = false")
            else write(context, SdkService.tag, "init BleConnectionHandler failed, device don't support Bluetooth or BLE")
        }
    }

    fun destroy() {
        // Listeners are detached first, because their callbacks can register the moving controller
        // or refresh the notification, and those are torn down next.
        unregisterGpsStateChanged()
        unregisterSdkSettingsListener()
        unregisterMovingController(SdkHandlerQueue.StopReasons.Unknown.value)
        stopTrackerService()
        removeForeground()

        SdkCache.clearCache()

        // Repeats the hardware checks from create() but not the ELM flag; unregistering uses safe
        // calls, so a handler that was never created is harmless.
        if(isBLEsupported && BluetoothUtils.getBluetoothAdapter(context) != null) unregisterBleConnectionHandler()

        write(context, SdkService.tag, "Service destroyed")
    }



    //register BT state changed, set the connection handler, init registered vehicles and devices
    private fun registerBleConnectionHandler() {
        val elmManager = TrackingApi.getInstance().getElmManager()
        // The callback uses a safe call because the moving controller may be unregistered when a
        // connection change arrives.
        bleConnectionHandler = BleConnectionHandler(context, settings) { isConnected ->
            movingController?.onElmConnected(isConnected)
        }
        elmManager?.connectionHandler = bleConnectionHandler
        bleConnectionHandler!!.registerBluetoothStateChanged()
        elmManager?.initRegisteredVehiclesAndDevices()
        write(context, SdkService.tag, "ELM registerBleConnectionHandler")

    }

    /**
     * Stops Bluetooth state listening, disconnects and closes before dropping the reference, then
     * reports a lost ELM connection to the moving controller.
     */
    private fun unregisterBleConnectionHandler() {
        val elmManager = TrackingApi.getInstance().getElmManager()
        bleConnectionHandler?.unregisterBluetoothStateChanged()
        bleConnectionHandler?.disconnect()
        bleConnectionHandler?.close()
        bleConnectionHandler = null
        movingController?.onElmConnected(false)
        // bleConnectionHandler is already null here, so this clears the ELM manager's handler.
        elmManager?.connectionHandler = bleConnectionHandler
        write(context, SdkService.tag, "ELM UNregisterBleConnectionHandler")
    }

    @Suppress("UNUSED_PARAMETER")
    fun onStartCommand(intent: Intent?, flags: Int, startId: Int) {
        // Make sure to create a new notification if the service starts from scratch.
        createOrUpdateNotification()

        // A null intent or any other action only refreshes the notification.
        if (intent == null || intent.action != SdkService.ACTION_START_TRACKER) {
            return
        }

        // Missing extras or a missing key give false, which stops the tracker below.
        val needToStart = intent.extras?.getBoolean(SdkService.EXTRA_NEED_TO_START_TRACKER, false) ?: false
        write(context, SdkService.tag, "onStartCommand(action=${SdkService.ACTION_START_TRACKER}, needToStart=$needToStart)")

        // The force flag is applied only when its key is present. Registering first keeps the !!
        // below non-null through the pairing with isMovingRegistered.
        if (intent.extras != null && intent.extras!!.containsKey(SdkService.EXTRA_FORCE_UPDATE_START_STATUS)) {
            val isStarted = intent.extras!!.getBoolean(SdkService.EXTRA_FORCE_UPDATE_START_STATUS)
            write(context, SdkService.tag, "with extra(forceStarted=$isStarted)")

            if(!isMovingRegistered) registerMovingController()
            movingController!!.forceStarted(isStarted)
        }

        // needToStart true starts TrackService and broadcasts true; false stops it and broadcasts
        // false.
        if (needToStart) {
            startTrackerService()
            notifyTrackStarted(true)
        } else {
            stopTrackerService()
            notifyTrackStarted(false)
        }
    }

    private fun registerSdkSettingListener() {
        // Tracking changes toggle the moving controller and then refresh the notification; ELM
        // changes switch the BLE handler only when BLE hardware and an adapter exist.
        sdkSettingsListener = SdkChangeReceiver(settings, trackingEnabled = { isOn ->
            updateTracking(isOn)
            createOrUpdateNotification()

        }, elmFeatureEnabled = { isOn ->

            write(context, SdkService.tag, "elmFeautureEnabled = $isOn")


                if(isBLEsupported && BluetoothUtils.getBluetoothAdapter(context) != null) {
                    if (isOn) {
                        registerBleConnectionHandler()
                    } else {
                        unregisterBleConnectionHandler()
                    }
                }

            }
        )
    }

    //region === GPS sensor ===
    private fun onGpsStateChanged(isEnabled: Boolean) {
        // GPS changes reach the moving controller, along with the current auto-start flag, only
        // while it is registered.
        if (isMovingRegistered) movingController!!.setEnable(isEnabled, settings.isAutoStartOn)
        // BLE work happens only when a handler exists and its bluetoothState string equals
        // "STATE_ON".
        if(bleConnectionHandler != null && bleConnectionHandler?.bluetoothState == "STATE_ON") {
            // GPS off always drops the BLE link; GPS on resets and restarts device listeners only
            // when no ELM device is connected, leaving a live connection alone.
            if (!isEnabled) {
                bleConnectionHandler?.disconnect()
                bleConnectionHandler?.close()
            } else if(isEnabled){
                write(context, SdkService.tag, "initializeDeviceListeners BLE devices listeners by GPS sensor ON if !settings.isElmDeviceConnected(), with disconnect & close first...")

                if(!settings.isElmDeviceConnected) {
                    bleConnectionHandler?.disconnect()
                    bleConnectionHandler?.close()
                    bleConnectionHandler?.initializeDeviceListeners()
                }
            }

        }



        // Runs on every GPS change, whether or not BLE work happened.
        createOrUpdateNotification()
    }

    private fun updateTracking(isOn: Boolean) {
        if (isOn) {
            registerMovingController()
        } else {
            // Disabling tracking quits with the DisableSdk reason, while destroy() uses Unknown.
            unregisterMovingController(SdkHandlerQueue.StopReasons.DisableSdk.value)
        }
    }

    private fun unregisterSdkSettingsListener() {
        sdkSettingsListener?.unregisterListeners()
    }
    //endregion

    //region === Broadcast notifying ===
    private fun notifyTrackStarted(trackStarted: Boolean) {
        val intent = Intent(SdkService.ACTION_TRACK_STARTED)
                .putExtra(SdkService.EXTRA_TRACK_STARTED_BOOL, trackStarted)
        ContextUtils.sendLocalBroadcast(context, intent)
    }
    //endregion

    //region === Notification ===
    private fun createOrUpdateNotification() {
        write(context, SdkService.tag, "createOrUpdateNotification")
        // Calls startForeground each time with the same id, so each call refreshes the existing
        // notification.
        val notification = SdkNotificationUtils.createOrUpdateNotification(context)
        ContextUtils.startForeground(context, SdkNotificationUtils.SDK_FOREGROUND_SERVICE_ID, notification)
    }

    private fun removeForeground() {
        ContextUtils.stopForeground(context, removeNotification = true)
    }
    //endregion

    //region === Moving Controller ===
    private fun registerMovingController() {
        // Calling this repeatedly is harmless; it builds a controller only when none exists.
        if (!isMovingRegistered) {
            if (movingController == null) {
                // Each new controller gets its own looper, and GPS availability and auto-start are
                // read once at this point.
                val looper = HandlerUtils.createLooper("Moving Controller looper")
                val queue = TrackingApi.getInstance().getQueue()
                val isGpsEnable = LocationUtils.isGpsAvailable(context)
                val isAutoStart = settings.isAutoStartOn
                movingController = MovingController(context, looper, queue, isGpsEnable, isAutoStart, ::onMovingStateChanged)
            }
            isMovingRegistered = true
        }
    }

    private fun onMovingStateChanged(state: MovingController.MovingState) {

        // Copies the controller's state one-to-one into the matching SdkCache enum, then refreshes
        // the notification.
        when (state) {
            MovingController.MovingState.STATE_UNDEFINED -> {
                SdkCache.movingState = SdkCache.MovingState.STATE_UNDEFINED
            }
            MovingController.MovingState.STATE_FIND_PARKING_LOCATION -> {
                SdkCache.movingState = SdkCache.MovingState.STATE_FIND_PARKING_LOCATION
            }
            MovingController.MovingState.STATE_CHECK_MOVING -> {
                SdkCache.movingState = SdkCache.MovingState.STATE_CHECK_MOVING
            }
            MovingController.MovingState.STATE_CHECK_IDLE -> {
                SdkCache.movingState = SdkCache.MovingState.STATE_CHECK_IDLE
            }
        }
        createOrUpdateNotification()
    }

    private fun unregisterMovingController(reason: String) {
        if (isMovingRegistered) {
            if (movingController != null) {
                // Quitting and nulling means the next registration builds a fresh controller with
                // current GPS and auto-start values.
                movingController!!.quit(reason)
                movingController = null
            }
            isMovingRegistered = false
        }
    }
    //endregion

    //region === GPS state changed receiver ===
    private var gpsStateChangedReceiver: BroadcastReceiver? = null
    private fun registerGpsStateChanged() {
        // The receiver is kept so destroy() can unregister it; the field is not cleared afterward.
        gpsStateChangedReceiver = ContextUtils.registerGpsChangeReceiver(context, ::onGpsStateChanged)
    }
    private fun unregisterGpsStateChanged() {
        gpsStateChangedReceiver?.let { ContextUtils.unregisterReceivers(context, it)  }
    }
    //endregion

    //region === Tracker ===
    private fun startTrackerService() {
        // Starting and stopping TrackService go through ForegroundService with the same class, so
        // they act on the same service.
        ForegroundService.startService(context, TrackService::class.java)
    }

    private fun stopTrackerService() {
        ForegroundService.stopService(context, TrackService::class.java)
    }
    //endregion
}
