/*
 * Stores and reads the rows of SampleTable, where unique_id groups samples into tracks and ID
 * names one sample. Each method runs a blocking StorIO put, get or delete on the shared Database
 * instance. Results come back as lists, arrays, a nullable single sample, a row count, or a triple
 * that is built in memory from the loaded samples.
 */
package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.TrackSample

class TrackSamplesDao(
    private val database: Database
) {
    // region samples
    fun insertSample(sample: TrackSample): Pair<Boolean, Long> {
        // Reports whether the put inserted a new row, together with the id that StorIO reports for
        // the insert. false means the put was resolved as an update.
        return database.getInstance().put().`object`(sample).prepare().executeAsBlocking().run {
            wasInserted() to insertedId()
        }
    }

    /**
     * Deletes every sample of trackId; the event tables are cleared separately.
     */
    fun deleteSamples(trackId: Long): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("SampleTable")
                    .where("unique_id = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Has no where clause, so every row of SampleTable is deleted and the count of all removed
     * rows is returned.
     */
    fun deleteAll(): Int {
        return this
            .database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery
                    .builder()
                    .table("SampleTable")
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Counts all rows of SampleTable, across every track.
     */
    fun count(): Int {
        return this
            .database
            .getInstance()
            .get()
            .numberOfResults()
            .withQuery(
                Query
                    .builder()
                    .table("SampleTable")
                    .build()
            )
            .prepare()
            .executeAsBlocking()
    }

    /**
     * GROUP BY unique_id returns one row per track. SQLite fills that row's other columns from one
     * member of the group, with no ordering guaranteed.
     */
    fun groupedTracks(): List<TrackSample> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(TrackSample::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("SampleTable")
                    .groupBy("unique_id")
                    .build()
            )
            .prepare()
            .executeAsBlocking()
    }

    /**
     * Sorting by timestamp gives the samples of the track in ascending time order.
     */
    fun selectSamplesByTrackId(id: Long): Array<TrackSample> {
        return this
            .database
            .getInstance()
            .get()
            .listOfObjects(TrackSample::class.java)
            .withQuery(
                Query
                    .builder()
                    .table("SampleTable")
                    .where("unique_id = ?")
                    .whereArgs(id)
                    .orderBy("timestamp")
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Matches the row id, not the track id, and returns null when no row has that ID.
     */
    fun selectSampleById(id: Long): TrackSample? {
        return database.getInstance().get().`object`(
            TrackSample::class.java
        ).withQuery(
            Query.builder()
                .table("SampleTable")
                .where("ID = ?")
                .whereArgs(id)
                .build()
        ).prepare()
            .executeAsBlocking()
    }

    /**
     * Loads every sample of the track into memory, then derives the triple (earliest timestamp ×
     * 1000, latest timestamp × 1000, sample count).
     */
    fun countWithDatesByTrackId(id: Long): Triple<Long, Long, Int> {
        return database.getInstance().get().listOfObjects(
            TrackSample::class.java
        ).withQuery(
            Query.builder()
                .table("SampleTable")
                .where("unique_id = ?")
                .whereArgs(id)
                .build()
        ).prepare().executeAsBlocking().let { samples ->
            val countSamples = samples.size
            // Uses minByOrNull rather than the query order because this query has no orderBy.
            val firstSample = samples.minByOrNull { it.timestamp }
            val lastSample = samples.maxByOrNull { it.timestamp }

            // Both results are null only when the list is empty, so the two checks fail together.
            if (firstSample != null && lastSample != null) {
                // Timestamps 5, 2 and 9 give Triple(2000, 9000, 3).
                Triple(
                    firstSample.timestamp * 1000,
                    lastSample.timestamp * 1000,
                    countSamples
                )
            } else {
                // A track with no samples gives all zeros, which callers cannot tell apart from
                // real zero timestamps.
                Triple(0L, 0L, 0)
            }
        }
    }
    // endregion
}
