/*
 * Defines RangeLateralTable with two CREATE TABLE statements for the same table name.
 * createTableQuery stores max and min, and createTableQueryV17 also adds quantile_95, median and
 * quantile_05. Without IF NOT EXISTS, only one of the two can be run on a given database.
 */
package com.pelnorix.v2.sdk.model.database.tables

object RangeLateralTable {
    const val ID = "ID"
    const val TIMESTART = "timeStart"
    const val TABLE = "RangeLateralTable"
    const val UNIQUE_ID = "UNIQUE_ID"
    const val MAX = "max"
    const val MIN = "min"
    const val QUANTILE_95 = "quantile_95"
    const val QUANTILE_05 = "quantile_05"
    const val MEDIAN = "median"
    const val TYPE = "type"

    /**
     * Nine columns. QUANTILE_95, MEDIAN and QUANTILE_05 refer to columns that only this statement
     * creates.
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
     * Six columns, with max and min as the only range values.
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
