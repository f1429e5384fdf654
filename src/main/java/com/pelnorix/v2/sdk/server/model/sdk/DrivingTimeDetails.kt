package com.pelnorix.v2.sdk.server.model.sdk

/**
 * The daily average is in minutes, the other durations in hours.
 */
data class DrivingTimeDetails(
    val dailyAverageDrivingTimeMin: Double,
    val nightHours: Double,
    val rushHours: Double,
    val totalDriveTimeHours: Double,
    val ratingTimeOfDay: Double,
    val nightHoursDiagram: Array<DiagramEntity>?,
    val rushHoursDiagram: Array<DiagramEntity>?,
    val dayHoursDiagram: Array<DiagramEntity>?
)
