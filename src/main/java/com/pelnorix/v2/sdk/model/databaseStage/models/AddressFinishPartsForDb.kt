/*
 * Maps one row of StageTrackAddressFinishPartsTable through StorIO annotations, holding a track's
 * finish address split into country, county, postal code, state, city, district, street and house,
 * all as nullable text.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * The key flag on unique_id makes trackId the column StorIO matches when it updates or deletes a
 * row; district is stored under the column name dis_tinct.
 */
@StorIOSQLiteType(table = "StageTrackAddressFinishPartsTable")
data class AddressFinishPartsForDb (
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
