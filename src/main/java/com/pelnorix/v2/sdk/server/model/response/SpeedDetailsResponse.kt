/*
 * Carries speed statistics from a server reply, read by Gson through the SerializedName keys and
 * extending BaseResult.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.DiagramEntry

/**
 * All parameters have defaults, so Kotlin emits a no-argument constructor for Gson; absent keys
 * leave numbers zero and both diagram arrays null.
 */
data class SpeedDetailsResponse(
    @SerializedName("SpeedRating")
    var speedRating: Int = 0,
    @SerializedName("DrivingOverSpeedLimitFor100Km")
    var drivingOverSpeedLimitFor100Km: Float = 0f,
    @SerializedName("DrivingOverSpeedLimitMore20KmFor100Km")
    var drivingOverSpeedLimitMore20KmFor100Km: Float = 0f,
    @SerializedName("MaximumSpeed")
    var maximumSpeed: Int = 0,
    @SerializedName("AverageSpeed")
    var averageSpeed: Int = 0,
    @SerializedName("DrivingOverSpeedLimitDiagram")
    var drivingOverSpeedLimitDiagram: Array<DiagramEntry>? = null,
    @SerializedName("DrivingOverSpeedLimitMore20KmDiagram")
    var drivingOverSpeedLimitMore20KmDiagram: Array<DiagramEntry>? = null
) : BaseResult()
