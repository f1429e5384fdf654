/*
 * Holds one reported position as Gson maps it from JSON; every property has a default, so a
 * missing key leaves zero or null.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class TrackLastKnownPoint (
    @SerializedName("Latitude") val latitude: Double = 0.0,
    @SerializedName("Longitude") val longitude: Double = 0.0,
    @SerializedName("Accuracy") val accuracy: Float = 0.0f,
    @SerializedName("PointDate") val date: String? = null,
    @SerializedName("PointOrigin") val origin: String? = null
)
