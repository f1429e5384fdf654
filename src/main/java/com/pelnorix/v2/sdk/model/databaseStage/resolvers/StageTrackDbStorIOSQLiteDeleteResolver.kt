package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb

/**
 * Use default StorIOSQLite resolver for SQLite delete operation
 *
 * - Creates DeleteQuery with preset parameters.
 * - DeleteQuery is low-level representation of Delete operation for SQLiteDatabase
 */
class StageTrackDbStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackForDb>() {

    /**
     * Deletes only the row where both unique_id and device_id match. A track with the same id on
     * another device is untouched.
     */
    override fun mapToDeleteQuery(obj: TrackForDb): DeleteQuery {
        return DeleteQuery.builder()
                .table("StageTrackTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(obj.trackId, obj.deviceId)
                .build()
    }

}
