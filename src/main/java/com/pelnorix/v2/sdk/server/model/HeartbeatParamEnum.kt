/*
 * Fixed set of heartbeat parameter names; each constant's value holds the exact text, which can
 * differ from the constant name in wording as well as in spacing and case, e.g. ADVERTISING_ID
 * maps to AdvertisingIdentificator and TRACK_COUNT to StartTrackingCount.
 */
package com.pelnorix.v2.sdk.server.model

enum class HeartbeatParamEnum(val value: String) {
    NETWORK_PROVIDER_ENABLED("Network Provider Enabled"),
    DEVICE_HAS_ROOTED("Device Has Rooted"),
    HAS_MOCK_LOCATION("Has Mock Location"),
    JAIL_BROKEN("Jail broken"),

    SDK_VERSION("Sdk Version"),

    DEVICE_OS_VERSION("Device OS Version"),
    DEVICE_MODEL("Device Model"),
    APPLICATION("Application"),
    BATTERY_CHARGE_STATE("Battery Charge State"),
    GPS_PERMISSION_GRANTED("GPS Permissions Granted"),
    MOTION_ACTIVITY_AVAILABLE("Motion Activity Available"),
    NOT_LOAD_LOGS_COUNT("Not Load Logs Count"),
    LAST_KNOWN_LATITUDE("Last Known Latitude"),
    LAST_KNOWN_LONGITUDE("Last Known Longitude"),
    ADVERTISING_ID("AdvertisingIdentificator"),
    REASON("Reason"),
    DEVICE_ID("DeviceId"),
    TRACK_COUNT("StartTrackingCount"),
    GPS_AVAILABLE("GpsSensorAvailable"),
    CELL_SIGNAL("CellSignalStrength")
}
