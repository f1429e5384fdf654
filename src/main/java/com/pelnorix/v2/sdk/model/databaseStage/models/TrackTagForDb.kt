/*
 * Maps one tag of a track to a row of StageTrackTagTable through StorIO column annotations, with
 * the same dev_id and unique_id column names that the track point rows use.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

@StorIOSQLiteType(table = "StageTrackTagTable")
data class TrackTagForDb(
        @StorIOSQLiteColumn(name = "ID") var id: Int = 0,
        @StorIOSQLiteColumn(name = "dev_id") var deviceId: String? = null,
        @StorIOSQLiteColumn(name = "unique_id") var trackId: String? = null,
        @StorIOSQLiteColumn(name = "name") var tag: String? = null,
        @StorIOSQLiteColumn(name = "sourceType") var type: String? = null,
        @StorIOSQLiteColumn(name = "source") var source: String? = null) {

    // Labels tag and type by their column names
    override fun toString(): String {
        // Null properties are concatenated as the text null, so a tag with only id 3 set prints
        // TrackTagForDb(id=3, deviceId=null, trackId=null, name=null, sourceType=null,
        // source=null).
        return "TrackTagForDb(id=" + id + ", deviceId=" + deviceId + ", trackId=" + trackId + ", name=" + tag +
                ", sourceType=" + type + ", source=" + source + ")"
    }
}
