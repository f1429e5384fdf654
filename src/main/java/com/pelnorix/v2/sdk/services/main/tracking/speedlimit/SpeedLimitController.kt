/*
 * Watches location fixes for speeding and reports each speeding episode once through a callback.
 * Fixes from onLocationChanged are posted to a Handler on the looper given to startChecking, so
 * onNewMessage and all state changes run on that looper's thread. A speed above instantSpeedLimit
 * is reported at once. A speed above speedLimitKmH starts a delayed timer message, which reports
 * unless the speed drops back first. startChecking must run before fixes are handled, and
 * stopChecking drops any pending messages.
 */
package com.pelnorix.v2.sdk.services.main.tracking.speedlimit

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.android.gms.location.LocationListener
import com.pelnorix.v2.sdk.utils.LoggingUtils
import java.util.Calendar

class SpeedLimitController : LocationListener {

  companion object {
    val msgNewLocation = 1
    val msgSpeedTimer = 2
  }

  /**
   * Set only by startChecking, which is why stopChecking checks isInitialized before logging with
   * it.
   */
  lateinit var context : Context
  val tag: String = SpeedLimitController::class.java.simpleName

  lateinit var handler : Handler
  lateinit var looper : Looper
  var isRegistered = false
  var speedLimitKmH = 100f
  var speedTimeoutMs = 1000L
  var instantSpeedLimit = 120f
  var speedBlock: (Long, Location) -> Unit = { _, _ -> }

  /**
   * Timer set
   */
  var isTimerRunning = false

  /**
   * Violation already reported
   */
  var notified = false

  /**
   * Rejects a zero or negative limit, a timeout under one second, and an instant limit not above
   * the normal limit: 100 and 120 pass, while 120 and 120 throw. A second call while registered
   * only logs and keeps the earlier settings.
   */
  fun startChecking(context: Context, looper: Looper, speedLimitKmH: Float, speedTimeoutMs:Long, instantSpeedLimit: Float, block: (Long, Location) -> Unit) {
    if (speedLimitKmH <= 0f) throw IllegalArgumentException("Speed limit($speedLimitKmH) should be > 0 km/h")
    if (speedTimeoutMs < 1000) throw IllegalArgumentException("Speed timeout($speedTimeoutMs) should be >= 1000 ms")
    if (instantSpeedLimit <= speedLimitKmH) throw IllegalArgumentException("Instant speed limit($instantSpeedLimit) should be > speedLimitKmH($speedLimitKmH) km/h")
    if (isRegistered) LoggingUtils.write(context, tag, "startChecking() ignored, isRunning=$isRegistered")
    else {
      this.context = context
      this.speedBlock = block
      this.speedLimitKmH = speedLimitKmH
      this.speedTimeoutMs = speedTimeoutMs
      this.instantSpeedLimit = instantSpeedLimit
      // Handles messages on the given looper, so the speed logic never runs on the thread that
      // delivered the fix.
      handler = object: Handler(looper) {
        override fun handleMessage(msg: Message?) {
          super.handleMessage(msg)
          msg?.let {
            onNewMessage(it.what, it.obj)
          }
        }
      }

      isRegistered = true
    }
  }

  fun stopChecking() {
    if (isRegistered) {
      LoggingUtils.write(context, tag, "stopChecking()")

      isRegistered = false
      // Removing everything with a null token means no timer can fire a report after stopping.
      handler.removeCallbacksAndMessages(null)
      isTimerRunning = false
    } else if (::context.isInitialized) LoggingUtils.write(context, tag, "stopChecking() ignored, isRegistered=$isRegistered")
  }

  override fun onLocationChanged(location: Location?) {
    if (isRegistered) {
      location?.let {
        val msg = Message()
        msg.what = msgNewLocation
        msg.obj = it
        // Fixes that arrive before startChecking or after stopChecking are dropped here.
        handler.sendMessage(msg)
      }
    }
  }

  private fun onNewMessage(msgType: Int, msgObj: Any?) {
    when (msgType) {
      msgNewLocation -> {
        (msgObj as Location).let { location ->
          // m/s -> km/h
          val speedKmH = location.speed * 3.6
          // For example, 35 m/s gives 126 km/h, which is over an instant limit of 120, so it
          // reports now and cancels any pending timer so the episode is not reported twice.
          if (speedKmH > instantSpeedLimit && !notified) {
            handler.removeMessages(msgSpeedTimer)
            isTimerRunning = false

            val calendar = Calendar.getInstance()
            speedBlock.invoke(calendar.timeInMillis, location)
            notified = true
          } else if (speedKmH > speedLimitKmH && !isTimerRunning && !notified) {
            // Only one timer runs at a time, so the first over-limit fix is the one reported, and
            // later fixes do not push the deadline back.
            val msg = Message()
            msg.what = msgSpeedTimer
            msg.obj = location
            handler.sendMessageDelayed(msg, speedTimeoutMs)
            isTimerRunning = true
          } else if (speedKmH <= speedLimitKmH) {
            if (isTimerRunning) {
              handler.removeMessages(msgSpeedTimer)
              isTimerRunning = false
            }

            // Dropping to or below the limit re-arms reporting. While notified, speeds above the
            // limit change nothing.
            notified = false
          }
        }

      }
      msgSpeedTimer -> {
        if (!notified) {
          (msgObj as Location).let { location ->
            val calendar = Calendar.getInstance()
            // The time is moved back by the timeout to show roughly when the over-limit period
            // began.
            speedBlock.invoke(calendar.timeInMillis - speedTimeoutMs, location)
            isTimerRunning = false
            notified = true
          }
        }
      }
      else -> LoggingUtils.write(context, tag, "Unknown message, what=$msgType")
    }
  }

}
