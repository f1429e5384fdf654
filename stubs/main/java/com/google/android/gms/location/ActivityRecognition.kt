// Stand-in for com.google.android.gms.location.ActivityRecognition of Google Play services location
// (play-services-location 17), which talks only to Google Play services on a device.
package com.google.android.gms.location

import android.content.Context

object ActivityRecognition {

    @JvmStatic
    fun getClient(context: Context): ActivityRecognitionClient = ActivityRecognitionClient(context)
}
