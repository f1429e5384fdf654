/*
 * Tells StorIO how to store a TrackEventStopPointDb. DefaultPutResolver uses the update query's
 * WHERE to find an existing row and updates it, otherwise it inserts, and both paths write the
 * values from mapToContentValues.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb

class EventEndPointStorIOSQLitePutResolver : DefaultPutResolver<TrackEventStopPointDb>() {
    override fun mapToInsertQuery(`object`: TrackEventStopPointDb): InsertQuery {
        return InsertQuery.builder()
                .table("EventsStopPointTable")
                .build()
    }

    override fun mapToUpdateQuery(`object`: TrackEventStopPointDb): UpdateQuery {
        // A row matches only when all three fields are equal, and timeStart is compared as an
        // exact double, so 1.5 matches only a stored 1.5.
        return UpdateQuery.builder()
                .table("EventsStopPointTable")
                .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                .whereArgs(`object`.uniqueId,`object`.type,`object`.timeStart)
                .build()
    }

    override fun mapToContentValues(obj: TrackEventStopPointDb): ContentValues {
        // ID is not put, so the model's id is never written by this resolver.
        return ContentValues().apply {
            put("UNIQUE_ID", obj.uniqueId)
            put("type", obj.type)
            put("timeStart", obj.timeStart)
            put("latitude", obj.latitude)
            put("longitude", obj.longitude)

        }
    }

}
