/*
 * Wires a StorIO SQLite front end to the staging database opened by DbHelperStage. Six type
 * mappings are registered, each tying one model class to its own put, get and delete resolver. A
 * put, get or delete of such an object through the returned StorIOSQLite is therefore routed to
 * the resolvers for its class. Everything is built in the constructor, and getInstance only hands
 * out the field, so this setup runs once per DatabaseStage object.
 */
package com.pelnorix.v2.sdk.model.databaseStage

import android.content.Context

import com.pushtorefresh.storio3.sqlite.SQLiteTypeMapping
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.impl.DefaultStorIOSQLite
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageShortTrackStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageShortTrackStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageShortTrackStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressFinishPartsStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressFinishPartsStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressFinishPartsStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressStartPartsStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressStartPartsStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressStartPartsStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackDbStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackDbStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackDbStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackPointsStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackPointsStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackPointsStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackTagsStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackTagsStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackTagsStorIOSQLitePutResolver

/**
 * The context is used only to build the helper and is not kept as a field.
 */
class DatabaseStage(context: Context) {

    /**
     * Passed to the StorIO builder as its open helper, so the database is created and opened
     * through it.
     */
    private val databaseHelper: DbHelperStage = DbHelperStage(context)

    /**
     * Depends on databaseHelper being declared above it, since Kotlin runs property initialisers
     * from top to bottom. Each addTypeMapping call keys on a model class, and storing another
     * model type through this instance needs one more mapping with its three resolvers added
     * before build(). Resolvers belong together per class, so a put resolver from one mapping must
     * not be mixed into another class's mapping.
     */
    private val sqliteDatabase: StorIOSQLite = DefaultStorIOSQLite.builder()
            .sqliteOpenHelper(databaseHelper)
            .addTypeMapping(TrackForDb::class.java, SQLiteTypeMapping.builder<TrackForDb>()
                    .putResolver(StageTrackDbStorIOSQLitePutResolver())
                    .getResolver(StageTrackDbStorIOSQLiteGetResolver())
                    .deleteResolver(StageTrackDbStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(AddressStartPartsForDb::class.java, SQLiteTypeMapping.builder<AddressStartPartsForDb>()
                    .putResolver(StageTrackAddressStartPartsStorIOSQLitePutResolver())
                    .getResolver(StageTrackAddressStartPartsStorIOSQLiteGetResolver())
                    .deleteResolver(StageTrackAddressStartPartsStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(AddressFinishPartsForDb::class.java, SQLiteTypeMapping.builder<AddressFinishPartsForDb>()
                    .putResolver(StageTrackAddressFinishPartsStorIOSQLitePutResolver())
                    .getResolver(StageTrackAddressFinishPartsStorIOSQLiteGetResolver())
                    .deleteResolver(StageTrackAddressFinishPartsStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(TrackPointForDb::class.java, SQLiteTypeMapping.builder<TrackPointForDb>()
                    .putResolver(StageTrackPointsStorIOSQLitePutResolver())
                    .getResolver(StageTrackPointsStorIOSQLiteGetResolver())
                    .deleteResolver(StageTrackPointsStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(ShortTrackForDb::class.java, SQLiteTypeMapping.builder<ShortTrackForDb>()
                    .putResolver(StageShortTrackStorIOSQLitePutResolver())
                    .getResolver(StageShortTrackStorIOSQLiteGetResolver())
                    .deleteResolver(StageShortTrackStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(TrackTagForDb::class.java, SQLiteTypeMapping.builder<TrackTagForDb>()
                    .putResolver(StageTrackTagsStorIOSQLitePutResolver())
                    .getResolver(StageTrackTagsStorIOSQLiteGetResolver())
                    .deleteResolver(StageTrackTagsStorIOSQLiteDeleteResolver())
                    .build())
            .build()

    /**
     * Returns the same StorIOSQLite on every call for this DatabaseStage, but each new
     * DatabaseStage builds its own helper and its own StorIOSQLite.
     */
    fun getInstance(): StorIOSQLite {
        return sqliteDatabase
    }

}
