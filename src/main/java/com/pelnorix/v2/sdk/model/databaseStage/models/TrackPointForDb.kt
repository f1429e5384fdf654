/*
 * Maps one recorded track point to one row of the StorIO SQLite table StageTrackPointTable, with
 * each mutable property bound to a named column and the rows grouped by the dev_id and unique_id
 * columns. Every property has a default, so Kotlin also emits a no-argument constructor on the
 * JVM.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * Several property names differ from their columns: trackId is stored as unique_id, pointDate as
 * the text column timestamp, and speed as speed_kmh. Raw queries and where-clauses must use the
 * column names, not the property names.
 */
@StorIOSQLiteType(table = "StageTrackPointTable")
data class TrackPointForDb(
    @StorIOSQLiteColumn(name = "ID") var id: Int = 0,
    @StorIOSQLiteColumn(name = "dev_id") var deviceId: String? = null,
    @StorIOSQLiteColumn(name = "unique_id") var trackId: String? = null,
    @StorIOSQLiteColumn(name = "number") var number: Int = 0,
    @StorIOSQLiteColumn(name = "total_meters") var totalMeters: Double = 0.0,
    @StorIOSQLiteColumn(name = "speed_kmh") var speed: Double = 0.0,
    @StorIOSQLiteColumn(name = "midSpeed") var midSpeed: Double = 0.0,
    @StorIOSQLiteColumn(name = "timestamp") var pointDate: String? = null,
    @StorIOSQLiteColumn(name = "latitude") var latitude: Double = 0.0,
    @StorIOSQLiteColumn(name = "longitude") var longitude: Double = 0.0,
    @StorIOSQLiteColumn(name = "height") var height: Double = 0.0,
    @StorIOSQLiteColumn(name = "course") var course: Double = 0.0,
    @StorIOSQLiteColumn(name = "yaw") var yaw: Double = 0.0,
    @StorIOSQLiteColumn(name = "lateral") var lateral: Double = 0.0,
    @StorIOSQLiteColumn(name = "alert_type") var alertType: String? = null,
    @StorIOSQLiteColumn(name = "alert_value") var alertValue: Double = 0.0,
    @StorIOSQLiteColumn(name = "speed_type") var speedType: String? = null,
    @StorIOSQLiteColumn(name = "speed_limit") var speedLimit: Int = 0,
    @StorIOSQLiteColumn(name = "phone_usage") var phoneUsage: Boolean = false,
    @StorIOSQLiteColumn(name = "cornering") var cornering: Boolean = false)
