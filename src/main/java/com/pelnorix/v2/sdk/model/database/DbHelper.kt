/*
 * Creates and migrates the SQLite database of recorded trips through SQLiteOpenHelper, which calls
 * onCreate for a new file and onUpgrade when the stored version is below DB_VERSION. onUpgrade
 * runs its version steps in ascending order inside one transaction. Each step is guarded by
 * oldVersion < N && newVersion >= N, so it fires only for databases that predate it. The steps add
 * columns through addColumn, and one of them creates a whole table.
 */
package com.pelnorix.v2.sdk.model.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.pelnorix.v2.sdk.model.database.tables.EventsStartPointTable
import com.pelnorix.v2.sdk.model.database.tables.EventsStopPointTable
import com.pelnorix.v2.sdk.model.database.tables.EventsTable
import com.pelnorix.v2.sdk.model.database.tables.HeartbeatTable
import com.pelnorix.v2.sdk.model.database.tables.LastKnownPointTable
import com.pelnorix.v2.sdk.model.database.tables.RangeAccuracyTable
import com.pelnorix.v2.sdk.model.database.tables.RangeDirectTable
import com.pelnorix.v2.sdk.model.database.tables.RangeLateralTable
import com.pelnorix.v2.sdk.model.database.tables.RangeSpeedTable
import com.pelnorix.v2.sdk.model.database.tables.RangeVerticalTable
import com.pelnorix.v2.sdk.model.database.tables.SampleTable
import com.pelnorix.v2.sdk.model.database.tables.TrackTable

/**
 * Opens the main database of recorded trips. A fresh database gets the widest variant of every
 * table, the one the resolvers write; onUpgrade adds the columns each versioned query added.
 */
class DbHelper(context: Context): SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    companion object {
        /**
         * File name of the database; a different name would open a new, empty file instead of
         * upgrading the existing one.
         */
        val DB_NAME = "tracking_main_db"

        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as
         * oldVersion; each column the new create queries add needs a step there.
         */
        val DB_VERSION = 17
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(TrackTable.getCreateTableQueryV11())
        db.execSQL(SampleTable.getCreateTableQuery_V10())
        db.execSQL(HeartbeatTable.createTableQuery)
        db.execSQL(LastKnownPointTable.createTableQuery)
        db.execSQL(EventsTable.createTableQueryV17)
        db.execSQL(EventsStartPointTable.createTableQuery)
        db.execSQL(EventsStopPointTable.createTableQuery)
        db.execSQL(RangeDirectTable.createTableQueryV17)
        db.execSQL(RangeLateralTable.createTableQueryV17)
        db.execSQL(RangeVerticalTable.getCreateTableQueryV17())
        db.execSQL(RangeAccuracyTable.createTableQueryV17)
        db.execSQL(RangeSpeedTable.createTableQueryV17)
        Log.d("DB", "DB Create tables v$DB_VERSION")
    }

    override fun onUpgrade(db: SQLiteDatabase,
                           oldVersion: Int,
                           newVersion: Int) {
        // Each step adds what the next versioned create query has over the one before it.
        db.beginTransaction()

        // Trace for a database at version 12 opened with 17: steps 5 to 11 are skipped because 12
        // is not below their thresholds, then steps 13, 14 and 17 run in that order.
        if (oldVersion < 5 && newVersion >= 5) {
            // SQLite gives the type name LONG numeric affinity, so whole numbers stored here are
            // kept as integers.
            addColumn(db, TrackTable.TABLE, TrackTable.START_DATE, "LONG")
        }

        if (oldVersion < 7 && newVersion >= 7) {
            addColumn(db, TrackTable.TABLE, TrackTable.STOP_REASON, "TEXT")
            addColumn(db, SampleTable.TABLE, SampleTable.ACCURACY, "REAL")
        }

        if (oldVersion < 9 && newVersion >= 9) {
            addColumn(db, SampleTable.TABLE, SampleTable.SCREEN_ON, "INTEGER")
            addColumn(db, SampleTable.TABLE, SampleTable.SCREEN_BLOCKED, "INTEGER")
        }

        if (oldVersion < 10 && newVersion >= 10) {
            addColumn(db, SampleTable.TABLE, SampleTable.VEHICLE_INDICATORS, "TEXT")
        }

        if (oldVersion < 11 && newVersion >= 11) {
            addColumn(db, TrackTable.TABLE, TrackTable.START_REASON, "TEXT")
        }

        if (oldVersion < 13 && newVersion >= 13) {
            addColumn(db, EventsTable.TABLE, EventsTable.SPEED_STOP, "REAL")
        }

        if (oldVersion < 14 && newVersion >= 14) {
            addColumn(db, EventsTable.TABLE, EventsTable.PURE_DURATION, "REAL")
        }

        if (oldVersion < 17 && newVersion >= 17) {
            addColumn(db, EventsTable.TABLE, EventsTable.PREV_EVENT_SPEED, "REAL")
            addColumn(db, EventsTable.TABLE, EventsTable.ACCELERATION_DIRECT_END, "REAL")
            addColumn(db, EventsTable.TABLE, EventsTable.ACCELERATION_LATERAL_END, "REAL")
            addColumn(db, EventsTable.TABLE, EventsTable.ACCELERATION_VERTICAL_END, "REAL")
            // All four tables get columns named by RangeDirectTable's constants, so these names
            // must be the ones each table's version-17 create query declares.
            for (table in listOf(RangeDirectTable.TABLE, RangeLateralTable.TABLE, RangeVerticalTable.TABLE, RangeAccuracyTable.TABLE)) {
                addColumn(db, table, RangeDirectTable.QUANTILE_95, "REAL")
                addColumn(db, table, RangeDirectTable.MEDIAN, "REAL")
                addColumn(db, table, RangeDirectTable.QUANTILE_05, "REAL")
            }
            // The speed range table is created whole at this step, with the same query onCreate
            // runs, rather than extended column by column.
            db.execSQL(RangeSpeedTable.createTableQueryV17)
        }

        // Without this mark, endTransaction would roll back every ALTER TABLE made above.
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * ADD COLUMN fails for a column that already exists, so each column belongs to exactly one
     * step; rows already present get NULL in it.
     */
    private fun addColumn(db: SQLiteDatabase, table: String, column: String, type: String) =
        db.execSQL("ALTER TABLE $table ADD COLUMN $column $type")
}
