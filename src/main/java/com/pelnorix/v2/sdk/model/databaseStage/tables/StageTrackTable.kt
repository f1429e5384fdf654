/*
 * Names the columns of a per-track summary table, one row per unique_id, and builds two CREATE
 * TABLE statements for it. getCreateTableQuery emits 26 columns covering addresses, dates, event
 * counts, distance, duration, ratings and related fields. getCreateTableQueryV4 emits those same
 * 26 in the same order, then the seven *_100 rating columns, for 33. Neither statement uses IF NOT
 * EXISTS, so each fails if the table already exists, and which one built a database decides
 * whether the *_100 columns exist there.
 */
package com.pelnorix.v2.sdk.model.databaseStage.tables

internal object StageTrackTable {
    const val TABLE = "StageTrackTable"
    const val ADDRESS_START = "address_start"
    const val ADDRESS_END = "address_end"
    const val START_DATE = "start_date"
    const val END_DATE = "end_date"
    const val UNIQUE_ID = "unique_id"
    /**
     * device_id matches the naming of most stage tables; the point and tag tables use dev_id
     * instead.
     */
    const val DEVICE_ID = "device_id"
    const val ACCELERATION_COUNT = "acceleration_count"
    const val DECELERATION_COUNT = "deceleration_count"
    const val DISTANCE = "distance"
    const val DURATION = "duration"
    const val RATING = "rating"
    const val PHONE_USAGE = "phone_usage"
    const val ORIGINAL_CODE = "original_code"
    const val HAS_ORIGIN_CHANGED = "has_origin_changed"
    const val MID_OVER_SPEED_MILEAGE = "mid_over_speed_mileage"
    const val HIGH_OVER_SPEED_MILEAGE = "high_over_speed_mileage"
    const val DRIVING_TIPS = "driving_tips"
    const val SHARE_TYPE = "share_type"
    const val CITY_START = "city_start"
    const val CITY_FINISH = "city_finish"
    const val RATING_CORNERING = "rating_cornering"
    const val RATING_ACCELERATION = "rating_acceleration"
    const val RATING_BRAKING = "rating_braking"
    const val RATING_SPEEDING = "rating_speeding"
    const val RATING_PHONEUSAGE = "rating_phoneusage"
    const val RATING_TIMEOFDAY = "rating_timeofday"

    /**
     * The seven *_100 constants name columns that only getCreateTableQueryV4 creates.
     */
    const val RATING_100 = "rating_100"
    const val RATING_CORNERING_100 = "rating_cornering_100"
    const val RATING_ACCELERATION_100 = "rating_acceleration_100"
    const val RATING_BRAKING_100 = "rating_braking_100"
    const val RATING_SPEEDING_100 = "rating_speeding_100"
    const val RATING_PHONEUSAGE_100 = "rating_phoneusage_100"
    const val RATING_TIMEOFDAY_100 = "rating_timeofday_100"

    fun getCreateTableQuery(): String {
        var query = "CREATE TABLE $TABLE "
        query += " ( $ADDRESS_START STRING,"
        query += "$ADDRESS_END STRING,"
        query += "$START_DATE DATETIME,"
        query += "$END_DATE DATETIME,"
        // The key sits in the middle of the column list rather than first; UNIQUE PRIMARY KEY
        // makes any insert that reuses a unique_id violate the constraint.
        query += "$UNIQUE_ID STRING UNIQUE PRIMARY KEY,"
        query += "$DEVICE_ID STRING,"
        query += "$ACCELERATION_COUNT INTEGER,"
        query += "$DECELERATION_COUNT INTEGER,"
        query += "$DISTANCE REAL,"
        query += "$DURATION REAL,"
        query += "$RATING REAL,"
        query += "$PHONE_USAGE REAL,"
        query += "$ORIGINAL_CODE STRING,"
        query += "$HAS_ORIGIN_CHANGED INTEGER,"
        query += "$MID_OVER_SPEED_MILEAGE REAL,"
        query += "$HIGH_OVER_SPEED_MILEAGE REAL,"
        query += "$DRIVING_TIPS STRING,"
        query += "$SHARE_TYPE STRING,"
        query += "$CITY_START STRING,"
        query += "$CITY_FINISH STRING,"
        query += "$RATING_CORNERING REAL,"
        query += "$RATING_ACCELERATION REAL,"
        query += "$RATING_BRAKING REAL,"
        query += "$RATING_SPEEDING REAL,"
        query += "$RATING_PHONEUSAGE REAL,"
        // This is the last clause of the statement, so it has no trailing comma; appending a
        // column means adding one here, as getCreateTableQueryV4 does.
        query += "$RATING_TIMEOFDAY REAL"
        query += " );"
        return query
    }

    /**
     * Repeats every clause of getCreateTableQuery verbatim, so a column change there must be
     * copied here by hand for the two schemas to stay aligned apart from the *_100 columns.
     */
    fun getCreateTableQueryV4(): String {
        var query = "CREATE TABLE $TABLE "
        query += " ( $ADDRESS_START STRING,"
        query += "$ADDRESS_END STRING,"
        query += "$START_DATE DATETIME,"
        query += "$END_DATE DATETIME,"
        query += "$UNIQUE_ID STRING UNIQUE PRIMARY KEY,"
        query += "$DEVICE_ID STRING,"
        query += "$ACCELERATION_COUNT INTEGER,"
        query += "$DECELERATION_COUNT INTEGER,"
        query += "$DISTANCE REAL,"
        query += "$DURATION REAL,"
        query += "$RATING REAL,"
        query += "$PHONE_USAGE REAL,"
        query += "$ORIGINAL_CODE STRING,"
        query += "$HAS_ORIGIN_CHANGED INTEGER,"
        query += "$MID_OVER_SPEED_MILEAGE REAL,"
        query += "$HIGH_OVER_SPEED_MILEAGE REAL,"
        query += "$DRIVING_TIPS STRING,"
        query += "$SHARE_TYPE STRING,"
        query += "$CITY_START STRING,"
        query += "$CITY_FINISH STRING,"
        query += "$RATING_CORNERING REAL,"
        query += "$RATING_ACCELERATION REAL,"
        query += "$RATING_BRAKING REAL,"
        query += "$RATING_SPEEDING REAL,"
        query += "$RATING_PHONEUSAGE REAL,"
        // Unlike in getCreateTableQuery, this clause gains a comma because the *_100 columns
        // follow it.
        query += "$RATING_TIMEOFDAY REAL,"
        query += "$RATING_100 REAL,"
        query += "$RATING_CORNERING_100 REAL,"
        query += "$RATING_ACCELERATION_100 REAL,"
        query += "$RATING_BRAKING_100 REAL,"
        query += "$RATING_SPEEDING_100 REAL,"
        query += "$RATING_PHONEUSAGE_100 REAL,"
        query += "$RATING_TIMEOFDAY_100 REAL"
        query += " );"
        return query
    }
}
