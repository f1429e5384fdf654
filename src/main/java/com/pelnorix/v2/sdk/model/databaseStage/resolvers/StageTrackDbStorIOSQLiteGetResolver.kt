/*
 * Builds a new TrackForDb from the current row of StageTrackTable when StorIO reads tracks. Text
 * columns are read with getString, counts with getInt, and distances, durations and ratings with
 * getDouble. One flag is decoded from an integer. Every column is found by its name, so a column
 * renamed in the table must also be renamed here.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb

/**
 * Use default StorIOSQLite resolver for SQLite get operation
 * Has to specify all public fields for data object that is about to be pulled
 */
class StageTrackDbStorIOSQLiteGetResolver : DefaultGetResolver<TrackForDb>() {

    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackForDb {
        val result = TrackForDb()

        result.deviceId = cursor.getString(cursor.getColumnIndex("device_id"))
        result.addressStart = cursor.getString(cursor.getColumnIndex("address_start"))
        result.addressEnd = cursor.getString(cursor.getColumnIndex("address_end"))
        result.startDate = cursor.getString(cursor.getColumnIndex("start_date"))
        result.endDate = cursor.getString(cursor.getColumnIndex("end_date"))
        // trackId is filled from unique_id, which together with device_id forms the key that the
        // delete resolver matches on.
        result.trackId = cursor.getString(cursor.getColumnIndex("unique_id"))

        result.accelerationCount = cursor.getInt(cursor.getColumnIndex("acceleration_count"))
        result.decelerationCount = cursor.getInt(cursor.getColumnIndex("deceleration_count"))

        result.distance = cursor.getDouble(cursor.getColumnIndex("distance"))
        result.duration = cursor.getDouble(cursor.getColumnIndex("duration"))

        result.rating = cursor.getDouble(cursor.getColumnIndex("rating"))
        result.phoneUsage = cursor.getDouble(cursor.getColumnIndex("phone_usage"))

        result.originalCode = cursor.getString(cursor.getColumnIndex("original_code"))
        // Only a stored value of 1 gives true; 0 and any other integer, such as 2, give false.
        result.hasOriginChanged = cursor.getInt(cursor.getColumnIndex("has_origin_changed")) == 1

        result.midOverSpeedMileage = cursor.getDouble(cursor.getColumnIndex("mid_over_speed_mileage"))
        result.highOverSpeedMileage = cursor.getDouble(cursor.getColumnIndex("high_over_speed_mileage"))

        result.drivingTips = cursor.getString(cursor.getColumnIndex("driving_tips"))

        result.shareType = cursor.getString(cursor.getColumnIndex("share_type"))

        result.cityStart = cursor.getString(cursor.getColumnIndex("city_start"))
        result.cityFinish = cursor.getString(cursor.getColumnIndex("city_finish"))

        result.ratingCornering = cursor.getDouble(cursor.getColumnIndex("rating_cornering"))
        result.ratingAcceleration = cursor.getDouble(cursor.getColumnIndex("rating_acceleration"))
        result.ratingBraking = cursor.getDouble(cursor.getColumnIndex("rating_braking"))
        result.ratingSpeeding = cursor.getDouble(cursor.getColumnIndex("rating_speeding"))
        // Two fields have names that differ from their columns: ratingPhoneDistraction is read
        // from rating_phoneusage and ratingTimeOfDay from rating_timeofday. A search by field name
        // will not find these columns.
        result.ratingPhoneDistraction = cursor.getDouble(cursor.getColumnIndex("rating_phoneusage"))
        result.ratingTimeOfDay = cursor.getDouble(cursor.getColumnIndex("rating_timeofday"))

        // Each rating also has a copy in a column ending in _100, which is read into the field
        // with the same suffix. The two sets are read separately, and neither is computed from the
        // other here.
        result.rating100 = cursor.getDouble(cursor.getColumnIndex("rating_100"))
        result.ratingCornering100 = cursor.getDouble(cursor.getColumnIndex("rating_cornering_100"))
        result.ratingAcceleration100 = cursor.getDouble(cursor.getColumnIndex("rating_acceleration_100"))
        result.ratingBraking100 = cursor.getDouble(cursor.getColumnIndex("rating_braking_100"))
        result.ratingSpeeding100 = cursor.getDouble(cursor.getColumnIndex("rating_speeding_100"))
        result.ratingPhoneDistraction100 = cursor.getDouble(cursor.getColumnIndex("rating_phoneusage_100"))
        result.ratingTimeOfDay100 = cursor.getDouble(cursor.getColumnIndex("rating_timeofday_100"))

        return result
    }


}
