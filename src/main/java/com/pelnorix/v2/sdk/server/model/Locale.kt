package com.pelnorix.v2.sdk.server.model

/**
 * Language of server texts; LocaleAdapter maps each constant to the Lang header value.
 */
enum class Locale {
    EN,
    RU,
    PT,
    ES
}
