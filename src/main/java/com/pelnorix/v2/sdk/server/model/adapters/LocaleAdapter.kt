/*
 * Turns each SDK Locale into the two-letter code the server expects.
 */
package com.pelnorix.v2.sdk.server.model.adapters

import com.pelnorix.v2.sdk.server.model.Locale

internal object LocaleAdapter {
  fun toServerName(value: Locale): String {
    // With no else branch, a new Locale constant won't compile until it gets a code here.
    return when (value) {
      Locale.EN -> "en"
      Locale.RU -> "ru"
      Locale.PT -> "pt"
      Locale.ES -> "es"
    }
  }
}
