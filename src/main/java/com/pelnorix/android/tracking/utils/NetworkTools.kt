/*
 * Answers whether a Wi-Fi or a mobile-data connection is present, by passing the matching
 * ConnectivityManager type constant to NetworkUtils.hasConnectionOfType.
 */
package com.pelnorix.android.tracking.utils

import android.content.Context
import android.net.ConnectivityManager
import com.pelnorix.v2.sdk.utils.NetworkUtils

object NetworkTools {

    fun hasWifiConnection(context: Context): Boolean =
        NetworkUtils.hasConnectionOfType(context, ConnectivityManager.TYPE_WIFI)

    fun hasMobileDataConnection(context: Context): Boolean =
        NetworkUtils.hasConnectionOfType(context, ConnectivityManager.TYPE_MOBILE)
}
