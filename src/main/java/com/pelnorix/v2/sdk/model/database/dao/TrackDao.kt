/*
 * Keeps the lifecycle of recorded tracks in TrackTable, where each track is stored with a
 * track_state, read back filtered by that state, and moved between states. RUNNING tracks become
 * STOPPED through closeOpenedTracks, and any track can be set to SENT or FAILED_TO_SEND by id
 * through closeTrackById or failTrackById. The selects for unsent and stopped tracks then read
 * these states back. Every call goes through the StorIO instance fetched from Database and blocks
 * until it is done, and the class holds no state between calls.
 */
package com.pelnorix.v2.sdk.model.database.dao

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pushtorefresh.storio3.sqlite.queries.RawQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.tables.TrackTable

class TrackDao(
        private val database: Database
) {
    /**
     * Returns whether a new row was created, together with the id the put reported; the put
     * resolver registered for Track decides between insert and update.
     */
    fun insert(track: Track): Pair<Boolean, Long> {
        database.getInstance().put()
                .`object`(track)
                .prepare()
                .executeAsBlocking().let {
                    return Pair(it.wasInserted(), it.insertedId())
                }
    }

    /**
     * Uses the same put as insert but reports only whether an existing row was changed, so it is
     * false when the put inserted a new row instead.
     */
    fun update(track: Track) =
            database.getInstance().put()
                    .`object`(track)
                    .prepare()
                    .executeAsBlocking()
                    .wasUpdated()

    fun count(): Int =
            database.getInstance().get()
                    .numberOfResults()
                    .withQuery(
                            Query.builder()
                                    .table("TrackTable")
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()

    /**
     * Looks up by the id column, while selectByTrackId matches the separate track_id column; both
     * yield null when no row matches.
     */
    fun selectById(id: Int): Track? =
            database.getInstance().get()
                    .`object`(Track::class.java)
                    .withQuery(
                            Query.builder()
                                    .table("TrackTable")
                                    .where("id = ?")
                                    .whereArgs(id)
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()

    fun selectByTrackId(trackId: Int): Track? =
            database.getInstance().get()
                    .`object`(Track::class.java)
                    .withQuery(
                            Query.builder()
                                    .table("TrackTable")
                                    .where("track_id = ?")
                                    .whereArgs(trackId)
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()

    fun select(): Array<Track> =
            database.getInstance().get()
                    .listOfObjects(Track::class.java)
                    .withQuery(
                            Query.builder()
                                    .table("TrackTable")
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()
                    .toTypedArray()

    /**
     * Tracks that still need sending are those that are STOPPED or FAILED_TO_SEND, so RUNNING and
     * SENT tracks are left out.
     */
    fun selectAllUnsentTracks(): Array<Track> =
            database.getInstance().get()
                    .listOfObjects(Track::class.java)
                    .withQuery(
                            Query.builder()
                                    .table("TrackTable")
                                    .where("track_state in(?, ?)")
                                    .whereArgs(
                                            TrackTable.STATE.STOPPED.value,
                                            TrackTable.STATE.FAILED_TO_SEND.value
                                    )
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()
                    .toTypedArray()

    fun selectStoppedTracks(): Array<Track> =
            database.getInstance().get()
                    .listOfObjects(Track::class.java)
                    .withQuery(
                            Query.builder()
                                    .table("TrackTable")
                                    .where("track_state = ?")
                                    .whereArgs(TrackTable.STATE.STOPPED.value)
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()
                    .toTypedArray()

    /**
     * Returns the number of rows removed, which is 0 when no track has that id.
     */
    fun deleteTrack(id: Int) =
            database.getInstance().delete()
                    .byQuery(
                            DeleteQuery.builder()
                                    .table("TrackTable")
                                    .where("id = ?")
                                    .whereArgs(id)
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()
                    .numberOfRowsDeleted()

    /**
     * Moves every RUNNING track to STOPPED in one update and returns the number of rows changed,
     * after which those tracks appear in selectStoppedTracks and selectAllUnsentTracks.
     */
    fun closeOpenedTracks() =
            database.getInstance().lowLevel()
                    .update(
                            UpdateQuery.builder()
                                    .table("TrackTable")
                                    .where("track_state = ?")
                                    .whereArgs(TrackTable.STATE.RUNNING.value)
                                    .build(),
                            ContentValues().apply {
                                put("track_state", TrackTable.STATE.STOPPED.value)
                                // Marks the stop as an interruption in stop_reason, the only
                                // column besides track_state that this update touches.
                                put("stop_reason", "Interrupted")
                            }
                    )

    fun closeTrackById(id: Int) = changeTrackState(id, TrackTable.STATE.SENT)

    fun failTrackById(id: Int) = changeTrackState(id, TrackTable.STATE.FAILED_TO_SEND)

    /**
     * Goes through the lowLevel update with a ContentValues that holds only track_state, so the
     * rest of the row stays as stored instead of being rewritten from a Track object. It returns
     * the number of rows changed, which is 0 for an unknown id.
     */
    private fun changeTrackState(id: Int, trackState: TrackTable.STATE) =
            database.getInstance().lowLevel()
                    .update(
                            UpdateQuery.builder()
                                    .table("TrackTable")
                                    .where("id = ?")
                                    .whereArgs(id)
                                    .build(),
                            ContentValues().apply {
                                put("track_state", trackState.value)
                            }
                    )

    /**
     * Returns the latest start date among RUNNING tracks, or null when none is running; for
     * running tracks started at 1000 and 4000, the sort puts 4000 last, so 4000 is returned.
     */
    fun getRunningTrackStartDate(): Long? = selectRunningTracks()
            .let {
                if (it.isNotEmpty())
                    it.sortedBy { it.startDate }.last().startDate
                else
                    null
            }

    fun selectRunningTracks(): Array<Track> =
            database.getInstance().get()
                    .listOfObjects(Track::class.java)
                    .withQuery(
                            Query.builder()
                                    .table("TrackTable")
                                    .where("track_state = ?")
                                    .whereArgs(TrackTable.STATE.RUNNING.value)
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()
                    .toTypedArray()

    /**
     * Finds the track that started most recently and strictly before untilDate, with SQLite
     * returning the id from the row that holds MAX(start_date). For tracks starting at 100, 200
     * and 300 with untilDate 250, it yields the id of the track started at 200. With untilDate 100
     * no row qualifies, so null comes back.
     */
    fun findNearestLeftTrackId(untilDate: Long): Int? {
        return database.getInstance().lowLevel().rawQuery(
                RawQuery.builder()
                        .query("select id, MAX(start_date) from TrackTable where start_date<$untilDate")
                        .build()
        ).use { cursor ->
            // The aggregate always yields one row; its id is NULL when no track matches
            val idIndex = cursor.getColumnIndex("id")
            if (cursor.moveToFirst() && !cursor.isNull(idIndex)) cursor.getInt(idIndex) else null
        }
    }
}
