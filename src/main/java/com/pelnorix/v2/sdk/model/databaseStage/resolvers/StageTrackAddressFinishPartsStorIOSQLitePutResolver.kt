package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb

/**
 * Use default StorIOSQLite resolver for SQLite put operation
 * Has to specify all public fields for data object that is about to be inserted
 *
 * - Creates InsertQuery and UpdateQuery with preset parameters.
 * - Both InsertQuery and UpdateQuery can be mapped to ContentValues
 * - InsertQuery/UpdateQuery is low-level representation of Insert/Update operation in SQL
 */
class StageTrackAddressFinishPartsStorIOSQLitePutResolver : DefaultPutResolver<AddressFinishPartsForDb>() {

    /**
     * An insert needs no where clause, because unique_id and device_id arrive through
     * mapToContentValues.
     */
    override fun mapToInsertQuery(`object`: AddressFinishPartsForDb): InsertQuery {
        return InsertQuery.builder()
                .table("StageTrackAddressFinishPartsTable")
                .build()
    }

    /**
     * Put uses the rows matching this clause to choose between update and insert, so rows are
     * keyed by the track and device pair.
     */
    override fun mapToUpdateQuery(`object`: AddressFinishPartsForDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("StageTrackAddressFinishPartsTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(`object`.trackId, `object`.deviceId)
                .build()
    }

    /**
     * Column keys here must match the names the get resolver reads, or a stored value comes back
     * under the wrong field.
     */
    override fun mapToContentValues(obj: AddressFinishPartsForDb): ContentValues {
        val contentValues = ContentValues()

        contentValues.put("device_id", obj.deviceId)
        contentValues.put("unique_id", obj.trackId)

        contentValues.put("country_code", obj.countryCode)
        contentValues.put("country", obj.country)
        contentValues.put("county", obj.county)
        contentValues.put("postal_code", obj.postalCode)
        contentValues.put("state", obj.state)
        contentValues.put("city", obj.city)
        // The field district is stored under the column dis_tinct, the same key the get resolver
        // reads.
        contentValues.put("dis_tinct", obj.district)
        contentValues.put("street", obj.street)
        contentValues.put("house", obj.house)

        return contentValues
    }

}
