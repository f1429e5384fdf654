/*
 * Creates and migrates the local SQLite database that holds staged tracks, their start and finish
 * address parts, track points, short track entries and track tags, all through table classes that
 * supply the CREATE statements. SQLiteOpenHelper compares the version stored in the file with the
 * version passed to the constructor and then calls onCreate for a fresh file or onUpgrade for an
 * older one. onCreate builds the schema of the requested version in one pass, while onUpgrade
 * applies numbered steps in ascending order inside one transaction. The table list in onCreate for
 * versions 4 and 5 and the rebuild step in onUpgrade have to stay the same.
 */
package com.pelnorix.v2.sdk.model.databaseStage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.pelnorix.v2.sdk.model.databaseStage.tables.StageShortTrackTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackAddressFinishPartsTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackAddressStartPartsTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackPointTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackTagTable

/**
 * The name and version both default to the companion values, and the version is kept as a property
 * so that onCreate can choose which schema to build.
 */
class DbHelperStage(context: Context, name: String = DB_NAME_STAGE, val version: Int = DB_STAGE_VERSION): SQLiteOpenHelper(context, name, null, version){
    companion object {
        val DB_NAME_STAGE = "raxel_tracking_stage_db"

        /**
         * SQLiteOpenHelper compares this number with the version stored in the database file, so
         * raising it makes onUpgrade run on existing installs.
         */
        val DB_STAGE_VERSION = 5
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Branches on the constructor version, not on a fixed latest version. For example, a
        // helper built with version 3 creates the points table from getCreateTableQueryV3 but the
        // track table from the plain query.
        when (version) {
            1 -> {
                db.execSQL(StageTrackTable.getCreateTableQuery())
                db.execSQL(StageTrackAddressStartPartsTable.getCreateTableQuery())
                db.execSQL(StageTrackAddressFinishPartsTable.getCreateTableQuery())
                db.execSQL(StageTrackPointTable.getCreateTableQuery())
                db.execSQL(StageShortTrackTable.getCreateTableQuery())
                Log.d("CACHE", "DB Create tables v1")
            }
            2 -> {
                db.execSQL(StageTrackTable.getCreateTableQuery())
                db.execSQL(StageTrackAddressStartPartsTable.getCreateTableQuery())
                db.execSQL(StageTrackAddressFinishPartsTable.getCreateTableQuery())
                db.execSQL(StageTrackPointTable.getCreateTableQuery())
                db.execSQL(StageShortTrackTable.getCreateTableQuery())
                db.execSQL(StageTrackTagTable.getCreateTableQuery())
                Log.d("CACHE", "DB Create tables v2")
            }
            3 -> {
                db.execSQL(StageTrackTable.getCreateTableQuery())
                db.execSQL(StageTrackAddressStartPartsTable.getCreateTableQuery())
                db.execSQL(StageTrackAddressFinishPartsTable.getCreateTableQuery())
                db.execSQL(StageTrackPointTable.getCreateTableQueryV3())
                db.execSQL(StageShortTrackTable.getCreateTableQuery())
                db.execSQL(StageTrackTagTable.getCreateTableQuery())
                Log.d("CACHE", "DB Create tables v3")
            }
            // Versions 4 and 5 share one set of statements, so the column change that step 5 of
            // onUpgrade deals with must already be part of these queries.
            4, 5 -> {
                db.execSQL(StageTrackTable.getCreateTableQueryV4())
                db.execSQL(StageTrackAddressStartPartsTable.getCreateTableQuery())
                db.execSQL(StageTrackAddressFinishPartsTable.getCreateTableQuery())
                db.execSQL(StageTrackPointTable.getCreateTableQueryV3())
                db.execSQL(StageShortTrackTable.getCreateTableQuery())
                db.execSQL(StageTrackTagTable.getCreateTableQuery())
                Log.d("CACHE", "DB Create tables v$version")
            }
            else -> {
                // Any version outside 1 to 5 fails on first creation instead of leaving the
                // database without tables.
                throw IllegalStateException("Unknown database version($version)")
            }
        }
    }

    override fun onUpgrade(db: SQLiteDatabase,
                           oldVersion: Int,
                           newVersion: Int) {
        db.beginTransaction()

        // Each step is guarded by "old below n and new at least n", so a jump runs every step in
        // between, in order. For example, going from 1 to 3 creates the tag table and then adds
        // the cornering column.
        if (oldVersion < 1 && newVersion >= 1) {
            db.execSQL(StageTrackTable.getCreateTableQuery())
            db.execSQL(StageTrackAddressStartPartsTable.getCreateTableQuery())
            db.execSQL(StageTrackAddressFinishPartsTable.getCreateTableQuery())
            db.execSQL(StageTrackPointTable.getCreateTableQuery())
            db.execSQL(StageShortTrackTable.getCreateTableQuery())
            Log.d("CACHE", "DB Update tables")
        }

        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL(StageTrackTagTable.getCreateTableQuery())
        }

        // Adds to an existing points table the cornering column that version 3 creation gets from
        // getCreateTableQueryV3.
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL("ALTER TABLE StageTrackPointTable ADD COLUMN cornering INTEGER;")
        }

        // Moving to 4, and from 4 to 5 (postal_code as TEXT), drops every stage table and rebuilds
        // it, so rows kept under earlier versions are discarded and the earlier steps' changes do
        // not survive; the next sync fills the tables from the server again.
        if (oldVersion < 5 && newVersion >= 4) {
            // IF EXISTS lets this step run whether or not earlier steps created each table. For
            // example, a version 1 file has no tag table yet when moving to 4.
            db.execSQL(deleteTableIfExistsSql("StageTrackTable"))
            db.execSQL(deleteTableIfExistsSql("StageTrackAddressStartPartsTable"))
            db.execSQL(deleteTableIfExistsSql("StageTrackAddressFinishPartsTable"))
            db.execSQL(deleteTableIfExistsSql("StageTrackPointTable"))
            db.execSQL(deleteTableIfExistsSql("StageShortTrackTable"))
            db.execSQL(deleteTableIfExistsSql("StageTrackTagTable"))

            // Same statements as the version 4 and 5 branch of onCreate; keep the two lists matching
            // so upgraded and fresh databases share one schema.
            db.execSQL(StageTrackTable.getCreateTableQueryV4())
            db.execSQL(StageTrackAddressStartPartsTable.getCreateTableQuery())
            db.execSQL(StageTrackAddressFinishPartsTable.getCreateTableQuery())
            db.execSQL(StageTrackPointTable.getCreateTableQueryV3())
            db.execSQL(StageShortTrackTable.getCreateTableQuery())
            db.execSQL(StageTrackTagTable.getCreateTableQuery())
            Log.d("CACHE", "DB Create tables v4 after drop")
        }

        // Marking the transaction successful before endTransaction commits every step together; if
        // this call is left out, endTransaction rolls all of them back.
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * The table name is placed in the SQL text directly, and the only callers in this class pass
     * fixed table names.
     */
    private fun deleteTableIfExistsSql(tableName: String) =
        "DROP TABLE IF EXISTS $tableName"
}
