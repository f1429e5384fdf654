/*
 * Base for response models, mapping "Code" to code and "Message" to message; toString prints both.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

open class BaseResult {
    @SerializedName("Code")
    var code = 0
    @SerializedName("Message")
    var message: String? = null

    override fun toString(): String {
        return "BaseResult(code=$code, message=$message)"
    }
}
