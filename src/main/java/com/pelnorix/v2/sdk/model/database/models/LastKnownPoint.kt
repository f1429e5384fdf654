/*
 * StorIO row mapping for LastKnownPointTable, storing one location fix tied to a track id:
 * latitude, longitude, accuracy, and date and origin as optional strings.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * Every property has a default, so LastKnownPoint() gives zero ids and coordinates with a null
 * date and origin.
 */
@StorIOSQLiteType(table = "LastKnownPointTable")
data class LastKnownPoint(
    @StorIOSQLiteColumn(name = "id")
    var id: Int = 0,

    @StorIOSQLiteColumn(name = "track_id")
    var trackId: Int = 0,

    @StorIOSQLiteColumn(name = "latitude")
    var latitude: Double = 0.0,

    @StorIOSQLiteColumn(name = "longitude")
    var longitude: Double = 0.0,

    @StorIOSQLiteColumn(name = "accuracy")
    var accuracy: Float = 0.0f,

    @StorIOSQLiteColumn(name = "point_date")
    var pointDate: String? = null,

    @StorIOSQLiteColumn(name = "point_origin")
    var pointOrigin: String? = null
)
