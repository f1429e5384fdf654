/*
 * Names the columns of a tag table and builds its CREATE TABLE statement; rows get an
 * autoincrementing ID and unique_id carries no UNIQUE constraint, so several tags can share one
 * unique_id.
 */
package com.pelnorix.v2.sdk.model.databaseStage.tables

internal object StageTrackTagTable {
    const val TABLE = "StageTrackTagTable"

    const val ID = "ID"
    const val NAME = "name"
    const val SOURCETYPE = "sourceType"
    const val UNIQUE_ID = "unique_id"
    const val DEVICE_ID = "dev_id"
    const val SOURCE = "source"

    fun getCreateTableQuery(): String {
        var query = "CREATE TABLE $TABLE "
        query += " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT, "
        query += "$NAME STRING,"
        query += "$SOURCETYPE STRING,"
        query += "$UNIQUE_ID STRING,"
        query += "$DEVICE_ID STRING,"
        query += "$SOURCE STRING"
        query += " );"
        return query
    }
}
