// Stand-in for com.google.android.gms.location.ActivityRecognitionResult of Google's location
// library (version 17): the detected activities a result broadcast carries under
// EXTRA_ACTIVITY_RESULT.
package com.google.android.gms.location

import android.content.Intent
import java.io.Serializable

class ActivityRecognitionResult(private val probableActivities: List<DetectedActivity>) : Serializable {

    /** The confidence (0-100) of the given activity type, 0 when the result does not list it. */
    fun getActivityConfidence(activityType: Int): Int =
        probableActivities.firstOrNull { it.type == activityType }?.confidence ?: 0

    companion object {
        const val EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT"

        @JvmStatic
        fun extractResult(intent: Intent?): ActivityRecognitionResult? =
            intent?.getSerializableExtra(EXTRA_ACTIVITY_RESULT) as? ActivityRecognitionResult
    }
}
