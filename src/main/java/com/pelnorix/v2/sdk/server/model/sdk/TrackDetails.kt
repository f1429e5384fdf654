package com.pelnorix.v2.sdk.server.model.sdk

/**
 * A track with its points; the constructor takes Track's fields, with points after
 * highOverSpeedMileage.
 */
class TrackDetails(
    addressStart: String?,
    addressEnd: String?,
    endDate: String?,
    startDate: String?,
    trackId: String?,
    accelerationCount: Int,
    decelerationCount: Int,
    distance: Double,
    duration: Double,
    rating: Double,
    phoneUsage: Double,
    originalCode: String?,
    hasOriginChanged: Boolean,
    midOverSpeedMileage: Double,
    highOverSpeedMileage: Double,
    var points: Array<TrackPoint>?,
    drivingTips: String?,
    shareType: String?,
    cityStart: String?,
    cityFinish: String?,
    ratingCornering: Double,
    ratingAcceleration: Double,
    ratingBraking: Double,
    ratingSpeeding: Double,
    ratingPhoneDistraction: Double,
    ratingTimeOfDay: Double,
    rating100: Double,
    ratingCornering100: Double,
    ratingAcceleration100: Double,
    ratingBraking100: Double,
    ratingSpeeding100: Double,
    ratingPhoneDistraction100: Double,
    ratingTimeOfDay100: Double,
    addressStartParts: AddressParts?,
    addressFinishParts: AddressParts?,
    tags: Array<TrackTag>?
) : Track(
    addressStart, addressEnd, endDate, startDate, trackId, accelerationCount, decelerationCount,
    distance, duration, rating, phoneUsage, originalCode, hasOriginChanged, midOverSpeedMileage,
    highOverSpeedMileage, drivingTips, shareType, cityStart, cityFinish, ratingCornering,
    ratingAcceleration, ratingBraking, ratingSpeeding, ratingPhoneDistraction, ratingTimeOfDay,
    rating100, ratingCornering100, ratingAcceleration100, ratingBraking100, ratingSpeeding100,
    ratingPhoneDistraction100, ratingTimeOfDay100, addressStartParts, addressFinishParts, tags
)
