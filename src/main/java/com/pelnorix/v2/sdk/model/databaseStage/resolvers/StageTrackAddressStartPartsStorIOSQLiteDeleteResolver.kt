package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb

/**
 * Use default StorIOSQLite resolver for SQLite delete operation
 *
 * - Creates DeleteQuery with preset parameters.
 * - DeleteQuery is low-level representation of Delete operation for SQLiteDatabase
 */
class StageTrackAddressStartPartsStorIOSQLiteDeleteResolver : DefaultDeleteResolver<AddressStartPartsForDb>() {

    /**
     * Deletes only the row where both unique_id and device_id match. The same track id stored
     * under another device is kept.
     */
    override fun mapToDeleteQuery(obj: AddressStartPartsForDb): DeleteQuery {
        return DeleteQuery.builder()
                .table("StageTrackAddressStartPartsTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(obj.trackId, obj.deviceId)
                .build()
    }

}
