package com.pelnorix.android.tracking.utils

import android.content.Context
import com.pelnorix.v2.sdk.utils.ContextUtils

object Utils {

    /** Manufacturer and model; ContextUtils.deviceName does the work. */
    fun getDeviceName(): String = ContextUtils.deviceName

    /** versionName(versionCode) of the host app, e.g. "1.2.0(12)". */
    @Suppress("DEPRECATION")
    fun getAppVersion(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return "${info.versionName}(${info.versionCode})"
    }
}
