/*
 * Maps an origin entry from JSON: display name, code and selectable flag; missing keys stay null
 * or false.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class TrackOrigin (
    @SerializedName("DisplayName") var name: String? = null,
    @SerializedName("TrackOriginCode") var code: String? = null,
    @SerializedName("CanBeSelected") var canBeSelected: Boolean = false
)
