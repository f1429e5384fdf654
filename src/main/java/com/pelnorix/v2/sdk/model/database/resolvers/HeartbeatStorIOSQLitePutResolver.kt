/*
 * Writes a Heartbeat to HeartbeatTable through StorIO's update-then-insert put, matching existing
 * rows by id.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.Heartbeat

class HeartbeatStorIOSQLitePutResolver : DefaultPutResolver<Heartbeat>() {
    override fun mapToInsertQuery(`object`: Heartbeat): InsertQuery {
        return InsertQuery.builder()
                .table("HeartbeatTable")
                .build()
    }

    override fun mapToUpdateQuery(`object`: Heartbeat): UpdateQuery {
        return UpdateQuery.builder()
                .table("HeartbeatTable")
                .where("id=?")
                .whereArgs(`object`.id)
                .build()
    }

    override fun mapToContentValues(heartbeat: Heartbeat): ContentValues {
        // Only heartbeat_json is written and id is never put. An update therefore keeps the id of
        // the row it matched, and an insert leaves the id value to the table.
        val contentValues = ContentValues(1)
        contentValues.put("heartbeat_json", heartbeat.json)
        return contentValues
    }
}
