/*
 * Maps a TrackTagForDb to a StorIO delete on StageTrackTagTable, matching unique_id to trackId and
 * dev_id to deviceId.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb

class StageTrackTagsStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackTagForDb>() {
    override fun mapToDeleteQuery(obj: TrackTagForDb): DeleteQuery {
        // The tag name is not part of the clause, so all tags of that track and device are
        // removed.
        return DeleteQuery.builder()
                .table("StageTrackTagTable")
                .where("unique_id=?" + " AND dev_id=?")
                .whereArgs(obj.trackId, obj.deviceId)
                .build()
    }
}
