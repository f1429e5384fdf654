/*
 * Maps a JSON object's uuid, name and permission keys into three strings, visible only within this
 * module.
 */
package com.pelnorix.v2.sdk.server.model.response.elm

import com.google.gson.annotations.SerializedName

internal data class DevicesUserResponse(
    @SerializedName("uuid")
    val uuid: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("permission")
    val permission: String
)
