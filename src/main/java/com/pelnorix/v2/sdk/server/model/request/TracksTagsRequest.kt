package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel

/**
 * Sends the trackTags array under the JSON key Tags, not under the property name.
 */
class TracksTagsRequest(@SerializedName("Tags")
                        var trackTags: Array<TrackTagServerModel>)
