/*
 * Holds the table and column names for a three-column table and builds its CREATE TABLE statement,
 * keyed by unique_id.
 */
package com.pelnorix.v2.sdk.model.databaseStage.tables

internal object StageShortTrackTable {
    const val TABLE = "StageShortTrackTable"
    const val UNIQUE_ID = "unique_id"
    const val DEVICE_ID = "device_id"
    const val DATE_UPDATED = "date_updated"

    fun getCreateTableQuery(): String {
        var query = "CREATE TABLE $TABLE ( "
        // UNIQUE PRIMARY KEY means a second row with the same unique_id violates the constraint.
        query = query + "$UNIQUE_ID STRING UNIQUE PRIMARY KEY, "
        query = query + "$DEVICE_ID STRING,"
        query = query + "$DATE_UPDATED DATETIME"
        query += " );"
        return query
    }
}
