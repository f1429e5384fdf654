/*
 * Maps one recorded track's event data to and from the database: one event table, start point and
 * stop point tables, and five range tables (direct, lateral, vertical, accuracy, speed). Each
 * method takes the StorIO instance from the shared Database, builds a put, get or delete, and runs
 * it with executeAsBlocking, so every call blocks the calling thread until SQLite finishes. Rows
 * of all tables are tied to a track by the UNIQUE_ID column. The detail tables are read back by
 * UNIQUE_ID, type and timeStart together. Deletes clear one table at a time, so removing a whole
 * track takes every delete method.
 */
package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb

/**
 * Holds nothing but the Database handle and calls getInstance() anew on every operation, so it
 * wraps no group of calls in one transaction.
 */
class TrackEventsDao(
    private val database: Database,
) {
    // region events
    fun createEvents(events: Array<TrackEventDb>): Int {
        // Writes all events in one StorIO put and returns numberOfInserts(). Any object the put
        // resolves as an update is still written but not counted, so the result can be lower than
        // events.size. The array is turned into a new mutable list because objects() takes a
        // collection.
        return this.database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()
            .numberOfInserts()
    }

    /**
     * Same put pattern for start points: three points of which one is resolved as an update return
     * 2.
     */
    fun createStartPoints(events: Array<TrackEventStartPointDb>): Int {
        return this.database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()
            .numberOfInserts()
    }

    /**
     * Writes the TrackEventStopPointDb rows that selectEndPointsForTrackId reads and
     * deleteEventsEndPoints clears, both on EventsStopPointTable.
     */
    fun createEndPoints(events: Array<TrackEventStopPointDb>): Int {
        return this.database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()
            .numberOfInserts()
    }

    /**
     * Writes direct range rows. selectRangeDirectForTrackId finds them again only when the stored
     * type and timeStart equal the values its caller passes.
     */
    fun createRangeDirects(events: Array<RangeDirectDb>): Int {
        return this.database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()
            .numberOfInserts()
    }

    /**
     * Writes lateral range rows. The returned count covers inserted rows only.
     */
    fun createRangeLaterals(events: Array<RangeLateralDb>): Int {
        return this.database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()
            .numberOfInserts()
    }

    /**
     * Writes vertical range rows. Updated rows are not part of the returned count.
     */
    fun createRangeVerticals(events: Array<RangeVerticalDb>): Int {
        return this.database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()
            .numberOfInserts()
    }

    /**
     * Writes accuracy range rows, read back from RangeAccuracyTable by
     * selectRangeAccuracyForTrackId.
     */
    fun createRangeAccuracy(events: Array<RangeAccuracyDb>): Int {
        return this.database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()
            .numberOfInserts()
    }

    /**
     * Writes speed range rows, read back from RangeSpeedTable by selectRangeSpeedForTrackId.
     */
    fun createRangeSpeed(events: Array<RangeSpeedDb>): Int {
        return this.database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()
            .numberOfInserts()
    }

    /**
     * Returns every event row whose UNIQUE_ID equals trackId, in whatever order SQLite yields,
     * since no orderBy is set. No match gives an empty array. trackId is an Int here, while the
     * delete methods take a Long.
     */
    fun selectEventsForTrackId(trackId: Int): Array<TrackEventDb> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(TrackEventDb::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("EventsTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Requires all three columns to match. timeStart is bound as a Double and compared with =, so
     * only an exactly equal stored value matches: 12.5 finds a row stored as 12.5, but a row
     * stored as 12.50001 is not returned.
     */
    fun selectStartPointsForTrackId(trackId: Int, type: String, timeStart: Double): Array<TrackEventStartPointDb> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(TrackEventStartPointDb::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("EventsStartPointTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Reads stop points from EventsStopPointTable with the same three-column filter as start
     * points, so a stop point is found only under the same type and exact timeStart it was stored
     * with.
     */
    fun selectEndPointsForTrackId(trackId: Int, type: String, timeStart: Double): Array<TrackEventStopPointDb> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(TrackEventStopPointDb::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("EventsStopPointTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Direct ranges for one track, type and exact timeStart. The result is empty when any of the
     * three values differs.
     */
    fun selectRangeDirectForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeDirectDb> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(RangeDirectDb::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("RangeDirectTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Lateral ranges, filtered the same way as the other range reads. No ordering is applied.
     */
    fun selectRangeLateralForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeLateralDb> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(RangeLateralDb::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("RangeLateralTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Vertical ranges for the given track, type and exact timeStart.
     */
    fun selectRangeVerticalForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeVerticalDb> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(RangeVerticalDb::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("RangeVerticalTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Accuracy ranges for the given track, type and exact timeStart.
     */
    fun selectRangeAccuracyForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeAccuracyDb> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(RangeAccuracyDb::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("RangeAccuracyTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Speed ranges for the given track, type and exact timeStart.
     */
    fun selectRangeSpeedForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeSpeedDb> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(RangeSpeedDb::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("RangeSpeedTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Deletes every event row of trackId and returns how many were removed, or 0 when the track
     * has none. Start point, stop point and range rows stay until their own delete methods run.
     */
    fun deleteEvents(trackId: Long): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("EventsTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Clears all start points of the track, whatever their type or timeStart.
     */
    fun deleteEventsStartPoints(trackId: Long): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("EventsStartPointTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Clears all rows of EventsStopPointTable for the track and returns the number removed.
     */
    fun deleteEventsEndPoints(trackId: Long): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("EventsStopPointTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Clears the direct range rows of the track, across all types and start times.
     */
    fun deleteRangeDirects(trackId: Long): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("RangeDirectTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Clears the lateral range rows of the track.
     */
    fun deleteRangeLaterals(trackId: Long): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("RangeLateralTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Clears the vertical range rows of the track.
     */
    fun deleteRangeVerticals(trackId: Long): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("RangeVerticalTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Clears the accuracy range rows of the track.
     */
    fun deleteRangeAccuracy(trackId: Long): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("RangeAccuracyTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Clears the speed range rows of the track; the count is 0 if none were stored.
     */
    fun deleteRangeSpeed(trackId: Long): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("RangeSpeedTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }
    // endregion
}
