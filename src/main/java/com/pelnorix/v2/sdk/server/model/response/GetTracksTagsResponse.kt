/*
 * Gson model mapping the "Tags" array to trackTags, unlike AddTracksTagsResponse's "AddedTags"
 * key.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel

class GetTracksTagsResponse : BaseResult() {

    @SerializedName("Tags")
    var trackTags: Array<TrackTagServerModel>?  = null
}
