/*
 * Gson maps the Latitude and Longitude JSON keys onto this end coordinate, and both default to
 * 0.0.
 */
package com.pelnorix.android.tracking.data.sensors.models

import com.google.gson.annotations.SerializedName

data class PointEnd(
    @SerializedName("Latitude")
    var latitude: Double = 0.0,
    @SerializedName("Longitude")
    var longitude: Double = 0.0
    ){
    /**
     * Replaces the data-class text with output such as PointEnd{latitude=1.5, longitude=2.0}.
     */
    override fun toString(): String {
        return "PointEnd{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}'
    }
}
