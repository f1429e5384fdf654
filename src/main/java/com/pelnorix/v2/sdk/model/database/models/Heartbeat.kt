/*
 * StorIO row mapping for HeartbeatTable: an integer id plus the heartbeat as JSON text.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * json has no default and must be passed on construction; id defaults to 0.
 */
@StorIOSQLiteType(table = "HeartbeatTable")
data class Heartbeat(

    @StorIOSQLiteColumn(name = "id")
    var id: Int = 0,

    @StorIOSQLiteColumn(name = "heartbeat_json")
    var json: String

)
