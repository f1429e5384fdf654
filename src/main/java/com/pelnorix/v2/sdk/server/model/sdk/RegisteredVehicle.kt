/*
 * Immutable record of a registered vehicle, with generated equality, hashing and copy over its
 * thirteen properties.
 */
package com.pelnorix.v2.sdk.server.model.sdk

/**
 * Only token must be non-null; all other fields, including numeric carYear, may be null.
 */
data class RegisteredVehicle(val company: String?,
                             val name: String?,
                             val plateNumber: String?,
                             val vin: String?,
                             val manufacturer: String?,
                             val model: String?,
                             val type: String?,
                             val carYear: Int?,
                             val specialMarks: String?,
                             val nvic: String?,
                             val initialMilage: String?,
                             val vehicleIdString: String?,
                             val token: String)
