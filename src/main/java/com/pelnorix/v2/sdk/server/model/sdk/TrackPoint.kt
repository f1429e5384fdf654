/*
 * Holds one sampled point of a track, with position, motion, orientation and alert or speed-limit
 * details. Every property is mutable and has a default, so a point can be created empty and filled
 * in one field at a time.
 */
package com.pelnorix.v2.sdk.server.model.sdk

data class TrackPoint(
        var number: Int = 0,
        var totalMeters: Double = 0.0,

        var speed: Double = 0.0,
        var miDSpeed: Double = 0.0,
        var pointDate: String? = null,
        var latitude: Double = 0.0,
        var longitude: Double = 0.0,
        var height: Double = 0.0,
        var course: Double = 0.0,
        var yaw: Double = 0.0,
        var lateral: Double = 0.0,

        var alertType: String? = null,
        var alertValue: Double = 0.0,
        var speedType: String? = null,
        var speedLimit: Int = 0,
        var phoneUsage: Boolean = false,
        var cornering: Boolean = false
)
