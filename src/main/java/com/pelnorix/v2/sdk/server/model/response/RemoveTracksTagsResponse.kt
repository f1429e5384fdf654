/*
 * Gson model of the tags removed from tracks; the JSON key RemovedTags fills trackTags through the
 * annotation.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel

class RemoveTracksTagsResponse: BaseResult() {

    @SerializedName("RemovedTags")
    var trackTags: Array<TrackTagServerModel>? = null
}
