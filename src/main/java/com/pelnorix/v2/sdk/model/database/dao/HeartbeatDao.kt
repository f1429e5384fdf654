/*
 * Stores and reads heartbeat rows in HeartbeatTable through StorIO, and each call runs
 * synchronously on the calling thread via executeAsBlocking. Every method fetches the StorIO
 * instance from Database at call time, so the class keeps no state of its own and the calls can
 * come in any order.
 */
package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.Heartbeat

class HeartbeatDao(
        private val database: Database
) {
    /**
     * Returns whether the put created a new row, paired with the id the put reported; the put
     * resolver mapped to Heartbeat decides between insert and update.
     */
    fun insert(heartbeat: Heartbeat): Pair<Boolean, Long> {
        database.getInstance().put()
                .`object`(heartbeat)
                .prepare()
                .executeAsBlocking().let {
                    return Pair(it.wasInserted(), it.insertedId())
                }
    }

    /**
     * Counts the matching rows with no where clause, without loading them as objects.
     */
    fun count(): Int =
            database.getInstance().get()
                    .numberOfResults()
                    .withQuery(
                            Query.builder()
                                    .table("HeartbeatTable")
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()

    /**
     * Yields how many rows had the given id, so 0 means nothing was removed.
     */
    fun delete(id: Int) =
            database.getInstance().delete()
                    .byQuery(
                            DeleteQuery.builder()
                                    .table("HeartbeatTable")
                                    .where("id = ?")
                                    .whereArgs(id)
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking().numberOfRowsDeleted()

    /**
     * Yields null when no row has the given id.
     */
    fun selectById(id: Int): Heartbeat? =
            database.getInstance().get()
                    .`object`(Heartbeat::class.java)
                    .withQuery(
                            Query.builder()
                                    .table("HeartbeatTable")
                                    .where("id = ?")
                                    .whereArgs(id)
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()

    fun select(): List<Heartbeat> =
            database.getInstance().get()
                    .listOfObjects(Heartbeat::class.java)
                    .withQuery(
                            Query.builder()
                                    .table("HeartbeatTable")
                                    .build()
                    )
                    .prepare()
                    .executeAsBlocking()
}
