/*
 * Assembles a heartbeat request that describes device and app state, and converts such requests to
 * and from JSON with Gson. createHeartbeat reads settings, TrackingApi, battery, network, location
 * and device helpers. It puts four values into typed request fields and everything else into a
 * list of name/value params. toJson and toRequest use the same HeartbeatRequest class, so a
 * request can be stored as a string and rebuilt later.
 */
package com.pelnorix.v2.sdk.utils.model

import android.content.Context

import com.google.gson.Gson
import com.pelnorix.android.tracking.utils.NetworkTools
import com.pelnorix.android.tracking.utils.Utils
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.HeartbeatParam
import com.pelnorix.v2.sdk.server.model.HeartbeatParamEnum.*
import com.pelnorix.v2.sdk.server.model.HeartbeatParamEnum
import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.utils.BatteryUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.DeviceUtils
import com.pelnorix.v2.sdk.utils.LocationUtils

internal object HeartbeatUtils {
    fun createHeartbeat(context: Context, sdkSettings: SdkSettings, reason: String) : HeartbeatRequest {
        val advertisingId = sdkSettings.getAdvertisingId()
        val isMockLocationAllowed = sdkSettings.isMockLocation

        val instance = TrackingApi.getInstance()
        // getUnsentTracks is called only once TrackingApi is initialized. Before that the count is
        // reported as 0, so a 0 does not tell an empty queue from an uninitialized API.
        val trackCount = if (instance.isInitialized()) {
            instance.getUnsentTracks().size
        } else {
            0
        }
        val batteryLevel = BatteryUtils.getBatteryLevelInPercentage(context)
        val isWifi = NetworkTools.hasWifiConnection(context)
        val isGpsProvider =  LocationUtils.isGpsEnabled(context)
        val isMobileData = NetworkTools.hasMobileDataConnection(context)
        val isNetworkProvider =  LocationUtils.isNetworkEnabled(context)

        val isRooted = DeviceUtils.isDeviceRooted()
        // Jail-broken is true when the device looks rooted or mock locations are allowed. For
        // example, an unrooted device with mock location on sends rooted=false, mock=true and
        // jailbroken=true.
        val isJailBroke = isRooted || isMockLocationAllowed

        val application = ContextUtils.getAppName(context, "unknown app")
        val version = Utils.getAppVersion(context)
        val app = "$application, $version"

        val lastKnownLocation = LocationUtils.getLastKnownLocation(context)
        val lastKnownLatitude= lastKnownLocation?.latitude
        val lastKnownLongitude= lastKnownLocation?.longitude

        val params = ArrayList<HeartbeatParam>()
        // Each param is stored under its enum's value string. Booleans are sent as "true" or
        // "false" through text.
        val addParam = { param: HeartbeatParamEnum, value: String -> params.add(HeartbeatParam(param.value, value)) }
        val text = { value: Boolean -> value.toString() }
        addParam(NETWORK_PROVIDER_ENABLED, text(isNetworkProvider))
        addParam(DEVICE_HAS_ROOTED, text(isRooted))
        addParam(HAS_MOCK_LOCATION, text(isMockLocationAllowed))
        addParam(JAIL_BROKEN, text(isJailBroke))
        addParam(SDK_VERSION, "2.2.217(217)")
        addParam(DEVICE_OS_VERSION, ContextUtils.deviceOSVersion)
        addParam(DEVICE_MODEL, ContextUtils.deviceName)
        addParam(APPLICATION, app)
        addParam(BATTERY_CHARGE_STATE, BatteryUtils.getBatteryStatus(context))
        addParam(GPS_PERMISSION_GRANTED, text(ContextUtils.isLocationPermissionsGranted(context)))
        addParam(MOTION_ACTIVITY_AVAILABLE, text(DeviceUtils.hasAccelerometer(context)))
        addParam(GPS_AVAILABLE, text(DeviceUtils.hasGps(context)))
        addParam(DEVICE_ID, DeviceUtils.getDeviceId(context))
        addParam(TRACK_COUNT, trackCount.toString())
        // Latitude and longitude are sent only as a pair. With no last known location, both are
        // left out rather than sent empty.
        if (lastKnownLatitude != null && lastKnownLongitude != null) {
            addParam(LAST_KNOWN_LATITUDE, lastKnownLatitude.toString())
            addParam(LAST_KNOWN_LONGITUDE, lastKnownLongitude.toString())
        }
        // A null or empty advertising id is left out of the params. This check is what allows the
        // non-null assertion on the next line.
        if (advertisingId.isNullOrEmpty().not()) {
            addParam(ADVERTISING_ID, advertisingId!!)
        }
        // The caller's reason is always the last param in the list.
        addParam(REASON, reason)

        // Battery level, Wi-Fi, GPS provider and mobile data go into the request's own fields
        // rather than into params.
        return HeartbeatRequest(
            batteryLevel,
            isWifi,
            isGpsProvider,
            isMobileData,
            0,
            params
        )
    }

    fun toJson(heartbeatRequest: HeartbeatRequest) : String {
        return Gson().toJson(heartbeatRequest, HeartbeatRequest::class.java)
    }

    fun toRequest(json: String) : HeartbeatRequest {
        return Gson().fromJson(json, HeartbeatRequest::class.java)
    }
}
