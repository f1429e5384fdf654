/*
 * Holds one track record as a row of the SQLite table StageTrackTable, mapped through StorIO's
 * annotations so that its annotation processor can generate the put, get and delete resolvers.
 * Each constructor property is bound to the column named in its annotation, and the unique_id
 * column, held in trackId, is the key that identifies the row. Every parameter has a default
 * (nullable strings start as null, numbers as zero and the flag as false), so Kotlin also emits a
 * no-argument constructor, and a row can be filled in field by field through the mutable
 * properties. The hand-written toString replaces the one a data class would generate, while
 * equals, hashCode and copy still come from all constructor properties.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * Property names and column names differ. For example, trackId is stored as unique_id and
 * ratingPhoneDistraction as rating_phoneusage, so queries and raw SQL must use the annotation
 * names. Renaming a Kotlin property leaves the schema unchanged, but changing a name argument
 * changes which column is read and written. The rating fields come in pairs, each with a
 * counterpart whose column ends in _100. Because toString is written out by hand, any column added
 * here must also be appended there, or it will be missing from the printed text.
 */
@StorIOSQLiteType(table = "StageTrackTable")
data class TrackForDb(
    @StorIOSQLiteColumn(name = "device_id") var deviceId: String? = null,
    @StorIOSQLiteColumn(name = "address_start") var addressStart: String? = null,
    @StorIOSQLiteColumn(name = "address_end") var addressEnd: String? = null,
    @StorIOSQLiteColumn(name = "end_date") var endDate: String? = null,
    @StorIOSQLiteColumn(name = "start_date") var startDate: String? = null,
    @StorIOSQLiteColumn(name = "unique_id", key = true) var trackId: String? = null,
    @StorIOSQLiteColumn(name = "acceleration_count") var accelerationCount: Int = 0,
    @StorIOSQLiteColumn(name = "deceleration_count") var decelerationCount: Int = 0,
    @StorIOSQLiteColumn(name = "distance") var distance: Double = 0.0,
    @StorIOSQLiteColumn(name = "duration") var duration: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating") var rating: Double = 0.0,
    @StorIOSQLiteColumn(name = "phone_usage") var phoneUsage: Double = 0.0,
    @StorIOSQLiteColumn(name = "original_code") var originalCode: String? = null,
    @StorIOSQLiteColumn(name = "has_origin_changed") var hasOriginChanged: Boolean = false,
    @StorIOSQLiteColumn(name = "mid_over_speed_mileage") var midOverSpeedMileage: Double = 0.0,
    @StorIOSQLiteColumn(name = "high_over_speed_mileage") var highOverSpeedMileage: Double = 0.0,
    @StorIOSQLiteColumn(name = "driving_tips") var drivingTips: String? = null,
    @StorIOSQLiteColumn(name = "share_type") var shareType: String? = null,
    @StorIOSQLiteColumn(name = "city_start") var cityStart: String? = null,
    @StorIOSQLiteColumn(name = "city_finish") var cityFinish: String? = null,
    @StorIOSQLiteColumn(name = "rating_cornering") var ratingCornering: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_acceleration") var ratingAcceleration: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_braking") var ratingBraking: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_speeding") var ratingSpeeding: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_phoneusage") var ratingPhoneDistraction: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_timeofday") var ratingTimeOfDay: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_100") var rating100: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_cornering_100") var ratingCornering100: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_acceleration_100") var ratingAcceleration100: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_braking_100") var ratingBraking100: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_speeding_100") var ratingSpeeding100: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_phoneusage_100") var ratingPhoneDistraction100: Double = 0.0,
    @StorIOSQLiteColumn(name = "rating_timeofday_100") var ratingTimeOfDay100: Double = 0.0
) {
    // ratingPhoneDistraction is printed under the label "ratingPhoneUsage"
    override fun toString(): String =
        "TrackForDb(deviceId=$deviceId, addressStart=$addressStart, addressEnd=$addressEnd" +
            ", endDate=$endDate, startDate=$startDate, trackId=$trackId, accelerationCount=$accelerationCount" +
            ", decelerationCount=$decelerationCount, distance=$distance, duration=$duration, rating=$rating" +
            ", phoneUsage=$phoneUsage, originalCode=$originalCode, hasOriginChanged=$hasOriginChanged" +
            ", midOverSpeedMileage=$midOverSpeedMileage, highOverSpeedMileage=$highOverSpeedMileage" +
            ", drivingTips=$drivingTips, shareType=$shareType, cityStart=$cityStart, cityFinish=$cityFinish" +
            ", ratingCornering=$ratingCornering, ratingAcceleration=$ratingAcceleration" +
            ", ratingBraking=$ratingBraking, ratingSpeeding=$ratingSpeeding" +
            ", ratingPhoneUsage=$ratingPhoneDistraction, ratingTimeOfDay=$ratingTimeOfDay, rating100=$rating100" +
            ", ratingCornering100=$ratingCornering100, ratingAcceleration100=$ratingAcceleration100" +
            ", ratingBraking100=$ratingBraking100, ratingSpeeding100=$ratingSpeeding100" +
            ", ratingPhoneDistraction100=$ratingPhoneDistraction100, ratingTimeOfDay100=$ratingTimeOfDay100)"
}
