/*
 * Holds a driving rating plus braking and acceleration counts per 100 km and per period.
 */
package com.pelnorix.v2.sdk.server.model.sdk

data class DrivingDetails(
    val drivingRating: Int,
    val heavyBrakingFrequencyFor100Km: Int,
    val activeAccelerationFrequencyFor100Km: Int,
    val heavyBrakingCountForPeriod: Int,
    val activeAccelerationCountForPeriod: Int,
    val heavyBrakingDiagrams: Array<DiagramEntity>?,
    val activeAccelerationDiagram: Array<DiagramEntity>?
)
