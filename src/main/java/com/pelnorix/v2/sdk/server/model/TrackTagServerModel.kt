/*
 * Gson-mapped tag record; every field is nullable with a null default, so absent keys read as
 * null.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class TrackTagServerModel(
    @SerializedName("Tag")
    val tag: String? = null,
    @SerializedName("Type")
    val type: String? = null,
    @SerializedName("Source")
    val source: String? = null
)
