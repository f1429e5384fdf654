/*
 * Saves a LastKnownPoint to LastKnownPointTable with StorIO's put, which tries the update keyed on
 * id and falls back to the insert when no row matched.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint

class LastKnownPointStorIOSQLitePutResolver : DefaultPutResolver<LastKnownPoint>() {
    override fun mapToInsertQuery(lastKnownPoint: LastKnownPoint): InsertQuery {
        return InsertQuery.builder().table("LastKnownPointTable").build()
    }

    override fun mapToUpdateQuery(lastKnownPoint: LastKnownPoint): UpdateQuery {
        return UpdateQuery.builder().table("LastKnownPointTable").where("id=?").whereArgs(lastKnownPoint.id).build()
    }

    override fun mapToContentValues(lastKnownPoint: LastKnownPoint): ContentValues {
        // id is not among the values, so an update keeps the id it matched and an insert leaves
        // the id to the table. The other six columns mirror those read by
        // LastKnownPointStorIOSQLiteGetResolver.
        val contentValues = ContentValues(5)
        contentValues.put("track_id", lastKnownPoint.trackId)
        contentValues.put("accuracy", lastKnownPoint.accuracy)
        contentValues.put("latitude", lastKnownPoint.latitude)
        contentValues.put("longitude", lastKnownPoint.longitude)
        contentValues.put("point_origin", lastKnownPoint.pointOrigin)
        contentValues.put("point_date", lastKnownPoint.pointDate)
        return contentValues
    }
}
