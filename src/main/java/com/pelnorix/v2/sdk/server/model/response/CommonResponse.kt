/*
 * Base model mapping JSON "Status" to status and "Title" to title.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

open class CommonResponse {
    @SerializedName("Status")
    var status = 0
    @SerializedName("Title")
    var title: String? = null
}
