/*
 * Describes an ELM device for registration; every field is nullable and defaults to null, so any
 * may be omitted.
 */
package com.pelnorix.v2.sdk.server.model.request

data class RegisterElmDeviceRequest(
    val uuid: String? = null,
    val mac: String? = null,
    val name: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val softwareVersion: String? = null
)
