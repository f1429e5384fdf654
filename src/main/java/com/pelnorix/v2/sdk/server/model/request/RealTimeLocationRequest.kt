/*
 * Holds one GPS fix; only AccuracyVertical may be omitted, as it alone defaults to null.
 */
package com.pelnorix.v2.sdk.server.model.request

data class RealTimeLocationRequest(
    val Latitude: Double,
    val Longitude: Double,
    val AccuracyHorizontal: Float,
    val AccuracyVertical: Float? = null,
    val GpsTime: String
)
