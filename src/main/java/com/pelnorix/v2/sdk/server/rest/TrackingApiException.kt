package com.pelnorix.v2.sdk.server.rest

/**
 * A server answer that reports failure; httpCode is the code inside the answer (Error.Code,
 * Result.Code or Status), not the HTTP status.
 */
class TrackingApiException(val httpCode: Int, message: String) : Exception(message)
