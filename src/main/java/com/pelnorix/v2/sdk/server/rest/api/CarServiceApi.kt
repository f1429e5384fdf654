/*
 * Declares the Retrofit endpoints for vehicles and ELM devices: listing vehicles and a vehicle's
 * devices, registering and linking an ELM device, and fetching masks and request-frequency
 * settings. Each method only builds a Call, and nothing is sent until the caller executes or
 * enqueues it. Every request carries the DeviceToken header.
 */
package com.pelnorix.v2.sdk.server.rest.api

import com.pelnorix.v2.sdk.server.model.request.LinkElmDeviceRequest
import com.pelnorix.v2.sdk.server.model.request.RegisterElmDeviceRequest
import com.pelnorix.v2.sdk.server.model.response.CommonApiResponse
import com.pelnorix.v2.sdk.server.model.response.CommonResponse
import com.pelnorix.v2.sdk.server.model.response.elm.ElmMasksResponse
import com.pelnorix.v2.sdk.server.model.response.elm.FreqSettingsResponse
import com.pelnorix.v2.sdk.server.model.response.elm.VehicleDevicesResponse
import com.pelnorix.v2.sdk.server.model.response.elm.VehicleResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal interface CarServiceApi {

    @GET("$PATH_VERSION/$PATH_VEHICLES")
    fun getVehicles(
        @Header("DeviceToken") deviceToken: String
    ) : Call<CommonApiResponse<VehicleResponse>>

    /**
     * The vehicleToken value fills the {vehicle_token} segment, and the two names must match or
     * Retrofit rejects the method when it first parses it; a token abc gives
     * v1/Vehicles/abc/devices.
     */
    @GET("$PATH_VERSION/$PATH_VEHICLES/{vehicle_token}/$PATH_DEVICES")
    fun getVehicleDevices(
        @Header("DeviceToken") deviceToken: String,
        @Path("vehicle_token") vehicleToken: String
    ) : Call<CommonApiResponse<VehicleDevicesResponse>>

    /**
     * The server's answer is decoded as an Int wrapped in CommonApiResponse.
     */
    @POST("$PATH_VERSION/Elm")
    fun registerElmDevice(
        @Header("DeviceToken") deviceId: String,
        @Body body: RegisterElmDeviceRequest
    ) : Call<CommonApiResponse<Int>>

    /**
     * Decoded as a plain CommonResponse, so no typed payload is requested here.
     */
    @POST("$PATH_VERSION/Elm/LinkCar")
    fun linkElmDevice(
        @Header("DeviceToken") deviceId: String,
        @Body body: LinkElmDeviceRequest
    ) : Call<CommonResponse>

    @GET("$PATH_VERSION/Masks")
    fun requestElmMasks(
        @Header("DeviceToken") deviceToken: String
    ) : Call<CommonApiResponse<ElmMasksResponse>>

    @GET("$PATH_VERSION/Elm/RequestSettings")
    fun getElmRequestsFrequencySettings(
        @Header("DeviceToken") deviceToken: String
    ) : Call<CommonApiResponse<FreqSettingsResponse>>

    /**
     * These are compile-time constants, so they can be spliced into the annotation strings. With
     * no leading slash, paths such as v1/Vehicles resolve relative to the Retrofit base URL.
     */
    companion object {
        private const val PATH_VERSION = "v1"
        private const val PATH_VEHICLES = "Vehicles"
        private const val PATH_DEVICES = "devices"
    }

}
