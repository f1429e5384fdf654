/*
 * Gson model of the dashboard summary: a rating, a discount and per-category levels as Int, on top
 * of BaseResult. Every parameter has a default, so Kotlin adds a no-arg constructor and absent
 * keys stay 0.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

data class DashboardInfoResponse(
    @SerializedName("Rating") var rating: Int = 0,
    @SerializedName("Discount") var discount: Int = 0,
    @SerializedName("DrivingLevel") var drivingLevel: Int = 0,
    @SerializedName("SpeedLevel") var speedLevel: Int = 0,
    @SerializedName("MileageLevel") var mileageLevel: Int = 0,
    @SerializedName("PhoneLevel") var phoneLevel: Int = 0,
    @SerializedName("TimeOfDayScore") var timeOfDayScore: Int = 0
) : BaseResult()
