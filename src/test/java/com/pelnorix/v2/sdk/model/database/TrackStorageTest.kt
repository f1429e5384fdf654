/*
 * Checks the track database through its DAOs: closing tracks left open, the eight event tables
 * keyed by track id, event type and start time, and the upgrade of a version 5 database. Each DAO
 * runs on a Database over the application's one database file, so rows written by one DAO are read
 * by another. The upgrade test builds the old schema with raw SQLite before any Database opens the
 * file, so the first open has to take the upgrade path.
 */
package com.pelnorix.v2.sdk.model.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackEventsDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.database.tables.EventsStartPointTable
import com.pelnorix.v2.sdk.model.database.tables.EventsStopPointTable
import com.pelnorix.v2.sdk.model.database.tables.EventsTable
import com.pelnorix.v2.sdk.model.database.tables.HeartbeatTable
import com.pelnorix.v2.sdk.model.database.tables.LastKnownPointTable
import com.pelnorix.v2.sdk.model.database.tables.RangeAccuracyTable
import com.pelnorix.v2.sdk.model.database.tables.RangeDirectTable
import com.pelnorix.v2.sdk.model.database.tables.RangeLateralTable
import com.pelnorix.v2.sdk.model.database.tables.RangeVerticalTable
import com.pelnorix.v2.sdk.model.database.tables.SampleTable
import com.pelnorix.v2.sdk.model.database.tables.TrackTable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackStorageTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun closeOpenedTracksStopsRunningTracksAsInterrupted() {
        val dao = TrackDao(Database(context))
        // Track 1 keeps its default state while track 2 is already sent, so only track 1 counts as
        // open.
        dao.insert(Track(trackId = 1, startReason = "Manual"))
        dao.insert(Track(trackId = 2, state = TrackTable.STATE.SENT.value))

        // The return value is the count of tracks closed.
        assertEquals(1, dao.closeOpenedTracks())

        val stopped = dao.selectStoppedTracks()
        assertEquals(listOf(1), stopped.map { it.trackId })
        // Closing sets the stop reason to Interrupted and keeps the start reason.
        assertEquals("Interrupted", stopped[0].stopReason)
        assertEquals("Manual", stopped[0].startReason)
    }

    @Test
    fun eventsOfAllEightTablesAreReadBackAndDeletedByTrack() {
        val dao = TrackEventsDao(Database(context))
        // Both tracks get identical rows, so deleting track 5 can be shown to spare track 6.
        for (track in listOf(5L, 6L)) {
            // All rows of one event share track id, type and this start time, the key the
            // per-table selects take.
            val timeStart = 100.5
            // createEvents returns the count of rows inserted.
            assertEquals(1, dao.createEvents(arrayOf(TrackEventDb(uniqueId = track, type = "braking", timeStart = timeStart, pureDuration = 2.5, accelerationVerticalEnd = 0.7))))
            dao.createStartPoints(arrayOf(TrackEventStartPointDb(uniqueId = track, type = "braking", timeStart = timeStart, latitude = 1.0)))
            dao.createEndPoints(arrayOf(TrackEventStopPointDb(uniqueId = track, type = "braking", timeStart = timeStart, longitude = 2.0)))
            dao.createRangeDirects(arrayOf(RangeDirectDb(uniqueId = track, type = "braking", timeStart = timeStart, median = 3.0)))
            dao.createRangeLaterals(arrayOf(RangeLateralDb(uniqueId = track, type = "braking", timeStart = timeStart, median = 4.0)))
            dao.createRangeVerticals(arrayOf(RangeVerticalDb(uniqueId = track, type = "braking", timeStart = timeStart, median = 5.0)))
            dao.createRangeAccuracy(arrayOf(RangeAccuracyDb(uniqueId = track, type = "braking", timeStart = timeStart, median = 6.0)))
            dao.createRangeSpeed(arrayOf(RangeSpeedDb(uniqueId = track, type = "braking", timeStart = timeStart, quantile_95 = 7.0)))
        }

        val event = dao.selectEventsForTrackId(5).single()
        // A zero delta: each value must come back exactly as stored.
        assertEquals(2.5, event.pureDuration, 0.0)
        assertEquals(0.7, event.accelerationVerticalEnd, 0.0)
        assertEquals(1.0, dao.selectStartPointsForTrackId(5, event.type, event.timeStart).single().latitude, 0.0)
        assertEquals(2.0, dao.selectEndPointsForTrackId(5, event.type, event.timeStart).single().longitude, 0.0)
        assertEquals(3.0, dao.selectRangeDirectForTrackId(5, event.type, event.timeStart).single().median, 0.0)
        assertEquals(4.0, dao.selectRangeLateralForTrackId(5, event.type, event.timeStart).single().median, 0.0)
        assertEquals(5.0, dao.selectRangeVerticalForTrackId(5, event.type, event.timeStart).single().median, 0.0)
        assertEquals(6.0, dao.selectRangeAccuracyForTrackId(5, event.type, event.timeStart).single().median, 0.0)
        assertEquals(7.0, dao.selectRangeSpeedForTrackId(5, event.type, event.timeStart).single().quantile_95, 0.0)

        // Each delete returns the rows removed for track 5, one per table, in the same table order
        // as the inserts.
        val deleted = listOf(dao.deleteEvents(5), dao.deleteEventsStartPoints(5), dao.deleteEventsEndPoints(5),
            dao.deleteRangeDirects(5), dao.deleteRangeLaterals(5), dao.deleteRangeVerticals(5),
            dao.deleteRangeAccuracy(5), dao.deleteRangeSpeed(5))
        assertEquals(List(8) { 1 }, deleted)
        assertEquals(0, dao.selectEventsForTrackId(5).size)
        assertEquals(0, dao.selectRangeSpeedForTrackId(5, "braking", 100.5).size)
        // Track 6's rows survive in both the first and the last table.
        assertEquals(1, dao.selectRangeSpeedForTrackId(6, "braking", 100.5).size)
        assertEquals(1, dao.selectEventsForTrackId(6).size)
    }

    @Test
    fun olderDatabaseIsUpgradedToTheColumnsTheResolversWrite() {
        // The file sits at the path Database opens, so Database finds an existing old database
        // instead of creating a new one.
        val file = context.getDatabasePath(DbHelper.DB_NAME)
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(TrackTable.getCreateTableQueryV5(), SampleTable.getCreateTableQuery(), HeartbeatTable.createTableQuery,
                LastKnownPointTable.createTableQuery, EventsTable.createTableQuery, EventsStartPointTable.createTableQuery,
                EventsStopPointTable.createTableQuery, RangeDirectTable.createTableQuery, RangeLateralTable.createTableQuery,
                RangeVerticalTable.getCreateTableQuery(), RangeAccuracyTable.createTableQuery).forEach { db.execSQL(it) }
            // A track row written straight into the old table, which closeOpenedTracks must still
            // find and close after the upgrade.
            db.insert(TrackTable.TABLE, null, ContentValues().apply { put("track_id", 9); put("track_state", 1) })
            // Version 5 on the file makes the helper run its upgrades when Database opens it.
            db.version = 5
        }

        val database = Database(context)
        val trackDao = TrackDao(database)
        trackDao.closeOpenedTracks()
        assertEquals("Interrupted", trackDao.selectStoppedTracks().single().stopReason)
        val events = TrackEventsDao(database)
        // Fields the DAOs write must round-trip after the upgrade, whichever version added their
        // columns.
        events.createEvents(arrayOf(TrackEventDb(uniqueId = 9, type = "turn", timeStart = 1.0, prevEventSpeed = 8.0)))
        events.createRangeDirects(arrayOf(RangeDirectDb(uniqueId = 9, type = "turn", timeStart = 1.0, quantile_05 = 0.5)))
        events.createRangeSpeed(arrayOf(RangeSpeedDb(uniqueId = 9, type = "turn", timeStart = 1.0)))
        assertEquals(8.0, events.selectEventsForTrackId(9).single().prevEventSpeed, 0.0)
        assertEquals(0.5, events.selectRangeDirectForTrackId(9, "turn", 1.0).single().quantile_05, 0.0)
        assertEquals(1, events.selectRangeSpeedForTrackId(9, "turn", 1.0).size)
        val samples = TrackSamplesDao(database)
        samples.insertSample(TrackSample().apply { uniqueId = 9; accuracy = 4f; screenOn = true; vehicleIndicators = "rpm=900" })
        val sample = samples.selectSamplesByTrackId(9).single()
        // screenOn is written and read back as isScreenOn, checking the boolean mapping through
        // the column.
        assertEquals(true, sample.isScreenOn)
        assertEquals("rpm=900", sample.vehicleIndicators)
    }
}
