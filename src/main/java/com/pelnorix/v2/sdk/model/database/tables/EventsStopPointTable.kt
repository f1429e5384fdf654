/*
 * Has the same columns and statement shape as EventsStartPointTable; only the table name differs.
 */
package com.pelnorix.v2.sdk.model.database.tables

object EventsStopPointTable {

    const val ID = "ID"
    const val TIMESTART = "timeStart"
    const val TABLE = "EventsStopPointTable"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val UNIQUE_ID = "UNIQUE_ID"
    const val TYPE = "type"

    /**
     * ID is an AUTOINCREMENT primary key, so inserts that omit it get a fresh value, and the value
     * of a deleted row is not reused.
     */
    val createTableQuery: String
        get() =
            "CREATE TABLE $TABLE " +
                    " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " $TIMESTART REAL," +
                    "$LATITUDE REAL," +
                    "$LONGITUDE REAL," +
                    "$UNIQUE_ID INTEGER," +
                    "$TYPE TEXT );"

}
