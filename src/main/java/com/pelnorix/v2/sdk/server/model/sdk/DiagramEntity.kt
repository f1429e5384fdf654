/*
 * Pairs an integer value with a date kept as a nullable string.
 */
package com.pelnorix.v2.sdk.server.model.sdk

data class DiagramEntity(
    val date: String?,
    val value: Int
)
