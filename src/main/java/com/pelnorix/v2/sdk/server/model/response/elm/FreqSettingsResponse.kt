package com.pelnorix.v2.sdk.server.model.response.elm

import com.google.gson.annotations.SerializedName

/**
 * The adapter requests to send during a trip, each with the interval between two sends.
 */
class FreqSettingsResponse(
    @SerializedName("Requests")
    val requests: Array<RequestFrequency>? = null
) {
    class RequestFrequency(
        @SerializedName("Command")
        val command: String? = null,
        @SerializedName("IntervalMs")
        val intervalMs: Long = 0
    )
}
