package com.pelnorix.v2.sdk.utils

import android.os.HandlerThread
import android.os.Looper

object HandlerUtils {

    /**
     * Starts a new thread with its own looper.
     */
    fun createLooper(name: String): Looper {
        val thread = HandlerThread(name)
        thread.start()
        return thread.looper
    }

    fun quitLooper(looper: Looper) {
        looper.quit()
    }
}
