/*
 * Describes how StorIO writes a RangeVerticalDb into RangeVerticalTable. The update query's where
 * clause picks out the row the object matches, and the insert query only names the table. Both
 * take their values from mapToContentValues.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb

class EventRangeVerticalStorIOSQLitePutResolver : DefaultPutResolver<RangeVerticalDb>() {

    override fun mapToInsertQuery(`object`: RangeVerticalDb): InsertQuery =
        InsertQuery.builder()
            .table("RangeVerticalTable")
            .build()

    /**
     * All three of UNIQUE_ID, type and timeStart must equal the object's for an update. If the
     * object has id 7 and timeStart 5.0 and the stored row has id 7 and timeStart 0.0, the put
     * inserts a second row.
     */
    override fun mapToUpdateQuery(`object`: RangeVerticalDb): UpdateQuery =
        UpdateQuery.builder()
            .table("RangeVerticalTable")
            .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
            .whereArgs(`object`.uniqueId, `object`.type, `object`.timeStart)
            .build()

    /**
     * Every column the get resolver reads is written here under the same name.
     */
    override fun mapToContentValues(obj: RangeVerticalDb): ContentValues =
        ContentValues().apply {
            put("UNIQUE_ID", obj.uniqueId)
            put("type", obj.type)
            put("timeStart", obj.timeStart)
            put("max", obj.max)
            put("min", obj.min)
            put("median", obj.median)
            put("quantile_05", obj.quantile_05)
            put("quantile_95", obj.quantile_95)
        }
}
