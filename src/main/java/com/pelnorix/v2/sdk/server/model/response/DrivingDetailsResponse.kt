/*
 * Gson model of braking and acceleration statistics: rating, frequencies per 100 km and counts for
 * the period as Int, plus two optional diagrams that stay null when the server omits them. It
 * extends BaseResult, and every parameter has a default, so absent numeric keys stay 0.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.DiagramEntry

data class DrivingDetailsResponse(
    @SerializedName("DrivingRating")
    var drivingRating: Int = 0,
    @SerializedName("HeavyBrakingFrequencyFor100Km")
    var heavyBrakingFrequencyFor100Km: Int = 0,
    @SerializedName("ActiveAccelerationFrequencyFor100Km")
    var activeAccelerationFrequencyFor100Km: Int = 0,
    @SerializedName("HeavyBrakingCountForPeriod")
    var heavyBrakingCountForPeriod: Int = 0,
    @SerializedName("ActiveAccelerationCountForPeriod")
    var activeAccelerationCountForPeriod: Int = 0,
    @SerializedName("HeavyBrakingDiagram")
    var heavyBrakingDiagram: Array<DiagramEntry>? = null,
    @SerializedName("ActiveAccelerationDiagram")
    var activeAccelerationDiagram: Array<DiagramEntry>? = null
) : BaseResult()
