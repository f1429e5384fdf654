package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.Track

/**
 * The body written as track.json into the uploaded zip.
 */
class SendTrackRequest(
    @SerializedName("Track") val track: Track
)
