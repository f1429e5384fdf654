/*
 * Maps a TrackPointForDb to a StorIO delete of StageTrackPointTable rows keyed by its trackId and
 * deviceId.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb

class StageTrackPointsStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackPointForDb>() {
    override fun mapToDeleteQuery(obj: TrackPointForDb): DeleteQuery {
        // The clause has no point number or ID, so every point row of that track and device is
        // removed.
        return DeleteQuery.builder()
                .table("StageTrackPointTable")
                .where("unique_id=?" + " AND dev_id=?")
                .whereArgs(obj.trackId, obj.deviceId)
                .build()
    }
}
