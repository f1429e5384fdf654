// Stand-in for com.google.android.gms.location.ActivityRecognitionClient of Google's location
// library (version 17). On a device, Google's services send the results to the registered
// PendingIntent as broadcasts carrying an ActivityRecognitionResult; here whoever plays the device
// (a test) sends those broadcasts to that PendingIntent, so this client keeps nothing and its tasks
// are complete at once.
package com.google.android.gms.location

import android.app.PendingIntent
import com.google.android.gms.tasks.Task

class ActivityRecognitionClient {

    fun requestActivityUpdates(detectionIntervalMillis: Long, callbackIntent: PendingIntent): Task<Void> = Task()

    fun removeActivityUpdates(callbackIntent: PendingIntent): Task<Void> = Task()
}
