/*
 * Gson-mapped pair of a track token and its DateUpdated string, both mutable.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class TrackShortServerModel(
    @SerializedName("TrackToken")
    var trackToken: String,
    @SerializedName("DateUpdated")
    var dateUpdated: String
)
