/*
 * Defines RangeAccuracyTable with two CREATE TABLE statements for the same table name.
 * createTableQuery stores max and min in each row, while createTableQueryV17 also stores
 * quantile_95, median and quantile_05. Neither uses IF NOT EXISTS, so only one layout can exist at
 * a time.
 */
package com.pelnorix.v2.sdk.model.database.tables

object RangeAccuracyTable {

    const val ID = "ID"
    const val TIMESTART = "timeStart"
    const val TABLE = "RangeAccuracyTable"
    const val UNIQUE_ID = "UNIQUE_ID"
    const val MAX = "max"
    const val MIN = "min"
    const val QUANTILE_95 = "quantile_95"
    const val QUANTILE_05 = "quantile_05"
    const val MEDIAN = "median"
    const val TYPE = "type"

    /**
     * QUANTILE_95, MEDIAN and QUANTILE_05 name columns that exist only when this statement created
     * the table.
     */
    val createTableQueryV17: String
        get() =
            "CREATE TABLE $TABLE " +
                    " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " $TIMESTART REAL," +
                    "$MAX REAL," +
                    "$MIN REAL," +
                    "$QUANTILE_95 REAL," +
                    "$MEDIAN REAL," +
                    "$QUANTILE_05 REAL," +
                    "$UNIQUE_ID INTEGER," +
                    "$TYPE TEXT );"

    /**
     * The six-column layout: ID, timeStart, max, min, UNIQUE_ID and type.
     */
    val createTableQuery: String
        get() =
            "CREATE TABLE $TABLE " +
                    " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " $TIMESTART REAL," +
                    "$MAX REAL," +
                    "$MIN REAL," +
                    "$UNIQUE_ID INTEGER," +
                    "$TYPE TEXT );"
}
