package com.pelnorix.v2.sdk.server.model

/**
 * Period of the statistic calls; StatisticPeriodAdapter maps each constant to the interval query
 * value.
 */
enum class StatisticPeriod {
    WEEK,
    MONTH,
    YEAR
}
