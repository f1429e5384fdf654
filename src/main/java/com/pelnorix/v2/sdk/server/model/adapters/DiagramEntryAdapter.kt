/*
 * Converts server diagram entries into SDK DiagramEntity values by copying date and value one to
 * one.
 */
package com.pelnorix.v2.sdk.server.model.adapters

import com.pelnorix.v2.sdk.server.model.DiagramEntry
import com.pelnorix.v2.sdk.server.model.sdk.DiagramEntity

internal object DiagramEntryAdapter {
  fun toDiagramEntry(entry: DiagramEntry): DiagramEntity {
    return DiagramEntity(date = entry.date, value = entry.value)
  }

  /**
   * A null array yields an empty array, never null, and order is kept.
   */
  fun toDiagramEntries(entries: Array<DiagramEntry>?): Array<DiagramEntity> {
    return entries?.map { toDiagramEntry(it) }?.toTypedArray() ?: arrayOf()
  }
}
