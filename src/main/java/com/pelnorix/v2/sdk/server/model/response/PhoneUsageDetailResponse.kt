/*
 * Gson model of phone use while driving: a usage count, usage per 100 km as Double, and an
 * optional diagram, null when omitted.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.DiagramEntry

data class PhoneUsageDetailResponse(
    @SerializedName("PhoneUsageCount")
    var phoneUsageCount: Int = 0,
    @SerializedName("PhoneUsageFor100Km")
    var phoneUsageFor100Km: Double = 0.0,
    @SerializedName("PhoneUsageDiagram")
    var phoneUsageDiagram: Array<DiagramEntry>? = null
) : BaseResult()
