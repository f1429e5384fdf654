/*
 * Converts a possibly null array of server track points into SDK TrackPoint objects, copying every
 * field one to one.
 */
package com.pelnorix.v2.sdk.server.model.adapters

import com.pelnorix.v2.sdk.server.model.TrackPointServerModel
import com.pelnorix.v2.sdk.server.model.sdk.TrackPoint

internal object PointsAdapter {
  fun toPoints(points: Array<TrackPointServerModel>?): Array<TrackPoint> {
    // A null input gives an empty array; otherwise the output keeps the input's order and length.
    return points?.map {
      TrackPoint(
        number = it.number,
        totalMeters = it.totalMeters,
        speed = it.speed,
        miDSpeed = it.midSpeed,
        pointDate = it.pointDate,
        latitude = it.latitude,
        longitude = it.longitude,
        height = it.height,
        course = it.course,
        yaw = it.yaw,
        lateral = it.lateral,
        alertType = it.alertType,
        alertValue = it.alertValue,
        speedType = it.speedType,
        speedLimit = it.speedLimit,
        phoneUsage = it.phoneUsage,
        cornering = it.cornering
      )
    }?.toTypedArray() ?: arrayOf()
  }
}
