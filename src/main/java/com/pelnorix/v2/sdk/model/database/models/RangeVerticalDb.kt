/*
 * Maps one row of RangeVerticalTable through StorIO annotations. Each row summarises a range of
 * values for one type and start time as its min, 5% quantile, median, 95% quantile and max.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * StorIO matches rows on uniqueId, type and timeStart together, since all three are key columns;
 * id is stored but plays no part in the key.
 */
@StorIOSQLiteType(table = "RangeVerticalTable")
data class RangeVerticalDb(
        @StorIOSQLiteColumn(name = "ID")
        var id: Int = 0,

        @StorIOSQLiteColumn(name = "UNIQUE_ID", key = true)
        var uniqueId: Long = 0L,

        @StorIOSQLiteColumn(name = "type", key = true)
        var type: String = "",

        @StorIOSQLiteColumn(name = "timeStart", key = true)
        var timeStart: Double = 0.0,

        @StorIOSQLiteColumn(name = "max")
        var max: Double = 0.0,

        @StorIOSQLiteColumn(name = "quantile_95")
        var quantile_95: Double = 0.0,

        @StorIOSQLiteColumn(name = "median")
        var median: Double = 0.0,

        @StorIOSQLiteColumn(name = "quantile_05")
        var quantile_05: Double = 0.0,

        @StorIOSQLiteColumn(name = "min")
        var min: Double = 0.0
)
