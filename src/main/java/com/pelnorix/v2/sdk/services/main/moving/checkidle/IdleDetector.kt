/*
 * Watches high-accuracy fused location updates on this handler's looper and calls a
 * caller-supplied block once, with a stop reason, when the device looks idle or stays too slow or
 * too fast for too long. Fixes arrive through locationCallback or onNewLocation, pass a clock-jump
 * check and an accuracy filter, and are posted as messages, so all state changes run in
 * handleMessage on one looper. Four delayed or posted messages act as timers: no progress past the
 * distance threshold, sustained low speed, sustained high speed and clock error. Whichever fires
 * first calls finish, which cancels everything before calling the block.
 */
package com.pelnorix.v2.sdk.services.main.moving.checkidle

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import java.util.concurrent.TimeUnit

class IdleDetector(val context: Context, looper: Looper) : Handler(looper) {
  private val tag = IdleDetector::class.java.simpleName

  companion object {
    val msgNewLocation = 201
    val msgNewSpeedLocation = 202
    val msgLocationTimeout = 203
    val msgToSlowTimeout = 204
    val msgToFastTimeout = 205
    val msgTickTimestampError = 206
    /**
     * Location.speed is in metres per second, so 2.5 is 9 km/h and 69.4444 is about 250 km/h;
     * being in the companion, these thresholds are shared by every instance.
     */
    var slowSpeed = 2.5f //if speed <= slowSpeed => go to slow func
    var fastSpeed = 69.4444f //if speed >= fastSpeed => go to fast func
  }

  private var idleDistanceMeters = 100.0f     //if distance between new location and
  //last check location < idleDistanceMeters => idle timeout isn't reset
  private var idleTimeoutMs = TimeUnit.MINUTES.toMillis(5)

  private var slowTimeoutMs = TimeUnit.MINUTES.toMillis(4)    //if speed <= slowSpeed  => go to finish
  private var fastTimeoutMs = TimeUnit.MINUTES.toMillis(2)    //if speed >= fastSpeed => go to finish

  private lateinit var fusedClient: FusedLocationProviderClient

  private lateinit var idleBlock: (reason: String) -> Unit

  private var lastCheckLocation: Location? = null

  var isRegistered = false
    private set
  private var isFastTimerRegistered = false
  private var isSlowTimerRegistered = false

  /**
   * Wall-clock seconds of the previous tick, compared against the current time in
   * checkSystemTimeChanges.
   */
  private var prevTimeInSecUTC = 0L

  override fun handleMessage(msg: Message?) {
    super.handleMessage(msg)
    msg?.let { onNewMessageWhat(it) }
  }

  @SuppressLint("MissingPermission")
  fun requestUpdate(idleTimeMs: Long,
                    idleDistanceMeters: Float,
                    slowTimeout: Long = slowTimeoutMs,
                    fastTimeout: Long = fastTimeoutMs,
                    idleBlock: (String) -> Unit
  ) {
    // Repeated calls while registered are ignored, so they cannot replace the block or add a
    // second location subscription.
    if (!isRegistered) {
      LoggingUtils.write(context, tag, "requestUpdate")
      this.idleBlock = idleBlock
      idleTimeoutMs = idleTimeMs
      slowTimeoutMs = slowTimeout
      fastTimeoutMs = fastTimeout
      this.idleDistanceMeters = idleDistanceMeters

      fusedClient = FusedLocationProviderClient(context)
      val request = LocationUtils.createFusedRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, 1, 1, 0f)
      fusedClient.requestLocationUpdates(request, locationCallback, looper)
      // The idle timer starts at once, so if no usable fix ever arrives the detector finishes with
      // GpsTimeout after idleTimeMs.
      sendEmptyMessageDelayed(msgLocationTimeout, idleTimeMs)
      prevTimeInSecUTC = System.currentTimeMillis() / 1000
      LoggingUtils.write(context, tag, "tickTimestamp requestUpdate prevTimeInSecUTC=$prevTimeInSecUTC")
      isRegistered = true
    } else LoggingUtils.write(context, tag, "requestUpdate ignored, isRegistered=$isRegistered")
  }

  fun cancelRequest() {
    if (isRegistered) {
      // Passing null drops every pending timer and queued fix; clearing isRegistered also makes
      // onNewMessageWhat ignore anything already being dispatched.
      removeCallbacksAndMessages(null)
      fusedClient.removeLocationUpdates(locationCallback)
      isRegistered = false
      isFastTimerRegistered = false
      isSlowTimerRegistered = false
    }
  }


  private fun onNewMessageWhat(msg: Message) {
    if (isRegistered) {
      when (msg.what) {
        msgNewLocation -> {
          val location = msg.obj as Location
          // Distance is measured from the last reference fix, not the previous one. With 100 m, a
          // fix 40 m away leaves the idle timer running, and a fix 120 m away becomes the new
          // reference and restarts the full idleTimeoutMs.
          if (lastCheckLocation == null ||
              LocationUtils.defineDistance(lastCheckLocation!!, location) >= idleDistanceMeters) {
            lastCheckLocation = location
            LoggingUtils.write(context, tag, "onNewMessageWhat=msgNewLocation ($location)")

            //message is ok, create new delay message
            removeMessages(msgLocationTimeout)
            sendEmptyMessageDelayed(msgLocationTimeout, idleTimeoutMs)
          }

          // A fix without speed reports 0.0, so it counts as slow below.
          if (!location.hasSpeed()) LoggingUtils.write(context, tag, "location don't have a speed")

          // The flag starts the slow timer once per slow stretch instead of restarting it on every
          // fix. For fixes at 1, 2 and then 3 m/s, the timer starts on the first, keeps running on
          // the second and is removed on the third.
          if (location.speed <= slowSpeed && !isSlowTimerRegistered) {
            isSlowTimerRegistered = true
            sendEmptyMessageDelayed(msgToSlowTimeout, slowTimeoutMs)
          } else if (location.speed > slowSpeed && isSlowTimerRegistered) {
            isSlowTimerRegistered = false
            removeMessages(msgToSlowTimeout)
          }

          //registrate fast speed timer
          if (location.speed >= fastSpeed && !isFastTimerRegistered) {
            isFastTimerRegistered = true
            sendEmptyMessageDelayed(msgToFastTimeout, fastTimeoutMs)
          } else if (location.speed < fastSpeed && isFastTimerRegistered) {
            isFastTimerRegistered = false
            removeMessages(msgToFastTimeout)
          }
        }

        msgLocationTimeout -> finish(SdkHandlerQueue.StopReasons.GpsTimeout.value)
        msgToFastTimeout -> finish(SdkHandlerQueue.StopReasons.HighSpeedTimeout.value)
        msgToSlowTimeout -> finish(SdkHandlerQueue.StopReasons.LowSpeedTimeout.value)
        msgTickTimestampError -> finish(SdkHandlerQueue.StopReasons.TickTimestampError.value)
      }
    }
  }

  /**
   * Cancelling before calling the block means the block can call requestUpdate again and be
   * accepted.
   */
  internal fun finish(reason: String) {
    LoggingUtils.write(context, tag, reason)
    cancelRequest()
    idleBlock(reason)
  }

  fun onNewLocation(location: Location) {
    if (isRegistered) {
      LoggingUtils.write(context, tag, "onNewLocation, location=$location")
      // Runs before the accuracy filter, so rejected fixes still advance prevTimeInSecUTC.
      checkSystemTimeChanges()
      location.let {
        // Fixes worse than 50 m are dropped without resetting any timer; fixes with no accuracy
        // value pass.
        if (it.hasAccuracy() && it.accuracy > 50) {
          LoggingUtils.write(context, tag, "Bad location accuracy: ${it.accuracy}")
          return
        }
      }
      sendMessage(Message.obtain(this, msgNewLocation, location))
    } else LoggingUtils.write(context, tag, "onNewLocation ignored, isRegistered=$isRegistered")
  }

  //check system time changing.
  private fun checkSystemTimeChanges() {
    val currentTimeInSecUTC = System.currentTimeMillis() / 1000
    // With the default 4 minutes, the limit is 240 s: a clock that moves backwards, or a gap over
    // 240 s between ticks, sends TickTimestampError.
    if (currentTimeInSecUTC < prevTimeInSecUTC ||
        currentTimeInSecUTC - prevTimeInSecUTC > TimeUnit.MILLISECONDS.toSeconds(slowTimeoutMs)) {
      sendEmptyMessage(msgTickTimestampError)
    }
    prevTimeInSecUTC = currentTimeInSecUTC
  }

  private val locationCallback = object : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult?) {
      super.onLocationResult(locationResult)
      // Only the newest location of each batch is forwarded.
      locationResult?.let { onNewLocation(it.lastLocation) }
    }
  }
}
