package com.pelnorix.android.tracking.utils

object DateUtils {

    /** Hands on to com.pelnorix.v2.sdk.utils.DateUtils, which does the work. */
    fun convertTimeToServerFormat(timeMs: Long): String =
        com.pelnorix.v2.sdk.utils.DateUtils.convertTimeToServerFormat(timeMs)
}
