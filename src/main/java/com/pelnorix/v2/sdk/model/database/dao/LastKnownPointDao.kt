/*
 * Saves batches of last known points and reads back the ones that belong to one track, blocking
 * the calling thread for each StorIO call.
 */
package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint

class LastKnownPointDao(
        private val database: Database
) {
    /**
     * Writes all points in one list put and returns how many became new rows, so updated points
     * are not counted and an empty array yields 0.
     */
    fun createPoints(points: Array<LastKnownPoint>) =
            database.getInstance().put()
                    .objects(points.toMutableList())
                    .prepare()
                    .executeAsBlocking()
                    .numberOfInserts()

    /**
     * Matches on the track_id column, and an empty array means that track has no points.
     */
    fun selectForTrackId(trackId: Int): Array<LastKnownPoint> =
            database.getInstance().get()
                    .listOfObjects(LastKnownPoint::class.java)
                    .withQuery(
                            Query.builder()
                                    .table("LastKnownPointTable")
                                    .where("track_id = ?")
                                    .whereArgs(trackId)
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()
                    .toTypedArray()
}
