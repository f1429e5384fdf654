/*
 * Declares the StorIO row shape for EventsStopPointTable. Each property is bound to a column by
 * its annotation, and the hand-written resolvers use these same column names.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

@StorIOSQLiteType(table = "EventsStopPointTable")
data class TrackEventStopPointDb(
    @field:StorIOSQLiteColumn(name = "ID")
    var id: Int = 0,

    @field:StorIOSQLiteColumn(name = "UNIQUE_ID",key = true)
    var uniqueId: Long = 0,

    @field:StorIOSQLiteColumn(name = "type",key = true)
    var type: String = "",

    @field:StorIOSQLiteColumn(name = "timeStart",key = true)
    var timeStart: Double = 0.0,

    @field:StorIOSQLiteColumn(name = "latitude")
    var latitude: Double = 0.0,

    @field:StorIOSQLiteColumn(name = "longitude")
    var longitude: Double = 0.0
)
