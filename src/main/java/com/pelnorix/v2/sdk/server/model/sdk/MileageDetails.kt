/*
 * SDK-facing mileage statistics; distances in kilometres, and the diagram may be null.
 */
package com.pelnorix.v2.sdk.server.model.sdk

data class MileageDetails(
    val totalMileageKm: Double,
    val tripsCount: Int,
    val averageTripMileageKm: Double,
    val mileageDiagram: Array<DiagramEntity>?
)
