/*
 * Maps each cursor row from RangeSpeedTable reads into a fresh RangeSpeedDb, filling the key
 * fields uniqueId, type and timeStart and the max, min, median and quantile statistics.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb

class EventRangeSpeedStorIOSQLiteGetResolver : DefaultGetResolver<RangeSpeedDb>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RangeSpeedDb {
        return RangeSpeedDb().apply {
            // Indexes are resolved by column name on every row, so the query may list columns in
            // any order, but every name read here must be present in the result.
            uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
            // Only type can come back null; NULL numeric columns read as 0 on an SQLite cursor.
            type = cursor.getString(cursor.getColumnIndex("type"))
            timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
            max = cursor.getDouble(cursor.getColumnIndex("max"))
            min = cursor.getDouble(cursor.getColumnIndex("min"))
            quantile_05 = cursor.getDouble(cursor.getColumnIndex("quantile_05"))
            quantile_95 = cursor.getDouble(cursor.getColumnIndex("quantile_95"))
            median = cursor.getDouble(cursor.getColumnIndex("median"))
        }
    }

}
