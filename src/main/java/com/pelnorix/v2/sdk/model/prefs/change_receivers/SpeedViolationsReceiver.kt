/*
 * Listens for local speed-violation broadcasts and forwards their five extras to a callback.
 * Building an instance registers it through ContextUtils.registerLocalReceiver, with a filter on
 * ACTION_SPEED_VIOLATION. onReceive checks the action, unpacks the extras and calls receive
 * through onSpeedViolation.
 */
package com.pelnorix.v2.sdk.model.prefs.change_receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.pelnorix.v2.sdk.utils.ContextUtils

class SpeedViolationsReceiver(
    context: Context,
    val receive: (date: Long, lat: Double, lon: Double, speed: Float, speedLimit: Float) -> Unit
) : BroadcastReceiver() {

    init {
        // Registration happens during construction, so broadcasts can arrive as soon as the
        // constructor returns.
        ContextUtils.registerLocalReceiver(context, this, IntentFilter(ACTION_SPEED_VIOLATION))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // A broadcast with a different action or no action is ignored, and so is one with no
            // extras bundle.
            if (intent?.action != null && intent.action == ACTION_SPEED_VIOLATION) {
                val extrasBundle = intent.extras
                if (extrasBundle != null) {
                    // A missing extra reads as zero. For example, a broadcast without
                    // extras.speed.limit reports a limit of 0.0f.
                    onSpeedViolation(
                        extrasBundle.getLong(EXTRAS_DATE, 0),
                        extrasBundle.getDouble(
                            EXTRAS_LAT,
                            0.0
                        ),
                        extrasBundle.getDouble(
                            EXTRAS_LON,
                            0.0
                        ),
                        extrasBundle.getFloat(EXTRAS_SPD, 0.0f),
                        extrasBundle.getFloat(EXTRAS_SPEED_LIMIT, 0.0f)
                    )
                }
            }
        } catch (throwable: Throwable) {
            // Any throwable, including one from the receive callback, is caught and printed here,
            // so it never leaves onReceive.
            throwable.printStackTrace()
        }
    }

    internal fun onSpeedViolation(
        date: Long,
        lat: Double,
        lon: Double,
        speed: Float,
        speedLimit: Float
    ) {
        receive.invoke(date, lat, lon, speed, speedLimit)
    }

    companion object {
        /**
         * A sender must use these exact keys with Long date, Double latitude and longitude, and
         * Float speed values. An extra stored under a different type reads back as the default.
         */
        val ACTION_SPEED_VIOLATION = "action.speed.violations"
        val EXTRAS_SPEED_LIMIT = "extras.speed.limit"
        val EXTRAS_DATE = "extras.date"
        val EXTRAS_LAT = "extras.latitude"
        val EXTRAS_LON = "extras.longitude"
        val EXTRAS_SPD = "extras.speed"
    }

}
