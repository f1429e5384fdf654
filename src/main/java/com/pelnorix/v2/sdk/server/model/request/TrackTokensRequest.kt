/*
 * Wraps a list of track tokens under the JSON key TrackTokens.
 */
package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName

class TrackTokensRequest(@SerializedName("TrackTokens")
                         var trackTokens: List<String>)
