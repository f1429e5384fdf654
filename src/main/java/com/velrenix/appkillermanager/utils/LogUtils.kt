/*
 * Forwards an error-level message to android.util.Log under the given tag.
 */
package com.velrenix.appkillermanager.utils

import android.util.Log

object LogUtils {

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
