/*
 * Builds the delete query StorIO runs for a RangeLateralDb, targeting RangeLateralTable.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb

class EventRangeLateralStorIOSQLiteDeleteResolver : DefaultDeleteResolver<RangeLateralDb>() {
    override fun mapToDeleteQuery(obj: RangeLateralDb): DeleteQuery {
        // Filters on UNIQUE_ID alone, so all rows sharing that id are removed regardless of their
        // other columns.
        return DeleteQuery.builder()
                .table("RangeLateralTable")
                .where("UNIQUE_ID= ? ")
                .whereArgs(obj.uniqueId)
                .build()
    }
}
