/*
 * Reasons a heartbeat can carry, each with readable text in value; most come in start/end or
 * start/lost pairs, for tracking, charging, GPS, Wi-Fi, mobile data and login.
 */
package com.pelnorix.v2.sdk.server.model

enum class HeartbeatReasonEnum(val value: String) {
    REGULAR("Regular"),
    TRACK_START("Track start"),
    TRACK_END("Track end"),
    CHARGING_START("Charging start"),
    CHARGING_END("Charging end"),
    GPS_LOST("GPS access lost"),
    GPS_START("GPS access start"),
    WIFI_LOST("Wi-Fi access lost"),
    WIFI_START("Wi-Fi access start"),
    MOBILE_DATA_LOST("Mobile data access lost"),
    MOBILE_DATA_START("Mobile data access start"),
    LOG_IN("Log in"),
    LOG_OUT("Log out"),
    DELETE_APP("Delete App");
}
