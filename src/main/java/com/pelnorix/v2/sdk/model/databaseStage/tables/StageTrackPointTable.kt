/*
 * Names the columns of a per-point table and builds two CREATE TABLE statements for it, with rows
 * keyed by an autoincrementing integer ID so many points can share one unique_id.
 * getCreateTableQuery emits 19 columns, and getCreateTableQueryV3 emits those same 19 plus
 * cornering, for 20. Both statements create the same table name without IF NOT EXISTS, so only one
 * can run against a given database.
 */
package com.pelnorix.v2.sdk.model.databaseStage.tables

internal object StageTrackPointTable {
    const val TABLE = "StageTrackPointTable"

    const val ID = "ID"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val TIMESTAMP = "timestamp"
    const val SPEED_KMH = "speed_kmh"
    const val MIDSPEED = "midSpeed"
    const val COURSE = "course"
    const val HEIGHT = "height"

    const val LATERAL = "lateral"
    const val YAW = "yaw"
    const val TOTAL_METERS = "total_meters"
    const val UNIQUE_ID = "unique_id"

    /**
     * The column is dev_id here, while most other stage tables use device_id, so queries spanning
     * tables must use each table's own constant.
     */
    const val DEVICE_ID = "dev_id"
    const val NUMBER = "number"

    const val ALERT_TYPE = "alert_type"

    const val ALERT_VALUE = "alert_value"
    const val SPEED_TYPE = "speed_type"

    const val PHONE_USAGE = "phone_usage"
    const val SPEED_LIMIT = "speed_limit"

    /**
     * Only getCreateTableQueryV3 creates this column; a table built by getCreateTableQuery has no
     * cornering column to read or write.
     */
    const val CORNERING = "cornering"

    fun getCreateTableQuery(): String {
        var query = "CREATE TABLE $TABLE "
        query += " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT, "
        query += "$LATITUDE REAL,"
        query += "$LONGITUDE REAL,"
        query += "$TIMESTAMP DATETIME,"
        query += "$SPEED_KMH REAL,"
        query += "$MIDSPEED REAL,"
        query += "$COURSE REAL,"
        query += "$HEIGHT REAL,"
        query += "$LATERAL REAL,"
        query += "$YAW REAL,"
        query += "$TOTAL_METERS REAL,"
        query += "$UNIQUE_ID STRING,"
        query += "$DEVICE_ID STRING,"
        query += "$NUMBER INTEGER,"
        query += "$ALERT_TYPE STRING,"
        query += "$ALERT_VALUE REAL,"
        query += "$SPEED_TYPE STRING,"
        query += "$SPEED_LIMIT INTEGER,"
        // speed_limit is emitted before phone_usage, the reverse of the constant declarations, so
        // code relying on column position follows this order.
        query += "$PHONE_USAGE INTEGER"
        query += " );"
        return query
    }

    fun getCreateTableQueryV3(): String {
        var query = "CREATE TABLE $TABLE "
        query += " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT, "
        query += "$LATITUDE REAL,"
        query += "$LONGITUDE REAL,"
        query += "$TIMESTAMP DATETIME,"
        query += "$SPEED_KMH REAL,"
        query += "$MIDSPEED REAL,"
        query += "$COURSE REAL,"
        query += "$HEIGHT REAL,"
        query += "$LATERAL REAL,"
        query += "$YAW REAL,"
        query += "$TOTAL_METERS REAL,"
        query += "$UNIQUE_ID STRING,"
        query += "$DEVICE_ID STRING,"
        query += "$NUMBER INTEGER,"
        query += "$ALERT_TYPE STRING,"
        query += "$ALERT_VALUE REAL,"
        query += "$SPEED_TYPE STRING,"
        query += "$SPEED_LIMIT INTEGER,"
        query += "$PHONE_USAGE INTEGER,"
        query += "$CORNERING INTEGER"
        query += " );"
        return query
    }
}
