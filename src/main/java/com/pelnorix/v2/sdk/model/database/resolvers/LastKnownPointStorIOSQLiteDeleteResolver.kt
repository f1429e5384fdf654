/*
 * Deletes the LastKnownPointTable row whose id equals the given point's id. Together with the get
 * and put resolvers for this table, it treats id as the only key for last known points.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint

class LastKnownPointStorIOSQLiteDeleteResolver : DefaultDeleteResolver<LastKnownPoint>() {
    override fun mapToDeleteQuery(lastKnownPoint: LastKnownPoint): DeleteQuery {
        return DeleteQuery.builder()
                .table("LastKnownPointTable")
                .where("id= ? ")
                .whereArgs(lastKnownPoint.id)
                .build()
    }
}
