/*
 * Turns one row of StageTrackAddressFinishPartsTable into a new AddressFinishPartsForDb for StorIO
 * get operations. Each column is found by its name, so these keys must stay equal to the ones the
 * matching put resolver writes. The pair unique_id and device_id read first is the same pair that
 * the update and delete queries filter on.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb

/**
 * Use default StorIOSQLite resolver for SQLite get operation
 * Has to specify all public fields for data object that is about to be pulled
 */
class StageTrackAddressFinishPartsStorIOSQLiteGetResolver : DefaultGetResolver<AddressFinishPartsForDb>() {

    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): AddressFinishPartsForDb {
        val result = AddressFinishPartsForDb()

        result.deviceId = cursor.getString(cursor.getColumnIndex("device_id"))
        result.trackId = cursor.getString(cursor.getColumnIndex("unique_id"))

        result.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
        result.country = cursor.getString(cursor.getColumnIndex("country"))
        result.county = cursor.getString(cursor.getColumnIndex("county"))
        result.postalCode = cursor.getString(cursor.getColumnIndex("postal_code"))
        result.state = cursor.getString(cursor.getColumnIndex("state"))
        result.city = cursor.getString(cursor.getColumnIndex("city"))
        // The district field comes from the column dis_tinct, the same key the put resolver writes
        // it under, so renaming either side alone would leave district unfilled.
        result.district = cursor.getString(cursor.getColumnIndex("dis_tinct"))
        result.street = cursor.getString(cursor.getColumnIndex("street"))
        result.house = cursor.getString(cursor.getColumnIndex("house"))

        return result
    }


}
