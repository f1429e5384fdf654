// Stand-in for com.google.android.gms.location.DetectedActivity of Google's location library
// (version 17): one activity type with its confidence (0-100).
package com.google.android.gms.location

import java.io.Serializable

class DetectedActivity(val type: Int, val confidence: Int) : Serializable {

    companion object {
        const val IN_VEHICLE = 0
        const val STILL = 3
    }
}
