/*
 * Maps one row of StageShortTrackTable through StorIO annotations: device id, track id (the key)
 * and update stamp, all kept as nullable text.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

@StorIOSQLiteType(table = "StageShortTrackTable")
data class ShortTrackForDb (
     @StorIOSQLiteColumn(name = "device_id")
     var deviceId: String? = null,
     @StorIOSQLiteColumn(name = "unique_id", key = true)
     var trackId: String? = null,

     @StorIOSQLiteColumn(name = "date_updated")
     var dateUpdated: String? = null
) {
    /**
     * Two objects are equal only when all three columns match, and two nulls in the same column
     * count as a match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShortTrackForDb

        if (deviceId != other.deviceId) return false
        if (trackId != other.trackId) return false
        if (dateUpdated != other.dateUpdated) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field hashes to 0, so an object with all three fields null hashes to
        // 31*(31*0+0)+0 = 0, consistent with equals.
        var result = deviceId?.hashCode() ?: 0
        result = 31 * result + (trackId?.hashCode() ?: 0)
        result = 31 * result + (dateUpdated?.hashCode() ?: 0)
        return result
    }
}
