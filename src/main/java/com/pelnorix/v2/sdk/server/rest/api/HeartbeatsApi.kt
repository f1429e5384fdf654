package com.pelnorix.v2.sdk.server.rest.api

import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.server.model.response.HeartbeatResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface HeartbeatsApi {

    /**
     * The answer has no envelope: it carries the tracking, logging and real-time switches.
     */
    @POST("heartbeat")
    fun callHeartbeat(
        @Header("DeviceToken") token: String,
        @Body heartbeat: HeartbeatRequest
    ) : Call<HeartbeatResponse>
}
