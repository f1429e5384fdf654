package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

/**
 * One point of an uploaded track, built from one stored sample. Speed and MidSpeed are km/h;
 * PointDate is the sample time in server format.
 */
class TrackPoint(
    @SerializedName("Number") val number: Long,
    @SerializedName("PointDate") val pointDate: String,
    @SerializedName("Latitude") val latitude: Double,
    @SerializedName("Longitude") val longitude: Double,
    @SerializedName("Accuracy") val accuracy: Float,
    @SerializedName("Height") val height: Int,
    @SerializedName("Speed") val speed: Double,
    @SerializedName("MidSpeed") val midSpeed: Double,
    @SerializedName("Course") val course: Double,
    @SerializedName("Acceleration") val acceleration: Double,
    @SerializedName("Deceleration") val deceleration: Double,
    @SerializedName("Lateral") val lateral: Double,
    @SerializedName("Yaw") val yaw: Double,
    @SerializedName("TotalMeters") val totalMeters: Double,
    @SerializedName("EstablishedIndexA") val establishedIndexA: Boolean,
    @SerializedName("EstablishedIndexB") val establishedIndexB: Boolean,
    @SerializedName("ScreenOn") val screenOn: Boolean,
    @SerializedName("ScreenBlocked") val screenBlocked: Boolean,
    @SerializedName("AccelerationX") val accelerationX: Double,
    @SerializedName("AccelerationY") val accelerationY: Double,
    @SerializedName("AccelerationZ") val accelerationZ: Double,
    @SerializedName("GyroscopeX") val gyroscopeX: Double,
    @SerializedName("GyroscopeY") val gyroscopeY: Double,
    @SerializedName("GyroscopeZ") val gyroscopeZ: Double,
    @SerializedName("AccelerationXOriginal") val accelerationXOriginal: Double,
    @SerializedName("AccelerationYOriginal") val accelerationYOriginal: Double,
    @SerializedName("AccelerationZOriginal") val accelerationZOriginal: Double,
    @SerializedName("GyroscopeXOriginal") val gyroscopeXOriginal: Double,
    @SerializedName("GyroscopeYOriginal") val gyroscopeYOriginal: Double,
    @SerializedName("GyroscopeZOriginal") val gyroscopeZOriginal: Double,
    @SerializedName("VehicleIndicators") val vehicleIndicators: String?
)
