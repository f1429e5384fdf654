/*
 * Holds device status for a heartbeat; @SerializedName sets each JSON key apart from the Kotlin
 * property name.
 */
package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.HeartbeatParam

/**
 * Only params lacks a default, so every caller must pass that list.
 */
data class HeartbeatRequest(
        @SerializedName("ChargeLevel")
        var chargeLevel: Double = 0.0,
        @SerializedName("WifiEnabled")
        var wifiEnabled: Boolean = false,
        @SerializedName("GPSEnabled")
        var gpsEnabled: Boolean = false,
        @SerializedName("MobileDataEnabled")
        var mobileDataEnabled: Boolean = false,
        @SerializedName("NotLoadTripsCount")
        var notLoadTripsCount: Int = 0,
        @SerializedName("Params")
        var params: List<HeartbeatParam>
)
