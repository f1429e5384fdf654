// Stand-in for StorIO's annotation artifact (not served by the registries): marks a model's column.
// No annotation processor reads it; the resolvers are written by hand.
package com.pushtorefresh.storio3.sqlite.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.SOURCE)
annotation class StorIOSQLiteColumn(val name: String, val key: Boolean = false)
