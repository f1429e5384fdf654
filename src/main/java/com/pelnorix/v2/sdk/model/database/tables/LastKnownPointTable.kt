/*
 * Defines LastKnownPointTable, where each row keeps coordinates, accuracy, a text point_date and a
 * text point_origin for the TrackTable row named by track_id.
 */
package com.pelnorix.v2.sdk.model.database.tables

object LastKnownPointTable {

    const val ID = "id"
    const val TRACK_ID = "track_id"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val ACCURACY = "accuracy"
    const val POINT_DATE = "point_date"
    const val POINT_ORIGIN = "point_origin"
    const val TABLE = "LastKnownPointTable"

    /**
     * Every column except id is NOT NULL. With SQLite foreign keys enabled, deleting a TrackTable
     * row, as TrackStorIOSQLiteDeleteResolver does, also deletes its points here.
     */
    val createTableQuery: String
        get() =
            "CREATE TABLE $TABLE" +
                    "( " +
                    "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$TRACK_ID INTEGER NOT NULL, " +
                    "$LATITUDE REAL NOT NULL," +
                    "$LONGITUDE REAL NOT NULL," +
                    "$ACCURACY REAL NOT NULL," +
                    "$POINT_DATE TEXT NOT NULL," +
                    "$POINT_ORIGIN TEXT NOT NULL, " +
                    "FOREIGN KEY ($TRACK_ID) REFERENCES TrackTable(id)" +
                    " ON DELETE CASCADE" +
                    " );"
}
