/*
 * Gson-mapped address split into parts, from country code down to house number; each JSON key is
 * the capitalized field name, and every part is nullable.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class AddressPartsServerModel(
    @SerializedName("CountryCode") val countryCode: String?,
    @SerializedName("Country") val country: String?,
    @SerializedName("County") val county: String?,
    @SerializedName("PostalCode") val postalCode: String?,
    @SerializedName("State") val state: String?,
    @SerializedName("City") val city: String?,
    @SerializedName("District") val district: String?,
    @SerializedName("Street") val street: String?,
    @SerializedName("House") val house: String?
)
