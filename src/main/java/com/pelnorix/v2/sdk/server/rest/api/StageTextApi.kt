/*
 * Calls two track reads and returns each response as a raw OkHttp ResponseBody, so callers get
 * unparsed text and must read and close the body themselves.
 */
package com.pelnorix.v2.sdk.server.rest.api

import androidx.annotation.Keep
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

@Keep
internal interface StageTextApi {

    @GET("track/get_track/v1")
    fun getTrackById(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Query("TrackToken") tripId: String,
    ) : Call<ResponseBody>

    /**
     * Paging here uses Offset and Size, and null dates are left out of the query.
     */
    @GET("track/get_tracks_offset/v1")
    fun getTracksOffset(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Query("StartDate") startDate: String? = null,
        @Query("EndDate") endDate: String? = null,
        @Query("Offset") offset: Int,
        @Query("Size") size: Int,
    ) : Call<ResponseBody>

}
