/*
 * Gson model of a track list; tracks stays null when the server omits it.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackDetails

class GetTracksResponse : BaseResult() {

    @SerializedName("Tracks")
    var tracks: Array<TrackDetails>? = null
}
