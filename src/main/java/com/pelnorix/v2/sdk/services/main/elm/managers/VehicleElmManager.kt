package com.pelnorix.v2.sdk.services.main.elm.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.services.main.elm.BleConnectionHandler
import com.pelnorix.v2.sdk.utils.LoggingUtils

/**
 * The ELM feature's manager, made when the feature is turned on. Its server calls run on its own
 * looper, which quit() ends.
 */
class VehicleElmManager internal constructor(
    private val context: Context,
    private val looper: Looper,
    private val sdkSettings: SdkSettings,
    private val restApi: RestApi
) {
    private val tag = VehicleElmManager::class.java.simpleName
    private val handler = Handler(looper)

    internal val dataRequestManager = DataRequestManager(context, handler, sdkSettings, restApi)

    /** The link SdkService owns; null while there is none. */
    @Volatile
    internal var connectionHandler: BleConnectionHandler? = null
        set(value) {
            field = value
            dataRequestManager.connectionHandler = value
        }

    /** Fetches the account's vehicles and their adapters and hands the adapters to the connection handler. */
    fun initRegisteredVehiclesAndDevices() {
        handler.post {
            val deviceId = sdkSettings.deviceId ?: return@post
            try {
                val addresses = restApi.getVehicles(deviceId).vehicles.orEmpty().flatMap { vehicle ->
                    restApi.getVehicleDevices(deviceId, vehicle.token).devices.orEmpty().map { it.uuid }
                }
                connectionHandler?.setLinkedDevices(addresses)
            } catch (e: Exception) {
                LoggingUtils.write(context, tag, "initRegisteredVehiclesAndDevices failed, e=$e")
            }
        }
    }

    fun quit() {
        handler.removeCallbacksAndMessages(null)
        looper.quitSafely()
    }
}
