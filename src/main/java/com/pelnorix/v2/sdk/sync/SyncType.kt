/*
 * Maps each sync kind to the integer carried in the service intent. from scans the values in order
 * and returns null for any unknown integer.
 */
package com.pelnorix.v2.sdk.sync

enum class SyncType(val type: Int) {

  ALL(1),
  SEND_TRACKS(2),
  SEND_LOGS(3);

  companion object {
    fun from(type: Int): SyncType? {
      for (syncType in values()) {
        if (syncType.type == type) {
          return syncType
        }
      }
      return null
    }
  }
}
