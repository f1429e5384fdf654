/*
 * Acquires a partial wake lock with no timeout, so the CPU stays on while the screen may turn off,
 * and releases it only while it is held.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.os.PowerManager

object WakeLockUtils {

    fun acquireWakeLock(context: Context, tag: String): PowerManager.WakeLock? {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val wakeLock = powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
        wakeLock?.acquire()
        return wakeLock
    }

    fun releaseWakeLock(lock: PowerManager.WakeLock?) {
        if (lock != null && lock.isHeld) lock.release()
    }
}
