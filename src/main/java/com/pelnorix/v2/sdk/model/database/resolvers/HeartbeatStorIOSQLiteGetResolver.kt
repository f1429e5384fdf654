/*
 * Rebuilds a Heartbeat from the id and heartbeat_json columns of one HeartbeatTable row.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.Heartbeat

class HeartbeatStorIOSQLiteGetResolver : DefaultGetResolver<Heartbeat>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): Heartbeat {
        val id = cursor.getInt(cursor.getColumnIndex("id"))
        // Declaring json as a non-null String makes Kotlin check the platform value, so a NULL
        // heartbeat_json throws here.
        val json: String = cursor.getString(cursor.getColumnIndex("heartbeat_json"))
        return Heartbeat(id, json)
    }
}
