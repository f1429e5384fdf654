/*
 * Pairs an ELM device id with a car token; both may be left null.
 */
package com.pelnorix.v2.sdk.server.model.request

data class LinkElmDeviceRequest(
    val elmId: Int? = null,
    val carToken: String? = null
)
