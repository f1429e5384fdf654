/*
 * Builds the delete query StorIO runs for a RangeAccuracyDb, targeting RangeAccuracyTable.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb

class EventRangeAccuracyStorIOSQLiteDeleteResolver : DefaultDeleteResolver<RangeAccuracyDb>() {
    override fun mapToDeleteQuery(obj: RangeAccuracyDb): DeleteQuery {
        // Filters on UNIQUE_ID alone, so all rows with that id go regardless of type or timeStart.
        return DeleteQuery.builder()
                .table("RangeAccuracyTable")
                .where("UNIQUE_ID= ? ")
                .whereArgs(obj.uniqueId)
                .build()
    }
}
