/*
 * Gson-mapped pair of a date string and an integer value, defaulting to null and 0.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class DiagramEntry(
    @SerializedName("Date") val date: String? = null,
    @SerializedName("Value") val value: Int = 0
)
