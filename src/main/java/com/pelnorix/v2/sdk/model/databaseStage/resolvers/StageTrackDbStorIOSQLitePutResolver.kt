/*
 * Saves a TrackForDb to StageTrackTable through StorIO's default put. A lookup with the update
 * query's table and where clause decides the path: if a row matches, it is updated, otherwise a
 * new row is inserted. Both paths use the values built by mapToContentValues. A row is identified
 * by the pair of unique_id and device_id, not by a single key, so the same track id under two
 * devices gives two rows.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb

class StageTrackDbStorIOSQLitePutResolver : DefaultPutResolver<TrackForDb>() {
    /**
     * Only the table is named here. The columns and values come from mapToContentValues, so every
     * column written on update is also written on insert.
     */
    override fun mapToInsertQuery(`object`: TrackForDb): InsertQuery {
        return InsertQuery.builder()
                .table("StageTrackTable")
                .build()
    }

    override fun mapToUpdateQuery(`object`: TrackForDb): UpdateQuery {
        // The match uses trackId as unique_id and deviceId as device_id. mapToContentValues writes
        // these same two fields to those columns, so an update rewrites them with unchanged
        // values.
        return UpdateQuery.builder()
                .table("StageTrackTable")
                .where("unique_id=?" + " AND device_id=?")
                .whereArgs(`object`.trackId, `object`.deviceId)
                .build()
    }

    override fun mapToContentValues(obj: TrackForDb): ContentValues {
        // There is one put per field, and the ID column is not set here. trackId is stored under
        // unique_id rather than a column of its own name.
        val contentValues = ContentValues()
        contentValues.put("device_id", obj.deviceId)
        contentValues.put("address_start", obj.addressStart)
        contentValues.put("address_end", obj.addressEnd)
        contentValues.put("start_date", obj.startDate)
        contentValues.put("end_date", obj.endDate)
        contentValues.put("unique_id", obj.trackId)
        contentValues.put("acceleration_count", obj.accelerationCount)
        contentValues.put("deceleration_count", obj.decelerationCount)
        contentValues.put("distance", obj.distance)
        contentValues.put("duration", obj.duration)
        contentValues.put("rating", obj.rating)
        contentValues.put("phone_usage", obj.phoneUsage)
        contentValues.put("original_code", obj.originalCode)
        contentValues.put("has_origin_changed", obj.hasOriginChanged)
        contentValues.put("mid_over_speed_mileage", obj.midOverSpeedMileage)
        contentValues.put("high_over_speed_mileage", obj.highOverSpeedMileage)
        contentValues.put("driving_tips", obj.drivingTips)
        contentValues.put("share_type", obj.shareType)
        contentValues.put("city_start", obj.cityStart)
        contentValues.put("city_finish", obj.cityFinish)
        contentValues.put("rating_cornering", obj.ratingCornering)
        contentValues.put("rating_acceleration", obj.ratingAcceleration)
        contentValues.put("rating_braking", obj.ratingBraking)
        contentValues.put("rating_speeding", obj.ratingSpeeding)
        // ratingPhoneDistraction is stored under rating_phoneusage, and its 0 to 100 form under
        // rating_phoneusage_100 below.
        contentValues.put("rating_phoneusage", obj.ratingPhoneDistraction)
        contentValues.put("rating_timeofday", obj.ratingTimeOfDay)
        contentValues.put("rating_100", obj.rating100)
        contentValues.put("rating_cornering_100", obj.ratingCornering100)
        contentValues.put("rating_acceleration_100", obj.ratingAcceleration100)
        contentValues.put("rating_braking_100", obj.ratingBraking100)
        contentValues.put("rating_speeding_100", obj.ratingSpeeding100)
        contentValues.put("rating_phoneusage_100", obj.ratingPhoneDistraction100)
        contentValues.put("rating_timeofday_100", obj.ratingTimeOfDay100)
        return contentValues
    }
}
