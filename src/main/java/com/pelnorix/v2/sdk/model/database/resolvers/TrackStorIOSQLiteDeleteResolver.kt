/*
 * Tells StorIO which TrackTable row to delete for a Track: the row whose id equals the object's
 * id. When nothing matches, nothing is deleted.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.Track

class TrackStorIOSQLiteDeleteResolver : DefaultDeleteResolver<Track>() {
    override fun mapToDeleteQuery(obj: Track) = DeleteQuery.builder()
            .table("TrackTable")
            .where("id= ? ")
            .whereArgs(obj.id)
            .build()!!
}
