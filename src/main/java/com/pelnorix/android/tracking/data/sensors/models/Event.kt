/*
 * Holds one event record that Gson reads from or writes to JSON, with each PascalCase key mapped
 * to a camelCase property through SerializedName. The keys Accuracy and Speed map to rangeAccuracy
 * and rangeSpeed, not to same-named fields. Every parameter has a default, so Kotlin also
 * generates a no-argument constructor, and keys missing from the JSON keep their defaults.
 */
package com.pelnorix.android.tracking.data.sensors.models

import com.google.gson.annotations.SerializedName

/**
 * Numeric fields default to 0.0, so a missing key reads the same as a real zero. The nested
 * PointStart, PointEnd and RangeValue objects default to null instead.
 */
data class Event(
    @SerializedName("Type")
    var type: String? = null,
    @SerializedName("TimeStart")
    var timeStart: Double = 0.0,
    @SerializedName("Duration")
    var duration: Double = 0.0,
    @SerializedName("PureDuration")
    var pureDuration: Double = 0.0,

    @SerializedName("SpeedStart")
    var speedStart: Double = 0.0,
    @SerializedName("SpeedStop")
    var speedStop: Double = 0.0,
    @SerializedName("SpeedMedian")
    var speedMedian: Double = 0.0,
    @SerializedName("PrevEventSpeed")
    var prevEventSpeed: Double = 0.0,

    @SerializedName("AccelerationDirect")
    var accelerationDirect: Double = 0.0,
    @SerializedName("AccelerationLateral")
    var accelerationLateral: Double = 0.0,
    @SerializedName("AccelerationVertical")
    var accelerationVertical: Double  = 0.0,
    @SerializedName("AccelerationDirectEnd")
    var accelerationDirectEnd: Double = 0.0,
    @SerializedName("AccelerationLateralEnd")
    var accelerationLateralEnd: Double = 0.0,
    @SerializedName("AccelerationVerticalEnd")
    var accelerationVerticalEnd: Double = 0.0,

    @SerializedName("PointStart")
    var pointStart: PointStart? = null,
    @SerializedName("PointEnd")
    var pointEnd: PointEnd? = null,

    @SerializedName("RangeDirect")
    var rangeDirect: RangeValue? = null,
    @SerializedName("RangeLateral")
    var rangeLateral: RangeValue? = null,
    @SerializedName("RangeVertical")
    var rangeVertical: RangeValue? = null,
    @SerializedName("Accuracy")
    var rangeAccuracy: RangeValue? = null,
    @SerializedName("Speed")
    var rangeSpeed: RangeValue? = null,
)
