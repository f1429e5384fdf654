/*
 * Defines RangeSpeedTable. Unlike the other Range tables it offers only the fuller statement, so
 * every constant here names a column that statement creates.
 */
package com.pelnorix.v2.sdk.model.database.tables

object RangeSpeedTable {

    const val ID = "ID"
    const val TIMESTART = "timeStart"
    const val TABLE = "RangeSpeedTable"
    const val UNIQUE_ID = "UNIQUE_ID"
    const val MAX = "max"
    const val MIN = "min"
    const val QUANTILE_95 = "quantile_95"
    const val QUANTILE_05 = "quantile_05"
    const val MEDIAN = "median"
    const val TYPE = "type"

    /**
     * Nine columns, including max, min, quantile_95, median and quantile_05. It has no IF NOT
     * EXISTS, so running it while the table exists fails.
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
}
