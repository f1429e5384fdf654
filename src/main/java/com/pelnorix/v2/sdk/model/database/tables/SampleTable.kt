/*
 * Names the columns of the per-sample table. Each row holds a position fix, speeds, course,
 * height, derived motion values, and both raw and adjusted accelerometer and gyroscope axes. Four
 * CREATE TABLE builders return successively wider layouts. Each repeats the previous column list
 * in the same order and appends new columns at the end: V7 adds accuracy, V9 adds the two screen
 * flags and V10 adds vehicle indicators. A column constant declared here does not mean the base
 * layout has that column, since ACCURACY, SCREEN_ON, SCREEN_BLOCKED and VEHICLE_INDICATORS appear
 * only from the versions that add them.
 */
package com.pelnorix.v2.sdk.model.database.tables

object SampleTable {


    const val TABLE = "SampleTable"

    /**
     * AUTOINCREMENT makes SQLite never reuse the id of a deleted row for a new one.
     */
    const val ID = "ID"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val TIMESTAMP = "timestamp"
    const val ACCURACY = "accuracy"
    const val SPEED_KMH = "speed_kmh"
    const val MIDSPEED  = "midSpeed"
    const val COURSE = "course"
    const val HEIGHT = "height"
    const val ACCELERATION = "acceleration"
    const val DECELERATION = "deceleration"
    const val LATERAL = "lateral"
    const val YAW = "yaw"
    const val TOTAL_METERS  = "total_meters"
    const val ESTABLISHED_INDEXA = "established_indexA"
    const val ESTABLISHED_INDEXB = "established_indexB"
    /**
     * START_DATE, END_DATE and DEVICE_ID are declared as STRING, which SQLite gives NUMERIC
     * affinity, so a value such as "12" written to them is stored as the integer 12 rather than as
     * text.
     */
    const val START_DATE = "start_date"
    const val END_DATE = "end_date"
    /**
     * UNIQUE_ID is a plain INTEGER column with no UNIQUE constraint in any layout here, so rows
     * with the same value are all accepted.
     */
    const val UNIQUE_ID = "unique_id"
    const val TICK_TIMESTAMP = "tick_timestamp"
    const val NUMBER = "number"
    const val DEVICE_ID = "device_id"
    const val ACCELERATION_X = "acceleration_x"
    const val ACCELERATION_Y = "acceleration_y"
    const val ACCELERATION_Z = "acceleration_z"
    const val GYROSCOPE_X = "gyroscope_x"
    const val GYROSCOPE_Y = "gyroscope_y"
    const val GYROSCOPE_Z = "gyroscope_z"
    /**
     * Each *_ORIGINAL constant pairs with the axis column of the same name without the suffix,
     * giving two REAL columns per accelerometer and gyroscope axis.
     */
    const val ACCELERATION_X_ORIGINAL = "acceleration_x_original"
    const val ACCELERATION_Y_ORIGINAL = "acceleration_y_original"
    const val ACCELERATION_Z_ORIGINAL = "acceleration_z_original"
    const val GYROSCOPE_X_ORIGINAL = "gyroscope_x_original"
    const val GYROSCOPE_Y_ORIGINAL = "gyroscope_y_original"
    const val GYROSCOPE_Z_ORIGINAL = "gyroscope_z_original"

    /**
     * Both screen columns are declared INTEGER and exist only in the V9 and V10 layouts.
     */
    const val SCREEN_ON = "screen_on"
    const val SCREEN_BLOCKED = "screen_blocked"
    /**
     * Stored as TEXT and present only in the V10 layout.
     */
    const val VEHICLE_INDICATORS = "vehicle_indicators"

    /**
     * Base layout of 33 columns ending with GYROSCOPE_Z_ORIGINAL. The order in this string fixes
     * each column's position, and every later builder keeps that order.
     */
    fun getCreateTableQuery() = "CREATE TABLE $TABLE " +
            " ( " +
            "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$LATITUDE REAL," +
            "$LONGITUDE REAL," +
            "$TIMESTAMP INTEGER," +
            "$TICK_TIMESTAMP INTEGER," +
            "$SPEED_KMH REAL," +
            "$MIDSPEED REAL," +
            "$COURSE REAL," +
            "$HEIGHT INTEGER," +
            "$ACCELERATION REAL," +
            "$DECELERATION REAL," +
            "$LATERAL REAL," +
            "$YAW REAL," +
            "$TOTAL_METERS REAL," +
            "$ESTABLISHED_INDEXA INTEGER," +
            "$ESTABLISHED_INDEXB INTEGER," +
            "$START_DATE STRING," +
            "$END_DATE STRING," +
            "$UNIQUE_ID INTEGER," +
            "$NUMBER INTEGER," +
            "$DEVICE_ID STRING," +
            "$ACCELERATION_X REAL," +
            "$ACCELERATION_Y REAL," +
            "$ACCELERATION_Z REAL," +
            "$GYROSCOPE_X REAL," +
            "$GYROSCOPE_Y REAL," +
            "$GYROSCOPE_Z REAL," +
            "$ACCELERATION_X_ORIGINAL REAL," +
            "$ACCELERATION_Y_ORIGINAL REAL," +
            "$ACCELERATION_Z_ORIGINAL REAL," +
            "$GYROSCOPE_X_ORIGINAL REAL," +
            "$GYROSCOPE_Y_ORIGINAL REAL," +
            "$GYROSCOPE_Z_ORIGINAL REAL" +
            " );"

    /**
     * Same 33 columns in the same order, plus ACCURACY as a REAL 34th column.
     */
    fun getCreateTableQuery_V7() = "CREATE TABLE $TABLE " +
            " ( " +
            "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$LATITUDE REAL," +
            "$LONGITUDE REAL," +
            "$TIMESTAMP INTEGER," +
            "$TICK_TIMESTAMP INTEGER," +
            "$SPEED_KMH REAL," +
            "$MIDSPEED REAL," +
            "$COURSE REAL," +
            "$HEIGHT INTEGER," +
            "$ACCELERATION REAL," +
            "$DECELERATION REAL," +
            "$LATERAL REAL," +
            "$YAW REAL," +
            "$TOTAL_METERS REAL," +
            "$ESTABLISHED_INDEXA INTEGER," +
            "$ESTABLISHED_INDEXB INTEGER," +
            "$START_DATE STRING," +
            "$END_DATE STRING," +
            "$UNIQUE_ID INTEGER," +
            "$NUMBER INTEGER," +
            "$DEVICE_ID STRING," +
            "$ACCELERATION_X REAL," +
            "$ACCELERATION_Y REAL," +
            "$ACCELERATION_Z REAL," +
            "$GYROSCOPE_X REAL," +
            "$GYROSCOPE_Y REAL," +
            "$GYROSCOPE_Z REAL," +
            "$ACCELERATION_X_ORIGINAL REAL," +
            "$ACCELERATION_Y_ORIGINAL REAL," +
            "$ACCELERATION_Z_ORIGINAL REAL," +
            "$GYROSCOPE_X_ORIGINAL REAL," +
            "$GYROSCOPE_Y_ORIGINAL REAL," +
            "$GYROSCOPE_Z_ORIGINAL REAL," +
            "$ACCURACY REAL" +
            " );"

    /**
     * V7 layout plus SCREEN_ON and SCREEN_BLOCKED, for 36 columns.
     */
    fun getCreateTableQuery_V9() = "CREATE TABLE $TABLE " +
            " ( " +
            "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$LATITUDE REAL," +
            "$LONGITUDE REAL," +
            "$TIMESTAMP INTEGER," +
            "$TICK_TIMESTAMP INTEGER," +
            "$SPEED_KMH REAL," +
            "$MIDSPEED REAL," +
            "$COURSE REAL," +
            "$HEIGHT INTEGER," +
            "$ACCELERATION REAL," +
            "$DECELERATION REAL," +
            "$LATERAL REAL," +
            "$YAW REAL," +
            "$TOTAL_METERS REAL," +
            "$ESTABLISHED_INDEXA INTEGER," +
            "$ESTABLISHED_INDEXB INTEGER," +
            "$START_DATE STRING," +
            "$END_DATE STRING," +
            "$UNIQUE_ID INTEGER," +
            "$NUMBER INTEGER," +
            "$DEVICE_ID STRING," +
            "$ACCELERATION_X REAL," +
            "$ACCELERATION_Y REAL," +
            "$ACCELERATION_Z REAL," +
            "$GYROSCOPE_X REAL," +
            "$GYROSCOPE_Y REAL," +
            "$GYROSCOPE_Z REAL," +
            "$ACCELERATION_X_ORIGINAL REAL," +
            "$ACCELERATION_Y_ORIGINAL REAL," +
            "$ACCELERATION_Z_ORIGINAL REAL," +
            "$GYROSCOPE_X_ORIGINAL REAL," +
            "$GYROSCOPE_Y_ORIGINAL REAL," +
            "$GYROSCOPE_Z_ORIGINAL REAL," +
            "$ACCURACY REAL," +
            "$SCREEN_ON INTEGER," +
            "$SCREEN_BLOCKED INTEGER" +
            " );"

    /**
     * V9 layout plus VEHICLE_INDICATORS as the 37th and last column. Each builder spells out its
     * full list, so a change to any earlier column has to be copied into all four.
     */
    fun getCreateTableQuery_V10() = "CREATE TABLE $TABLE " +
            " ( " +
            "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$LATITUDE REAL," +
            "$LONGITUDE REAL," +
            "$TIMESTAMP INTEGER," +
            "$TICK_TIMESTAMP INTEGER," +
            "$SPEED_KMH REAL," +
            "$MIDSPEED REAL," +
            "$COURSE REAL," +
            "$HEIGHT INTEGER," +
            "$ACCELERATION REAL," +
            "$DECELERATION REAL," +
            "$LATERAL REAL," +
            "$YAW REAL," +
            "$TOTAL_METERS REAL," +
            "$ESTABLISHED_INDEXA INTEGER," +
            "$ESTABLISHED_INDEXB INTEGER," +
            "$START_DATE STRING," +
            "$END_DATE STRING," +
            "$UNIQUE_ID INTEGER," +
            "$NUMBER INTEGER," +
            "$DEVICE_ID STRING," +
            "$ACCELERATION_X REAL," +
            "$ACCELERATION_Y REAL," +
            "$ACCELERATION_Z REAL," +
            "$GYROSCOPE_X REAL," +
            "$GYROSCOPE_Y REAL," +
            "$GYROSCOPE_Z REAL," +
            "$ACCELERATION_X_ORIGINAL REAL," +
            "$ACCELERATION_Y_ORIGINAL REAL," +
            "$ACCELERATION_Z_ORIGINAL REAL," +
            "$GYROSCOPE_X_ORIGINAL REAL," +
            "$GYROSCOPE_Y_ORIGINAL REAL," +
            "$GYROSCOPE_Z_ORIGINAL REAL," +
            "$ACCURACY REAL," +
            "$SCREEN_ON INTEGER," +
            "$SCREEN_BLOCKED INTEGER," +
            "$VEHICLE_INDICATORS TEXT" +
            " );"
}
