/*
 * Gson model of mileage statistics: total and average trip distance in kilometres, a trip count,
 * and an optional diagram that stays null when absent.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.DiagramEntry

data class MileageDetailResponse(
    @SerializedName("TotalMileageKm")
    var totalMileageKm: Double = 0.0,
    @SerializedName("TripsCount")
    var tripsCount: Int = 0,
    @SerializedName("AverageTripMileageKm")
    var averageTripMileageKm: Double = 0.0,
    @SerializedName("MileageDiagram")
    var mileageDiagram: Array<DiagramEntry>? = null
) : BaseResult()
