/*
 * Mutable name-code entry with a selectable flag; the no-argument form gives nulls and false.
 */
package com.pelnorix.v2.sdk.server.model.sdk

data class TrackOriginDictionary(var name: String? = null,
                                 var code: String? = null,
                                 var canBeSelected: Boolean = false)
