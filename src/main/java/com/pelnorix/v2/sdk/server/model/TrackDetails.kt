/*
 * Mirrors one track record from a JSON response. Gson fills each mutable property from the key
 * named in its SerializedName annotation, and the no-argument constructor supplies the defaults,
 * so a key missing from the payload leaves null, 0, 0.0 or false. Nested data arrives as
 * TrackPointServerModel, AddressPartsServerModel and TrackTagServerModel instances, and toString
 * renders the whole state as one string.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

class TrackDetails {
	@SerializedName("AddressEnd")
	var addressEnd: String? = null

	@SerializedName("AddressStart")
	var addressStart: String? = null

	/**
	 * Dates arrive and stay as raw strings; nothing here parses or checks their format.
	 */
	@SerializedName("EndDate")
	var endDate: String? = null

	@SerializedName("StartDate")
	var startDate: String? = null

	/**
	 * The wire key is TrackToken, not TrackId; the key in the annotation, not the property name,
	 * decides what Gson reads and writes.
	 */
	@SerializedName("TrackToken")
	var trackId: String? = null

	@SerializedName("AccelerationCount")
	var accelerationCount: Int = 0

	@SerializedName("DecelerationCount")
	var decelerationCount: Int = 0

	@SerializedName("Distance")
	var distance: Double = 0.0

	@SerializedName("Duration")
	var duration: Double = 0.0

	@SerializedName("Rating")
	var rating: Double = 0.0

	@SerializedName("PhoneUsage")
	var phoneUsage: Double = 0.0

	/**
	 * Read from TrackOriginCode, the same key TrackOrigin uses for its code.
	 */
	@SerializedName("TrackOriginCode")
	var originalCode: String? = null

	@SerializedName("OriginChanged")
	var hasOriginChanged: Boolean = false

	@SerializedName("MidOverSpeedMileage")
	var midOverSpeedMileage: Double = 0.0

	@SerializedName("HighOverSpeedMileage")
	var highOverSpeedMileage: Double = 0.0

	@SerializedName("DrivingTips")
	var drivingTips: String? = null

	@SerializedName("ShareType")
	var shareType: String? = null

	@SerializedName("CityStart")
	var cityStart: String? = null

	@SerializedName("CityFinish")
	var cityFinish: String? = null

	/**
	 * Stays null when the payload has no Points key, so callers must handle null as well as an
	 * empty array.
	 */
	@SerializedName("Points")
	var points: Array<TrackPointServerModel>? = null

	@SerializedName("RatingCornering")
	var ratingCornering: Double = 0.0

	@SerializedName("RatingAcceleration")
	var ratingAcceleration: Double = 0.0

	@SerializedName("RatingBraking")
	var ratingBraking: Double = 0.0

	@SerializedName("RatingSpeeding")
	var ratingSpeeding: Double = 0.0

	/**
	 * Filled from RatingPhoneUsage, while its counterpart below uses RatingPhoneDistraction100.
	 */
	@SerializedName("RatingPhoneUsage")
	var ratingPhoneDistraction: Double = 0.0

	@SerializedName("RatingTimeOfDay")
	var ratingTimeOfDay: Double = 0.0

	/**
	 * Each 100 field is a separate key; no code here derives it from the matching rating above.
	 */
	@SerializedName("RatingAcceleration100")
	var ratingAcceleration100: Double = 0.0

	@SerializedName("RatingBraking100")
	var ratingBraking100: Double = 0.0

	@SerializedName("RatingCornering100")
	var ratingCornering100: Double = 0.0

	@SerializedName("RatingSpeeding100")
	var ratingSpeeding100: Double = 0.0

	@SerializedName("RatingPhoneDistraction100")
	var ratingPhoneDistraction100: Double = 0.0

	@SerializedName("RatingTimeOfDay100")
	var ratingTimeOfDay100: Double = 0.0

	@SerializedName("Rating100")
	var rating100: Double = 0.0

	@SerializedName("AddressFinishParts")
	var addressFinishParts: AddressPartsServerModel? = null

	@SerializedName("AddressStartParts")
	var addressStartParts: AddressPartsServerModel? = null

	@SerializedName("Tags")
	var tags: Array<TrackTagServerModel>? = null

	/**
	 * Arrays are printed element by element with contentToString, which yields null for an absent
	 * array.
	 */
	override fun toString(): String {
		return "TrackDetails(addressStart=$addressStart, addressEnd=$addressEnd, endDate=$endDate, startDate=$startDate, trackId=$trackId, accelerationCount=$accelerationCount, decelerationCount=$decelerationCount, distance=$distance, duration=$duration, rating=$rating, phoneUsage=$phoneUsage, originalCode=$originalCode, hasOriginChanged=$hasOriginChanged, midOverSpeedMileage=$midOverSpeedMileage, highOverSpeedMileage=$highOverSpeedMileage, drivingTips=$drivingTips, shareType=$shareType, cityStart=$cityStart, cityFinish=$cityFinish, points=${points.contentToString()}, ratingCornering=$ratingCornering, ratingAcceleration=$ratingAcceleration, ratingBraking=$ratingBraking, ratingSpeeding=$ratingSpeeding, ratingPhoneDistraction=$ratingPhoneDistraction, ratingTimeOfDay=$ratingTimeOfDay, rating100=$rating100, ratingCornering100=$ratingCornering100, ratingAcceleration100=$ratingAcceleration100, ratingBraking100=$ratingBraking100, ratingSpeeding100=$ratingSpeeding100, ratingPhoneDistraction100=$ratingPhoneDistraction100, ratingTimeOfDay100=$ratingTimeOfDay100, addressStartParts=$addressStartParts, addressFinishParts=$addressFinishParts), tags=${tags.contentToString()}"
	}

}
