/*
 * SDK-facing phone-use statistics: a count, uses per 100 km, and an optional diagram.
 */
package com.pelnorix.v2.sdk.server.model.sdk

data class PhoneDetails(
    val phoneUsageCount: Int,
    val phoneUsageFor100Km: Double,
    val phoneUsageDiagram: Array<DiagramEntity>?
)
