/*
 * Gives StorIO the delete query for a RangeSpeedDb, which removes rows from RangeSpeedTable by
 * UNIQUE_ID alone.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb

class EventRangeSpeedStorIOSQLiteDeleteResolver : DefaultDeleteResolver<RangeSpeedDb>() {

    /**
     * Matching on UNIQUE_ID only means that every row with that id goes, whatever its type or
     * timeStart.
     */
    override fun mapToDeleteQuery(obj: RangeSpeedDb): DeleteQuery =
        DeleteQuery.builder()
            .table("RangeSpeedTable")
            .where("UNIQUE_ID= ? ")
            .whereArgs(obj.uniqueId)
            .build()
}
