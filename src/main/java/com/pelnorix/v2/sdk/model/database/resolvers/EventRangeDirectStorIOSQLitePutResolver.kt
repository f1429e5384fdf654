/*
 * Stores a RangeDirectDb in RangeDirectTable. DefaultPutResolver uses the update query's WHERE to
 * choose between updating a matching row and inserting a new one, writing the values from
 * mapToContentValues.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb

class EventRangeDirectStorIOSQLitePutResolver : DefaultPutResolver<RangeDirectDb>() {
    override fun mapToInsertQuery(`object`: RangeDirectDb): InsertQuery {
        return InsertQuery.builder()
                .table("RangeDirectTable")
                .build()
    }

    override fun mapToUpdateQuery(`object`: RangeDirectDb): UpdateQuery {
        // Rows are matched on UNIQUE_ID, type and timeStart together, with timeStart as an exact
        // double, so two puts differing only in timeStart produce two rows.
        return UpdateQuery.builder()
                .table("RangeDirectTable")
                .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                .whereArgs(`object`.uniqueId,`object`.type,`object`.timeStart)
                .build()
    }

    override fun mapToContentValues(obj: RangeDirectDb): ContentValues {
        return ContentValues().apply {



            // The keys must equal the column names read by the get resolver; their order here does
            // not matter to ContentValues.
            put("UNIQUE_ID", obj.uniqueId)
            put("type", obj.type)
            put("timeStart", obj.timeStart)
            put("median", obj.median)
            put("quantile_05", obj.quantile_05)
            put("quantile_95", obj.quantile_95)
            put("min", obj.min)
            put("max", obj.max)


        }
    }

}
