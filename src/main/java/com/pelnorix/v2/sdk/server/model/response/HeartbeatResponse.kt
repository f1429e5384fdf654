package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

/**
 * These keys are lowerCamelCase, unlike the other responses, and any missing flag reads as false.
 */
data class HeartbeatResponse(
    // Включено ли логгирование
    @SerializedName("enableLogging") var enableLogging: Boolean = false,
    // Включено ли отслеживание
    @SerializedName("enableTracking") var enableTracking: Boolean = false,
    // Включена ли передача местоположения в реальном времени
    @SerializedName("enableRealTimeLocation") var enableRealTimeLocation: Boolean = false
) : BaseResult()
