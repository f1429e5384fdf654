package com.pelnorix.v2.sdk.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /** ISO 8601 with the zone offset, e.g. 2024-05-01T14:37:00+02:00. */
    const val serverDateFormat = "yyyy-MM-dd'T'HH:mm:ssXXX"
    const val longDateFormat = "yyyy-MM-dd HH:mm:ss.SSS"
    /** Used in file names, so it holds no characters a file name cannot take. */
    const val logsDateFormat = "yyyy-MM-dd_HH-mm-ss"

    fun convertTimeToServerFormat(millis: Long): String = format(millis, serverDateFormat)

    fun format(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).format(Date(millis))
}
