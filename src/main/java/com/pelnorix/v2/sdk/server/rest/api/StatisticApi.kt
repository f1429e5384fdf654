/*
 * Declares the Retrofit endpoints for driving statistics: a dashboard summary plus speed, driving,
 * mileage, driving-time and phone-usage details. Each call sends the DeviceToken header and
 * decodes into an ApiResponse wrapper. The detail calls also require an interval query value.
 */
package com.pelnorix.v2.sdk.server.rest.api

import androidx.annotation.Keep
import com.pelnorix.v2.sdk.server.model.response.ApiResponse
import com.pelnorix.v2.sdk.server.model.response.DashboardInfoResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingTimeDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.MileageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.PhoneUsageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.SpeedDetailsResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 *
 * The interface describes the RESTful API endpoints used to get statistic data
 */

@Keep
internal interface StatisticApi {

    /**
     * The tag filter is optional. When it is null, Retrofit leaves the tag parameter out entirely
     * and the URL is just api/v1/Dashboard.
     */
    @GET("api/v1/Dashboard")
    fun getDashboardInfoDetails(
        @Header("DeviceToken") token: String,
        @Query("tag") trackTag:String? = null
    ) : Call<ApiResponse<DashboardInfoResponse>>

    /**
     * The interval string is passed through unchanged and is not checked here; interval week and
     * tag work give api/v1/Speed?interval=week&tag=work.
     */
    @GET("api/v1/Speed")
    fun getSpeedDetails(
        @Header("DeviceToken") token: String,
        @Query("interval") timePeriod:String,
        @Query("tag") trackTag:String? = null
    ) : Call<ApiResponse<SpeedDetailsResponse>>

    @GET("api/v1/Driving")
    fun getDrivingDetails(
        @Header("DeviceToken") token: String,
        @Query("interval") timePeriod:String,
        @Query("tag") trackTag:String? = null
    ) : Call<ApiResponse<DrivingDetailsResponse>>

    @GET("api/v1/Mileage")
    fun getMileageDetails(
        @Header("DeviceToken") token: String,
        @Query("interval") timePeriod:String,
        @Query("tag") trackTag:String? = null
    ) : Call<ApiResponse<MileageDetailResponse>>

    @GET("api/v1/DrivingTime")
    fun getDrivingTimeDetails(
        @Header("DeviceToken") token: String,
        @Query("interval") timePeriod:String,
        @Query("tag") trackTag:String? = null
    ) : Call<ApiResponse<DrivingTimeDetailsResponse>>

    /**
     * This has the same shape as the other detail calls, with only the path and response type
     * differing.
     */
    @GET("api/v1/Phone")
    fun getPhoneUsageDetails(
        @Header("DeviceToken") token: String,
        @Query("interval") timePeriod:String,
        @Query("tag") trackTag:String? = null
    ) : Call<ApiResponse<PhoneUsageDetailResponse>>

}
