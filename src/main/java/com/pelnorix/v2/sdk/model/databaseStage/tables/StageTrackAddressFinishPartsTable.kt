/*
 * Names the columns of a table that stores an address split into parts, one row per unique_id, and
 * builds its CREATE TABLE statement by appending one column clause per line.
 */
package com.pelnorix.v2.sdk.model.databaseStage.tables

internal object StageTrackAddressFinishPartsTable {

    const val TABLE = "StageTrackAddressFinishPartsTable"
    const val UNIQUE_ID = "unique_id"
    const val DEVICE_ID = "device_id"
    const val COUNTRY_CODE = "country_code"
    const val COUNTRY = "country"
    const val COUNTY = "county"
    const val POSTAL_CODE = "postal_code"
    const val STATE = "state"
    const val CITY = "city"
    /**
     * The stored column name is dis_tinct; DISTINCT is an SQL keyword, so the plain word would
     * need quoting to serve as a column name.
     */
    const val DISTINCT = "dis_tinct"
    const val STREET = "street"
    const val HOUSE = "house"

    fun getCreateTableQuery(): String {
        var query = "CREATE TABLE $TABLE "
        query += " ( $UNIQUE_ID STRING UNIQUE PRIMARY KEY, $DEVICE_ID STRING,"
        query += "$COUNTRY_CODE STRING,"
        query += "$COUNTRY STRING,"
        query += "$COUNTY STRING,"
        query += "$POSTAL_CODE TEXT,"
        query += "$STATE STRING,"
        query += "$CITY STRING,"
        query += "$DISTINCT STRING,"
        query += "$STREET STRING,"
        query += "$HOUSE STRING"
        query += " );"
        return query
    }
}
