package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Writes each line to logcat and appends it to a file of the day under getLogsDir, the folder the
 * log upload zips and deletes.
 */
object LoggingUtils {

    private const val LOGS_DIR = "logs"

    fun getLogsDir(context: Context): File = File(context.filesDir, LOGS_DIR)

    @Synchronized
    fun write(context: Context, tag: String, message: String) {
        Log.d(tag, message)
        try {
            val now = System.currentTimeMillis()
            // The upload deletes the folder, so it is made again here.
            val dir = getLogsDir(context)
            dir.mkdirs()
            File(dir, "log_${DateUtils.format(now, "yyyy-MM-dd")}.txt")
                .appendText("${DateUtils.format(now, DateUtils.longDateFormat)} $tag: $message\n")
        } catch (t: Throwable) {
            Log.e(tag, "log file write failed", t)
        }
    }
}
