/*
 * Gson model wrapping one "Track" object; its toString prints only track, not BaseResult's code or
 * message.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackDetails

class GetTrackDetailsResponse : BaseResult() {

	@SerializedName("Track")
	var track: TrackDetails? = null

	override fun toString(): String {
		return "GetTrackDetailsResponse(track=$track)"
	}
}
