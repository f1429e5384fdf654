/*
 * Holds five statistics, from max down to min, that Gson maps by the listed JSON keys; each value
 * defaults to 0.0 when its key is absent.
 */
package com.pelnorix.android.tracking.data.sensors.models

import com.google.gson.annotations.SerializedName

data class RangeValue(
        @SerializedName("max") var max : Double = 0.0,
        @SerializedName("quantile_95") var quantile_95 : Double = 0.0,
        @SerializedName("median") var median : Double = 0.0,
        @SerializedName("quantile_05") var quantile_05 : Double = 0.0,
        @SerializedName("min") var min : Double = 0.0
)
