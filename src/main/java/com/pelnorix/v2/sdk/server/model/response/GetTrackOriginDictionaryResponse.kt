/*
 * Gson model of the track origin list; trackOrigins stays null when the key is absent.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackOrigin

class GetTrackOriginDictionaryResponse : BaseResult() {

    @SerializedName("TrackOrigins")
    var trackOrigins: Array<TrackOrigin>? = null
}
