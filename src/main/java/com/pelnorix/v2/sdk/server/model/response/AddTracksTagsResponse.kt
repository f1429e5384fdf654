/*
 * Gson model whose "AddedTags" array maps to trackTags, alongside BaseResult's code and message.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel

class AddTracksTagsResponse: BaseResult() {

    @SerializedName("AddedTags")
    var trackTags: Array<TrackTagServerModel>? = null
}
