package com.pelnorix.v2.sdk.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.SystemClock

object AlarmManagerUtils {

    /**
     * Replaces any alarm for pi with one that repeats every intervalMs, the first after intervalMs.
     */
    fun reinitAlarmEvents(context: Context, pi: PendingIntent, intervalMs: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pi)
        alarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + intervalMs,
            intervalMs,
            pi
        )
    }

    /**
     * Re-arms from a delivered alarm on KitKat or older; later versions keep repeating on their own.
     */
    fun reinitIfKitkatOrOlder(context: Context, pi: PendingIntent, intervalMs: Long) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            reinitAlarmEvents(context, pi, intervalMs)
        }
    }

    fun cancelEvents(context: Context, pi: PendingIntent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pi)
    }
}
