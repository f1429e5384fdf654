/*
 * Waits for the device to leave a parking location by running an activity detector and a geofence
 * detector at the same time, and reports the first detection once. Both detector callbacks check
 * isRegistered, and onStartMoving cancels both detectors before calling the caller's block, so a
 * later trigger from the other detector is ignored.
 */
package com.pelnorix.v2.sdk.services.main.moving.checkmoving

import android.content.Context
import android.location.Location
import android.os.Looper
import com.pelnorix.v2.sdk.services.main.moving.checkmoving.detectors.ActivityDetector
import com.pelnorix.v2.sdk.services.main.moving.checkmoving.detectors.GeofenceDetector
import com.pelnorix.v2.sdk.utils.LoggingUtils

class MovingReceiver(val context: Context) {

  private val tag = MovingReceiver::class.java.simpleName

  private lateinit var geofenceDetector: GeofenceDetector
  private lateinit var activityDetector: ActivityDetector

  private lateinit var succeedBlock: () -> Unit

  var isRegistered = false
    private set

  fun requestReceiver(looper: Looper, parkingRadius: Int, stillThreshold: Int, parkingLocation: Location, resultBlock: () -> Unit) {
    if (!isRegistered) {
      LoggingUtils.write(context, tag, "requestReceiver")
      this.succeedBlock = resultBlock

      // New detectors are built on each registration with the same location and radius; the
      // geofence takes the radius as a float.
      activityDetector = ActivityDetector(context, looper)
      activityDetector.requestStartMoving(parkingLocation, parkingRadius, stillThreshold) { if (isRegistered) onStartMoving() }
      geofenceDetector = GeofenceDetector(context, looper)
      geofenceDetector.registerRequest(parkingLocation, parkingRadius.toFloat(), "sdkGeofence") { if (isRegistered) onStartMoving() }
      isRegistered = true
    } else LoggingUtils.write(context, tag, "requestReceiver ignored, isRegistered=$isRegistered")
  }

  fun cancelRequest() {
    if (isRegistered) {
      LoggingUtils.write(context, tag, "cancelRequest")
      activityDetector.cancelRequest()
      geofenceDetector.cancelRequest()
      isRegistered = false
    } else LoggingUtils.write(context, tag, "cancelRequest ignored, isRegistered=$isRegistered")
  }

  private fun onStartMoving() {
    LoggingUtils.write(context, tag, "On start moving")
    // Cancelling first stops the other detector from triggering again and lets the block call
    // requestReceiver anew.
    cancelRequest()
    succeedBlock()
  }


}
