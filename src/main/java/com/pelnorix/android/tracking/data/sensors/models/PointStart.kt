/*
 * Holds a latitude and longitude that Gson reads from the JSON keys "Latitude" and "Longitude"; a
 * missing key leaves its value at 0.0.
 */
package com.pelnorix.android.tracking.data.sensors.models

import com.google.gson.annotations.SerializedName

data class PointStart(
        @SerializedName("Latitude") var latitude : Double = 0.0,
        @SerializedName("Longitude") var longitude : Double = 0.0
) {
    override fun toString(): String {
        return "PointStart{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}'
    }
}
