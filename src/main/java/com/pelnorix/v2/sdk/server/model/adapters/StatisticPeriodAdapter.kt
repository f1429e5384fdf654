/*
 * Maps each StatisticPeriod to its lowercase server name; the exhaustive when needs a branch for
 * any new constant.
 */
package com.pelnorix.v2.sdk.server.model.adapters

import com.pelnorix.v2.sdk.server.model.StatisticPeriod

internal object StatisticPeriodAdapter {
  fun toServerName(period: StatisticPeriod): String {
    return when (period) {
      StatisticPeriod.WEEK -> "week"
      StatisticPeriod.MONTH -> "month"
      StatisticPeriod.YEAR -> "year"
    }
  }
}
