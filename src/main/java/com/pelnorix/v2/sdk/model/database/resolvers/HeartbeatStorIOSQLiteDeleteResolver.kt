/*
 * Builds the delete for a Heartbeat, removing the HeartbeatTable row whose id equals the object's
 * id; an id that matches no row deletes nothing.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.Heartbeat

class HeartbeatStorIOSQLiteDeleteResolver : DefaultDeleteResolver<Heartbeat>() {

    override fun mapToDeleteQuery(heartbeat: Heartbeat): DeleteQuery {
        return DeleteQuery.builder()
                .table("HeartbeatTable")
                .where("id= ? ")
                .whereArgs(heartbeat.id)
                .build()
    }
}
