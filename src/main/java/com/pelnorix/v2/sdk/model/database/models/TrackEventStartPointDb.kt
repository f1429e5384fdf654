/*
 * Maps one row of the SQLite table EventsStartPointTable for StorIO, pairing an event's
 * identifying columns with its starting latitude and longitude.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * Three columns carry key = true, so a row is identified by UNIQUE_ID, type and timeStart
 * together, and ID is not part of that key.
 */
@StorIOSQLiteType(table = "EventsStartPointTable")
data class TrackEventStartPointDb(

        @StorIOSQLiteColumn(name = "ID")
        var id: Int = 0,

        @StorIOSQLiteColumn(name = "UNIQUE_ID", key = true)
        var uniqueId: Long = 0,

        @StorIOSQLiteColumn(name = "type", key = true)
        var type: String = "",

        @StorIOSQLiteColumn(name = "timeStart", key = true)
        var timeStart: Double = 0.0,

        @StorIOSQLiteColumn(name = "latitude")
        var latitude: Double = 0.0,

        @StorIOSQLiteColumn(name = "longitude")
        var longitude: Double = 0.0
)
