/*
 * Declares the Retrofit endpoints for tracks and their tags, covering track lists, paged lists,
 * details, the origin dictionary, changes to a track's origin and tag edits. Responses are decoded
 * into ApiResponse wrappers. Every call sends the DeviceToken header, and the track reads also
 * send a Lang header. A returned Call does nothing until it is executed or enqueued.
 */
package com.pelnorix.v2.sdk.server.rest.api

import androidx.annotation.Keep
import com.pelnorix.v2.sdk.server.model.request.TrackTokensRequest
import com.pelnorix.v2.sdk.server.model.request.TracksTagsRequest
import com.pelnorix.v2.sdk.server.model.request.UpdateTrackOriginRequest
import com.pelnorix.v2.sdk.server.model.response.AddTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.ApiResponse
import com.pelnorix.v2.sdk.server.model.response.BaseResult
import com.pelnorix.v2.sdk.server.model.response.GetTrackDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackOriginDictionaryResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataOffsetResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.RemoveTracksTagsResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

@Keep
internal interface StageApi {

    @GET("track/get_track_origin_dict/v1")
    fun getTrackOriginDict(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
    ) : Call<ApiResponse<GetTrackOriginDictionaryResponse>>

    /**
     * The track tokens go in the request body, so this read is a POST.
     */
    @POST("track/get_tracks_with_address_by_ids/v1")
    fun getTracksByIds(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Body trackTokens: TrackTokensRequest,
    ) : Call<ApiResponse<GetTracksResponse>>

    @GET("track/get_short_list/v1")
    fun getTracksShortData(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
    ) : Call<ApiResponse<GetTracksShortDataResponse>>

    /**
     * The token is sent as a query parameter, for example track/get_track/v1?TrackToken=abc.
     */
    @GET("track/get_track/v1")
    fun getTrackById(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Query("TrackToken") tripId: String,
    ) : Call<ApiResponse<GetTrackDetailsResponse>>

    /**
     * Retrofit drops a null StartDate or EndDate from the query, so callers may leave either out,
     * while Page and Count are always sent; page 2 with size 20 gives ?Page=2&Count=20.
     */
    @GET("track/get_short_list_page/v1")
    fun getTracksShortDataOffset(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Query("StartDate") startDate: String? = null,
        @Query("EndDate") endDate: String? = null,
        @Query("Page") page: Int,
        @Query("Count") size: Int,
    ) : Call<ApiResponse<GetTracksShortDataOffsetResponse>>

    @POST("track/change_track_origin/v1")
    fun changeTrackOrigin(
        @Header("DeviceToken") deviceId: String,
        @Body request: UpdateTrackOriginRequest,
    ) : Call<ApiResponse<BaseResult>>

    /**
     * The trackToken fills the {trackToken} segment and the tags go in the body. The remove call
     * has the same shape, and in both the placeholder name must match exactly.
     */
    @POST("tags/add/v1/{trackToken}")
    fun addTrackTags(
        @Header("DeviceToken") deviceId: String,
        @Path("trackToken") trackToken: String,
        @Body tags : TracksTagsRequest,
    ) : Call<ApiResponse<AddTracksTagsResponse>>

    @GET("tags/get/v1/{trackToken}")
    fun getTrackTags(
        @Header("DeviceToken") deviceId: String,
        @Path("trackToken") trackToken: String,
    ) : Call<ApiResponse<GetTracksTagsResponse>>

    @POST("tags/remove/v1/{trackToken}")
    fun removeTrackTags(
        @Header("DeviceToken") deviceId: String,
        @Path("trackToken") trackToken: String,
        @Body tags : TracksTagsRequest,
    ) : Call<ApiResponse<RemoveTracksTagsResponse>>

}
