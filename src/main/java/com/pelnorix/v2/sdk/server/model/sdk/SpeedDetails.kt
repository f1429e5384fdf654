/*
 * Mutable speed statistics whose every property defaults to zero or null, so an empty instance can
 * be filled later.
 */
package com.pelnorix.v2.sdk.server.model.sdk

/**
 * Generated equals compares the diagram arrays by reference, not by their contents.
 */
data class SpeedDetails(var speedRating: Int = 0,
                        var drivingOverSpeedLimitFor100Km: Float = 0f,
                        var drivingOverSpeedLimitMore20KmFor100Km: Float = 0f,
                        var maximumSpeed: Int = 0,
                        var averageSpeed: Int = 0,
                        var drivingOverSpeedLimitDiagram: Array<DiagramEntity>? = null,
                        var drivingOverSpeedLimitMore20KmDiagram: Array<DiagramEntity>? = null)
