/*
 * Gson model mapping the "ShortTrackList" array to tracks; same JSON shape as
 * GetTracksShortDataResponse.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackShortServerModel

class GetTracksShortDataOffsetResponse : BaseResult() {

    @SerializedName("ShortTrackList")
    var tracks: Array<TrackShortServerModel>? = null
}
