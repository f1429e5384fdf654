/*
 * Envelope whose "Result" parses as type Result, beside status and title.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

data class CommonApiResponse<Result>(
    @SerializedName("Result") val result: Result?
) : CommonResponse()
