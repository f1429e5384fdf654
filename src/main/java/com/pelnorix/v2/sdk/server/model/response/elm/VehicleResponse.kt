package com.pelnorix.v2.sdk.server.model.response.elm

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.sdk.RegisteredVehicle

/**
 * The vehicles of the device's account; each token is what getVehicleDevices takes.
 */
class VehicleResponse(
    @SerializedName("Vehicles")
    val vehicles: Array<RegisteredVehicle>? = null
)
