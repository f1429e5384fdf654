/*
 * Tells whether the running Android API level reaches version.
 */
package com.pelnorix.v2.sdk.utils

import android.os.Build

object AndroidApiUtils {
    fun moreOrEqualsThenVersion(version: Int): Boolean = Build.VERSION.SDK_INT >= version
}
