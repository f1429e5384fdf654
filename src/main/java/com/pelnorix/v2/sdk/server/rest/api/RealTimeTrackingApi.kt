/*
 * Retrofit endpoint that posts one live location with the device token header; it returns the raw
 * ResponseBody unparsed, so the caller reads or closes it.
 */
package com.pelnorix.v2.sdk.server.rest.api

import com.pelnorix.v2.sdk.server.model.request.RealTimeLocationRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface RealTimeTrackingApi {

    @POST("realtime/location")
    fun sendLocation(
        @Header("DeviceToken") token: String,
        @Body location: RealTimeLocationRequest
    ) : Call<ResponseBody>
}
