/*
 * Records one speed violation: when, where, and the measured speed against the limit.
 */
package com.pelnorix.v2.sdk

data class SpeedViolation(
        val date: Long,
        val latitude: Double,
        val long: Double,
        val yourSpeed: Float,
        val speedLimit: Float)
