/*
 * Holds the CREATE TABLE statement for HeartbeatTable, which keeps each entry as JSON text.
 * Because of NOT NULL, a row without heartbeat_json is rejected.
 */
package com.pelnorix.v2.sdk.model.database.tables

object HeartbeatTable {

    const val ID = "id"
    const val HEARTBEAT_JSON = "heartbeat_json"
    const val TABLE = "HeartbeatTable"

    val createTableQuery: String
        get() =
            "CREATE TABLE $TABLE( " +
                    "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$HEARTBEAT_JSON TEXT NOT NULL" +
                    " );"
}
