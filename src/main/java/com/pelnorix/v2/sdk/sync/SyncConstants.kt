/*
 * Holds the shared sync values: the periodic repeat and flex intervals, a cache size, the common
 * periodic-work tag, the intent extra keys and the foreground service id.
 */
package com.pelnorix.v2.sdk.sync

interface SyncConstants {

  companion object {
    /**
     * In minutes. Used as the repeat interval for periodic requests.
     */
    const val REPEAT_INTERVAL_MIN: Long = 15
    const val FLEX_INTERVAL: Long = 10
    const val EVENTS_IN_CACHE: Int = 50

    const val COMMON_TAG_FOR_ALL_PERIODIC_WORKS = "com.pelnorix.v2.sdk.sync.common.tag"
    const val EXTRA_DATA_ID = "com.pelnorix.v2.sdk.sync.data.id"
    const val EXTRA_SYNC_TYPE = "com.pelnorix.v2.sdk.sync.type"
    const val SYNC_SERVICE_ID = 10078
  }
}
