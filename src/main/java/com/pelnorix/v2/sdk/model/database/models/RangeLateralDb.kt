/*
 * Maps one row of RangeLateralTable to an object: for one UNIQUE_ID, type and timeStart it stores
 * max, 95th quantile, median, 5th quantile and min.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * The columns and key match RangeDirectDb exactly; only the table differs. StorIO matches rows on
 * UNIQUE_ID, type and timeStart together, so two rows may share an ID as long as that triple
 * differs.
 */
@StorIOSQLiteType(table = "RangeLateralTable")
data class RangeLateralDb(
    @StorIOSQLiteColumn(name = "ID") var id: Int = 0,
    @StorIOSQLiteColumn(key = true, name = "UNIQUE_ID") var uniqueId: Long = 0L,
    @StorIOSQLiteColumn(key = true, name = "type") var type: String = "",
    @StorIOSQLiteColumn(key = true, name = "timeStart") var timeStart: Double = 0.0,
    @StorIOSQLiteColumn(name = "max") var max: Double = 0.0,
    @StorIOSQLiteColumn(name = "quantile_95") var quantile_95: Double = 0.0,
    @StorIOSQLiteColumn(name = "median") var median: Double = 0.0,
    @StorIOSQLiteColumn(name = "quantile_05") var quantile_05: Double = 0.0,
    @StorIOSQLiteColumn(name = "min") var min: Double = 0.0
)
