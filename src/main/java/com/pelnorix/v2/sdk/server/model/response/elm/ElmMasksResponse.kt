/*
 * Reads the JSON Masks array into a string list, visible only within this module.
 */
package com.pelnorix.v2.sdk.server.model.response.elm

import com.google.gson.annotations.SerializedName

internal data class ElmMasksResponse(
    @SerializedName("Masks")
    val masks: List<String>
)
