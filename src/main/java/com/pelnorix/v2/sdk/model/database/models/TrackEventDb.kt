/*
 * Describes one row of the SQLite table EventsTable for StorIO. Each constructor property maps
 * through its annotation to a named column, holding an event's type, start time, durations, speed
 * readings, the previous event's speed, and start and end acceleration on three axes.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * UNIQUE_ID is the only column marked key = true, so StorIO identifies a stored row by uniqueId,
 * while ID is an ordinary column. Every parameter has a default, so Kotlin also emits a
 * no-argument constructor, and an empty instance holds zeros and an empty type.
 */
@StorIOSQLiteType(table = "EventsTable")
data class TrackEventDb(

        @StorIOSQLiteColumn(name = "ID")
        var id: Int = 0,

        @StorIOSQLiteColumn(name = "UNIQUE_ID", key = true)
        var uniqueId: Long = 0,

        @StorIOSQLiteColumn(name = "type")
        var type: String = "",

        @StorIOSQLiteColumn(name = "timeStart")
        var timeStart: Double = 0.0,

        @StorIOSQLiteColumn(name = "duration")
        var duration: Double = 0.0,

        @StorIOSQLiteColumn(name = "pureDuration")
        var pureDuration: Double = 0.0,

        @StorIOSQLiteColumn(name = "speedStart")
        var speedStart: Double = 0.0,

        @StorIOSQLiteColumn(name = "speedStop")
        var speedStop: Double = 0.0,

        @StorIOSQLiteColumn(name = "speedMedian")
        var speedMedian: Double = 0.0,

        @StorIOSQLiteColumn(name = "prevEventSpeed")
        var prevEventSpeed: Double = 0.0,

        @StorIOSQLiteColumn(name = "accelerationDirect")
        var accelerationDirect: Double = 0.0,

        @StorIOSQLiteColumn(name = "accelerationLateral")
        var accelerationLateral: Double = 0.0,

        @StorIOSQLiteColumn(name = "accelerationVertical")
        var accelerationVertical: Double = 0.0,

        @StorIOSQLiteColumn(name = "accelerationDirectEnd")
        var accelerationDirectEnd: Double = 0.0,

        @StorIOSQLiteColumn(name = "accelerationLateralEnd")
        var accelerationLateralEnd: Double = 0.0,

        @StorIOSQLiteColumn(name = "accelerationVerticalEnd")
        var accelerationVerticalEnd: Double = 0.0
)
