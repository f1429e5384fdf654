/*
 * Retrofit endpoint for uploading a finished track: a POST to track with the device token as a
 * header, answered in the ApiResponse envelope with a BaseResult; the caller executes the returned
 * Call.
 */
package com.pelnorix.v2.sdk.server.rest.api

import com.pelnorix.v2.sdk.server.model.response.ApiResponse
import com.pelnorix.v2.sdk.server.model.response.BaseResult
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface IncomingApi {

    /**
     * The body is the zip holding track.json, sent as application/octet-stream.
     */
    @POST("track")
    fun uploadCompressedTrack(
        @Header("DeviceToken") token: String,
        @Body body: RequestBody
    ) : Call<ApiResponse<BaseResult>>
}
