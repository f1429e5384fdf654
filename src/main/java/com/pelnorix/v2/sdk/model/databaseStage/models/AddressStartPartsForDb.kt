/*
 * Maps one row of StageTrackAddressStartPartsTable through StorIO annotations, holding a track's
 * start address split into the same nullable text parts as the finish-address model.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * Same columns and key as the finish table: trackId in unique_id identifies the row for StorIO's
 * updates and deletes, and district goes in dis_tinct.
 */
@StorIOSQLiteType(table = "StageTrackAddressStartPartsTable")
data class AddressStartPartsForDb (
     @StorIOSQLiteColumn(name = "device_id")
     var deviceId: String? = null,
     @StorIOSQLiteColumn(name = "unique_id", key = true)
     var trackId: String? = null,

     @StorIOSQLiteColumn(name = "country_code")
     var countryCode: String? = null,
     @StorIOSQLiteColumn(name = "country")
     var country: String? = null,
     @StorIOSQLiteColumn(name = "county")
     var county: String? = null,
     @StorIOSQLiteColumn(name = "postal_code")
     var postalCode: String? = null,
     @StorIOSQLiteColumn(name = "state")
     var state: String? = null,
     @StorIOSQLiteColumn(name = "city")
     var city: String? = null,
     @StorIOSQLiteColumn(name = "dis_tinct")
     var district: String? = null,
     @StorIOSQLiteColumn(name = "street")
     var street: String? = null,
     @StorIOSQLiteColumn(name = "house")
     var house: String? = null
)
