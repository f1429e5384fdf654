/*
 * Names the RangeVerticalTable columns and builds its CREATE TABLE statements: a base layout of
 * start time, max, min, an integer id and a text type, and a wider one that also holds two
 * quantiles and a median as REAL values.
 */
package com.pelnorix.v2.sdk.model.database.tables

object RangeVerticalTable{
    const val TABLE = "RangeVerticalTable"

    const val ID = "ID"
    const val TIMESTART = "timeStart"
    const val MAX = "max"
    const val MIN = "min"
    const val UNIQUE_ID = "UNIQUE_ID"
    const val TYPE = "type"

    const val QUANTILE_95 = "quantile_95"
    const val MEDIAN = "median"
    const val QUANTILE_05 = "quantile_05"

    fun getCreateTableQuery() = "CREATE TABLE ${RangeVerticalTable.TABLE} " +
            " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT, ${TIMESTART} REAL,${MAX} REAL," +
            "${MIN} REAL," +
            "${UNIQUE_ID} INTEGER," +
            "${TYPE} TEXT" +
            " );"

    /**
     * Adds the three statistic columns between MIN and UNIQUE_ID, so column positions after MIN
     * shift.
     */
    fun getCreateTableQueryV17() = "CREATE TABLE ${RangeVerticalTable.TABLE} " +
            " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT, ${TIMESTART} REAL,${MAX} REAL," +
            "${MIN} REAL," +
            "${QUANTILE_95} REAL," +
            "${MEDIAN} REAL," +
            "${QUANTILE_05} REAL," +
            "${UNIQUE_ID} INTEGER," +
            "${TYPE} TEXT" +
            " );"

}
