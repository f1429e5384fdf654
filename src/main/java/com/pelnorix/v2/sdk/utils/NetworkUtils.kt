/*
 * Reports whether the active network, read from ConnectivityManager's deprecated
 * activeNetworkInfo, is connected, and whether it is connected and of a given type. Each call
 * fetches the service again and keeps no state.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    @Suppress("DEPRECATION")
    fun hasNetworkConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the left side is null, and null == true is false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** True when the active network is connected and of the given ConnectivityManager type. */
    @Suppress("DEPRECATION")
    internal fun hasConnectionOfType(context: Context, type: Int): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected && info.type == type
    }
}
