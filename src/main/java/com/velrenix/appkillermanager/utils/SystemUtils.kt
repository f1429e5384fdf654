package com.velrenix.appkillermanager.utils

import android.os.Build

object SystemUtils {

    /** The device's maker, brand, model and Android version, for log lines. */
    @JvmStatic
    fun getDefaultDebugInformation(): String =
        "MANUFACTURER=${Build.MANUFACTURER} BRAND=${Build.BRAND} MODEL=${Build.MODEL} " +
                "DEVICE=${Build.DEVICE} SDK_INT=${Build.VERSION.SDK_INT} RELEASE=${Build.VERSION.RELEASE}"
}
