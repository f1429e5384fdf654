package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Appends lines of the high-frequency recording to the file fileName in the app's hf folder.
 */
object LoggingHFUtils {

    private const val HF_DIR = "hf"

    @Synchronized
    fun write(context: Context, fileName: String, message: String) {
        try {
            val dir = File(context.filesDir, HF_DIR)
            dir.mkdirs()
            File(dir, fileName).appendText("$message\n")
        } catch (t: Throwable) {
            Log.e(HF_DIR, "hf file write failed", t)
        }
    }
}
