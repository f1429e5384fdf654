/*
 * Mirrors one track point as Gson maps it from JSON, one property per key; points reach
 * TrackDetails through its Points array. Every property is mutable and has a default, so missing
 * keys leave 0, 0.0, false or null.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

class TrackPointServerModel {
    @SerializedName("AlertType")
    var alertType: String? = null

    @SerializedName("AlertValue")
    var alertValue: Double = 0.0

    @SerializedName("Cornering")
    var cornering: Boolean = false

    @SerializedName("Course")
    var course: Double = 0.0

    @SerializedName("Height")
    var height: Double = 0.0

    @SerializedName("SpeedType")
    var speedType: String? = null

    @SerializedName("Lateral")
    var lateral: Double = 0.0

    @SerializedName("Latitude")
    var latitude: Double = 0.0

    @SerializedName("Longitude")
    var longitude: Double = 0.0

    @SerializedName("MidSpeed")
    var midSpeed: Double = 0.0

    @SerializedName("Number")
    var number: Int = 0

    @SerializedName("PhoneUsage")
    var phoneUsage: Boolean = false

    @SerializedName("PointDate")
    var pointDate: String? = null

    @SerializedName("Speed")
    var speed: Double = 0.0

    /**
     * Int, unlike speed: Gson rejects a fractional JSON number here with a parse error instead of
     * truncating it.
     */
    @SerializedName("SpeedLimit")
    var speedLimit: Int = 0

    @SerializedName("TotalMeters")
    var totalMeters: Double = 0.0

    @SerializedName("Yaw")
    var yaw: Double = 0.0
}
