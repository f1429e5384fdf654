/*
 * Rebuilds a RangeAccuracyDb from one RangeAccuracyTable cursor row, reading back the columns that
 * the matching put resolver writes.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb

class EventRangeAccuracyStorIOSQLiteGetResolver : DefaultGetResolver<RangeAccuracyDb>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RangeAccuracyDb {
        return RangeAccuracyDb().apply {

            // Columns are found by name. A name absent from the cursor yields index -1, and the
            // typed getter then fails instead of returning a default.
            uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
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
