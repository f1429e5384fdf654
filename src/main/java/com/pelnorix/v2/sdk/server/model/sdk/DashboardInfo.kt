/*
 * Carries seven non-null integers: a rating, a discount, four levels and one score.
 */
package com.pelnorix.v2.sdk.server.model.sdk

data class DashboardInfo(
    val rating: Int,
    val discount: Int,
    val drivingLevel: Int,
    val speedLevel: Int,
    val mileageLevel: Int,
    val phoneLevel: Int,
    val timeOfDayScore: Int,
)
