package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

/**
 * Envelope of the stage and statistic calls: the result, or an error carrying its own code and
 * message.
 */
class ApiResponse<R>(
    @SerializedName("Result") var result: R? = null,
    @SerializedName("Error") var error: BaseResult? = null
)
