package com.pelnorix.v2.sdk.server.model.response.elm

import com.google.gson.annotations.SerializedName

/**
 * The adapters linked to one vehicle; a device's uuid is the adapter's Bluetooth address.
 */
internal class VehicleDevicesResponse(
    @SerializedName("Devices")
    val devices: Array<DevicesUserResponse>? = null
)
