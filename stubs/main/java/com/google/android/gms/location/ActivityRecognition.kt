// Stand-in for com.google.android.gms.location.ActivityRecognition of Google's location library
// (version 17), which talks only to Google's services on a device.
package com.google.android.gms.location

import android.content.Context

object ActivityRecognition {

    @JvmStatic
    fun getClient(context: Context): ActivityRecognitionClient = ActivityRecognitionClient()
}
