/*
 * One heartbeat key/value pair, which Gson serializes as Key and Value.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class HeartbeatParam(
    @SerializedName("Key") var key: String,
    @SerializedName("Value") var value: String?
)
