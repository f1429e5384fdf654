/*
 * Names the columns of the track table and builds four CREATE TABLE layouts, each repeating the
 * earlier columns and appending one more: V5 adds start_date, V7 stop_reason and V11 start_reason.
 * STATE maps track states to the integer codes kept in track_state.
 */
package com.pelnorix.v2.sdk.model.database.tables

object TrackTable {
    const val TABLE = "TrackTable"

    const val ID = "id"
    /**
     * Because TRACK_ID is UNIQUE, a plain insert of a second row with the same track id fails.
     */
    const val TRACK_ID = "track_id"
    const val TRACK_STATE = "track_state"
    const val START_DATE = "start_date"
    const val STOP_REASON = "stop_reason"
    const val START_REASON = "start_reason"

    fun getCreateTableQuery() = "CREATE TABLE " +
            TABLE +
            "( " +
            "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$TRACK_ID INTEGER UNIQUE," +
            "$TRACK_STATE INTEGER" +
            " );"

    /**
     * LONG is not a SQLite type keyword and gets NUMERIC affinity, so integer start dates are
     * still stored as integers.
     */
    fun getCreateTableQueryV5() = "CREATE TABLE " +
            TABLE +
            "( " +
            "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$TRACK_ID INTEGER UNIQUE, " +
            "$TRACK_STATE INTEGER, " +
            "$START_DATE LONG" +
            " );"

    fun getCreateTableQueryV7() = "CREATE TABLE " +
            TABLE +
            "( " +
            "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$TRACK_ID INTEGER UNIQUE, " +
            "$TRACK_STATE INTEGER, " +
            "$START_DATE LONG," +
            "$STOP_REASON TEXT" +
            " );"

    fun getCreateTableQueryV11() = "CREATE TABLE " +
            TABLE +
            "( " +
            "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$TRACK_ID INTEGER UNIQUE, " +
            "$TRACK_STATE INTEGER, " +
            "$START_DATE LONG," +
            "$STOP_REASON TEXT," +
            "$START_REASON TEXT" +
            " );"

    /**
     * The value, not the ordinal, is what maps to track_state; for example STOPPED is written as
     * 2.
     */
    enum class STATE(val value: Int) {
        RUNNING(1),
        STOPPED(2),
        SENT(3),
        FAILED_TO_SEND(4)
    }
}
