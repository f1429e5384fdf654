// Stand-in for StorIO's annotation artifact (not served by the registries): marks a model with its table.
// No annotation processor reads it; the resolvers are written by hand.
package com.pushtorefresh.storio3.sqlite.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class StorIOSQLiteType(val table: String)
