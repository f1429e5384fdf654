package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb

/**
 * Use default StorIOSQLite resolver for SQLite put operation
 * Has to specify all public fields for data object that is about to be inserted
 *
 * - Creates InsertQuery and UpdateQuery with preset parameters.
 * - Both InsertQuery and UpdateQuery can be mapped to ContentValues
 * - InsertQuery/UpdateQuery is low-level representation of Insert/Update operation in SQL
 */
class StageShortTrackStorIOSQLitePutResolver : DefaultPutResolver<ShortTrackForDb>() {

    /**
     * An insert needs no where clause, because the row's key columns come from mapToContentValues.
     */
    override fun mapToInsertQuery(`object`: ShortTrackForDb): InsertQuery {
        return InsertQuery.builder()
                .table("StageShortTrackTable")
                .build()
    }

    /**
     * Put uses the rows matching this clause to choose between update and insert, so rows are
     * keyed by the track and device pair.
     */
    override fun mapToUpdateQuery(`object`: ShortTrackForDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("StageShortTrackTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(`object`.trackId, `object`.deviceId)
                .build()
    }

    /**
     * Update also writes unique_id and device_id. They equal the where arguments, so the row's key
     * does not change.
     */
    override fun mapToContentValues(obj: ShortTrackForDb): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("device_id", obj.deviceId)
        contentValues.put("unique_id", obj.trackId)
        contentValues.put("date_updated", obj.dateUpdated)
        return contentValues
    }

}
