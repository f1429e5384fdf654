/*
 * Supplies StorIO's delete query for a RangeVerticalDb, which clears rows of RangeVerticalTable
 * that carry the object's UNIQUE_ID.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb

class EventRangeVerticalStorIOSQLiteDeleteResolver : DefaultDeleteResolver<RangeVerticalDb>() {

    /**
     * Unlike the put key, only UNIQUE_ID is compared, so all rows sharing that id are removed
     * together.
     */
    override fun mapToDeleteQuery(obj: RangeVerticalDb): DeleteQuery =
        DeleteQuery.builder()
            .table("RangeVerticalTable")
            .where("UNIQUE_ID= ? ")
            .whereArgs(obj.uniqueId)
            .build()
}
