/*
 * Defines the column names for EventsTable along with four CREATE TABLE statements, each adding
 * columns to the one before: the plain one, then createTableQueryV13, createTableQueryV14 and
 * createTableQueryV17. All four use the same table name without IF NOT EXISTS. A database
 * therefore holds only one of these layouts, and running a second statement fails while the table
 * exists. PURE_DURATION, SPEED_STOP, PREV_EVENT_SPEED and the three _END columns exist only in the
 * later statements, so code that uses those constants needs a table created by a statement that
 * includes them.
 */
package com.pelnorix.v2.sdk.model.database.tables

object EventsTable {

    const val ID = "ID"
    const val TIMESTART = "timeStart"
    const val DURATION = "duration"
    const val PURE_DURATION = "pureDuration"
    const val SPEED_START = "speedStart"
    const val SPEED_STOP = "speedStop"
    const val SPEED_MEDIAN = "speedMedian"
    const val PREV_EVENT_SPEED = "prevEventSpeed"
    const val ACCELERATION_DIRECT = "accelerationDirect"
    const val ACCELERATION_LATERAL = "accelerationLateral"
    const val ACCELERATION_VERTICAL = "accelerationVertical"
    const val ACCELERATION_DIRECT_END = "accelerationDirectEnd"
    const val ACCELERATION_LATERAL_END = "accelerationLateralEnd"
    const val ACCELERATION_VERTICAL_END = "accelerationVerticalEnd"
    const val TABLE = "EventsTable"
    const val UNIQUE_ID = "UNIQUE_ID"
    const val TYPE = "type"

    /**
     * Ten columns. It lacks speedStop, pureDuration, prevEventSpeed and the three _END
     * acceleration columns.
     */
    val createTableQuery: String
        get() =
            "CREATE TABLE $TABLE " +
                    " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " $TIMESTART REAL," +
                    "$DURATION REAL," +
                    "$SPEED_START REAL," +
                    "$SPEED_MEDIAN REAL," +
                    "$ACCELERATION_DIRECT REAL," +
                    "$ACCELERATION_LATERAL REAL," +
                    "$ACCELERATION_VERTICAL REAL," +
                    "$UNIQUE_ID INTEGER," +
                    "$TYPE TEXT );"

    /**
     * Adds speedStop after speedStart, giving eleven columns.
     */
    val createTableQueryV13: String
        get() =
            "CREATE TABLE $TABLE " +
                    " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " $TIMESTART REAL," +
                    "$DURATION REAL," +
                    "$SPEED_START REAL," +
                    "$SPEED_STOP REAL," +
                    "$SPEED_MEDIAN REAL," +
                    "$ACCELERATION_DIRECT REAL," +
                    "$ACCELERATION_LATERAL REAL," +
                    "$ACCELERATION_VERTICAL REAL," +
                    "$UNIQUE_ID INTEGER," +
                    "$TYPE TEXT );"

    /**
     * Adds pureDuration after duration, giving twelve columns.
     */
    val createTableQueryV14: String
        get() =
            "CREATE TABLE $TABLE " +
                    " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " $TIMESTART REAL," +
                    "$DURATION REAL," +
                    "$PURE_DURATION REAL," +
                    "$SPEED_START REAL," +
                    "$SPEED_STOP REAL," +
                    "$SPEED_MEDIAN REAL," +
                    "$ACCELERATION_DIRECT REAL," +
                    "$ACCELERATION_LATERAL REAL," +
                    "$ACCELERATION_VERTICAL REAL," +
                    "$UNIQUE_ID INTEGER," +
                    "$TYPE TEXT );"

    /**
     * Adds prevEventSpeed and the three _END acceleration columns to the createTableQueryV14
     * layout, giving sixteen columns in all.
     */
    val createTableQueryV17: String
        get() =
            "CREATE TABLE $TABLE " +
            " ( $ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            " $TIMESTART REAL," +
            "$DURATION REAL," +
            "$PURE_DURATION REAL," +
            "$SPEED_START REAL," +
            "$SPEED_STOP REAL," +
            "$SPEED_MEDIAN REAL," +
            "$PREV_EVENT_SPEED REAL," +
            "$ACCELERATION_DIRECT REAL," +
            "$ACCELERATION_LATERAL REAL," +
            "$ACCELERATION_VERTICAL REAL," +
            "$ACCELERATION_DIRECT_END REAL," +
            "$ACCELERATION_LATERAL_END REAL," +
            "$ACCELERATION_VERTICAL_END REAL," +
            "$UNIQUE_ID INTEGER," +
            "$TYPE TEXT );"
}
