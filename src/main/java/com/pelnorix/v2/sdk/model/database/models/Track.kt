/*
 * Maps one row of TrackTable through StorIO annotations, holding a track's id, state, start date
 * and the reasons it started and stopped.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType
import com.pelnorix.v2.sdk.model.database.tables.TrackTable

/**
 * A new Track defaults to the RUNNING state value from TrackTable and has empty reasons until they
 * are set.
 */
@StorIOSQLiteType(table = "TrackTable")
data class Track constructor(
        @StorIOSQLiteColumn(name = "id")
        var id: Int = 0,
        @StorIOSQLiteColumn(name = "track_id")
        var trackId: Int = 0,
        @StorIOSQLiteColumn(name = "track_state")
        var state: Int = TrackTable.STATE.RUNNING.value,
        @StorIOSQLiteColumn(name = "start_date")
        var startDate: Long = 0L,
        @StorIOSQLiteColumn(name = "stop_reason")
        var stopReason: String = "",
        @StorIOSQLiteColumn(name = "start_reason")
        var startReason: String = ""
)
