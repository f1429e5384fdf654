/*
 * Serializes an object to JSON with a new Gson each call, using the given type.
 */
package com.pelnorix.v2.sdk.utils

import com.google.gson.Gson

object JsonUtils {
    fun convertToJson(obj: Any, type: Class<*>): String = Gson().toJson(obj, type)
}
