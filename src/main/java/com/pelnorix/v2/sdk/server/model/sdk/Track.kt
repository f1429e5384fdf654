package com.pelnorix.v2.sdk.server.model.sdk

/**
 * A track of the history list, as cached in the stage db.
 */
open class Track(
    var addressStart: String?,
    var addressEnd: String?,
    var endDate: String?,
    var startDate: String?,
    var trackId: String?,
    var accelerationCount: Int,
    var decelerationCount: Int,
    var distance: Double,
    var duration: Double,
    var rating: Double,
    var phoneUsage: Double,
    var originalCode: String?,
    var hasOriginChanged: Boolean,
    var midOverSpeedMileage: Double,
    var highOverSpeedMileage: Double,
    var drivingTips: String?,
    var shareType: String?,
    var cityStart: String?,
    var cityFinish: String?,
    var ratingCornering: Double,
    var ratingAcceleration: Double,
    var ratingBraking: Double,
    var ratingSpeeding: Double,
    var ratingPhoneDistraction: Double,
    var ratingTimeOfDay: Double,
    var rating100: Double,
    var ratingCornering100: Double,
    var ratingAcceleration100: Double,
    var ratingBraking100: Double,
    var ratingSpeeding100: Double,
    var ratingPhoneDistraction100: Double,
    var ratingTimeOfDay100: Double,
    var addressStartParts: AddressParts?,
    var addressFinishParts: AddressParts?,
    var tags: Array<TrackTag>?
)
