package com.pelnorix.v2.sdk.server.rest

/**
 * The receiver, or IllegalStateException with the message when it is null.
 */
internal fun <T> T?.ifNull(message: String): T = this ?: throw IllegalStateException(message)
