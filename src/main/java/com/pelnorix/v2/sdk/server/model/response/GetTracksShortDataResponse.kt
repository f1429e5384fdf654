/*
 * Gson model mapping "ShortTrackList" to tracks; tracks stays null if the key is missing.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackShortServerModel

class GetTracksShortDataResponse : BaseResult() {

    @SerializedName("ShortTrackList")
    var tracks: Array<TrackShortServerModel>? = null
}
