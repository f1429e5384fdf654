/*
 * Saves a TrackPointForDb to StageTrackPointTable through StorIO's default put. A lookup with the
 * update query's where clause chooses update when a row matches and insert otherwise. Rows are
 * matched by the ID column, while the delete resolver for this table works on unique_id and
 * dev_id.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb

class StageTrackPointsStorIOSQLitePutResolver : DefaultPutResolver<TrackPointForDb>() {
    /**
     * Only the table is named here, and all values come from mapToContentValues.
     */
    override fun mapToInsertQuery(`object`: TrackPointForDb): InsertQuery {
        return InsertQuery.builder()
                .table("StageTrackPointTable")
                .build()
    }

    override fun mapToUpdateQuery(`object`: TrackPointForDb): UpdateQuery {
        // Matching compares object.id against ID, so the existing-row check relies on that field
        // holding the row's ID. When nothing matches, the point is inserted as a new row.
        return UpdateQuery.builder()
                .table("StageTrackPointTable")
                .where("ID=? ")
                .whereArgs(`object`.id)
                .build()
    }

    /**
     * The ID column is not written, so it is neither set on insert nor changed on update. speed
     * goes to speed_kmh and pointDate to timestamp, the names the get resolver reads.
     */
    override fun mapToContentValues(obj: TrackPointForDb): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("dev_id", obj.deviceId)
        contentValues.put("unique_id", obj.trackId)
        contentValues.put("number", obj.number)
        contentValues.put("total_meters", obj.totalMeters)
        contentValues.put("speed_kmh", obj.speed)
        contentValues.put("midSpeed", obj.midSpeed)
        contentValues.put("timestamp", obj.pointDate)
        contentValues.put("latitude", obj.latitude)
        contentValues.put("longitude", obj.longitude)
        contentValues.put("height", obj.height)
        contentValues.put("course", obj.course)
        contentValues.put("yaw", obj.yaw)
        contentValues.put("lateral", obj.lateral)
        contentValues.put("alert_type", obj.alertType)
        contentValues.put("alert_value", obj.alertValue)
        contentValues.put("speed_type", obj.speedType)
        contentValues.put("speed_limit", obj.speedLimit)
        // phoneUsage and cornering are Booleans stored as 1 or 0, which the get resolver turns
        // back into Booleans with == 1.
        contentValues.put("phone_usage", obj.phoneUsage)
        contentValues.put("cornering", obj.cornering)
        return contentValues
    }
}
