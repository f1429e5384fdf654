/*
 * Sets up storage for recorded trips entirely in the constructor: a DbHelper is created first,
 * then a DefaultStorIOSQLite is built over it with twelve type mappings, and getInstance hands
 * that one StorIOSQLite to callers. The mapped classes cover the track, its samples, heartbeats,
 * the last known point, the driving event with its start and stop points, and the event's five
 * range records. Each range (direct, lateral, vertical, accuracy, speed) is its own class with its
 * own three resolvers, so every range is read and written separately from the event. Nothing needs
 * calling before getInstance. Each Database object owns its own helper and StorIOSQLite, so two
 * instances share neither.
 */
package com.pelnorix.v2.sdk.model.database

import android.content.Context

import com.pushtorefresh.storio3.sqlite.SQLiteTypeMapping
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.impl.DefaultStorIOSQLite
import com.pelnorix.v2.sdk.model.database.models.Heartbeat
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.database.resolvers.EventEndPointStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventEndPointStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventEndPointStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeAccuracyStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeAccuracyStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeAccuracyStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeDirectStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeDirectStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeDirectStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeLateralStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeLateralStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeLateralStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeSpeedStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeSpeedStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeSpeedStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeVerticalStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeVerticalStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeVerticalStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStartPointStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStartPointStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStartPointStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.HeartbeatStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.HeartbeatStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.HeartbeatStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.LastKnownPointStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.LastKnownPointStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.LastKnownPointStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.SampleStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.SampleStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.SampleStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.TrackStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.TrackStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.TrackStorIOSQLitePutResolver

/**
 * Builds one StorIOSQLite over its own DbHelper for the recorded trips, the same way DatabaseStage
 * does for the stage cache: each main model class is bound to its put, get and delete resolvers.
 */
class Database(context: Context) {

    /**
     * Must stay declared above sqliteDatabase: Kotlin runs property initializers in declaration
     * order, and the builder below reads this helper. It is passed to StorIO as the open helper,
     * so StorIO gets its database through it. It is private and is not handed out anywhere else in
     * this class.
     */
    private val databaseHelper: DbHelper = DbHelper(context)

    /**
     * StorIO picks an object's resolvers by its class, so each model class appears here exactly
     * once. Each resolver is created once, when this property is initialized, and is shared by
     * every put, get and delete of its class. Classes are paired with resolvers by type, not by
     * matching names: TrackSample uses the Sample resolvers, TrackEventDb the Event resolvers, and
     * TrackEventStopPointDb the EventEndPoint ones. A model added to storage needs its own
     * addTypeMapping call with a put, a get and a delete resolver to be handled through this
     * lookup. build() at the end produces the finished object that this property holds.
     */
    private val sqliteDatabase: StorIOSQLite = DefaultStorIOSQLite.builder()
            .sqliteOpenHelper(databaseHelper)
            .addTypeMapping(Track::class.java, SQLiteTypeMapping.builder<Track>()
                    .putResolver(TrackStorIOSQLitePutResolver())
                    .getResolver(TrackStorIOSQLiteGetResolver())
                    .deleteResolver(TrackStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(TrackSample::class.java, SQLiteTypeMapping.builder<TrackSample>()
                    .putResolver(SampleStorIOSQLitePutResolver())
                    .getResolver(SampleStorIOSQLiteGetResolver())
                    .deleteResolver(SampleStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(Heartbeat::class.java, SQLiteTypeMapping.builder<Heartbeat>()
                    .putResolver(HeartbeatStorIOSQLitePutResolver())
                    .getResolver(HeartbeatStorIOSQLiteGetResolver())
                    .deleteResolver(HeartbeatStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(LastKnownPoint::class.java, SQLiteTypeMapping.builder<LastKnownPoint>()
                    .putResolver(LastKnownPointStorIOSQLitePutResolver())
                    .getResolver(LastKnownPointStorIOSQLiteGetResolver())
                    .deleteResolver(LastKnownPointStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(TrackEventDb::class.java, SQLiteTypeMapping.builder<TrackEventDb>()
                    .putResolver(EventStorIOSQLitePutResolver())
                    .getResolver(EventStorIOSQLiteGetResolver())
                    .deleteResolver(EventStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(TrackEventStartPointDb::class.java, SQLiteTypeMapping.builder<TrackEventStartPointDb>()
                    .putResolver(EventStartPointStorIOSQLitePutResolver())
                    .getResolver(EventStartPointStorIOSQLiteGetResolver())
                    .deleteResolver(EventStartPointStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(TrackEventStopPointDb::class.java, SQLiteTypeMapping.builder<TrackEventStopPointDb>()
                    .putResolver(EventEndPointStorIOSQLitePutResolver())
                    .getResolver(EventEndPointStorIOSQLiteGetResolver())
                    .deleteResolver(EventEndPointStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(RangeDirectDb::class.java, SQLiteTypeMapping.builder<RangeDirectDb>()
                    .putResolver(EventRangeDirectStorIOSQLitePutResolver())
                    .getResolver(EventRangeDirectStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeDirectStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(RangeLateralDb::class.java, SQLiteTypeMapping.builder<RangeLateralDb>()
                    .putResolver(EventRangeLateralStorIOSQLitePutResolver())
                    .getResolver(EventRangeLateralStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeLateralStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(RangeVerticalDb::class.java, SQLiteTypeMapping.builder<RangeVerticalDb>()
                    .putResolver(EventRangeVerticalStorIOSQLitePutResolver())
                    .getResolver(EventRangeVerticalStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeVerticalStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(RangeAccuracyDb::class.java, SQLiteTypeMapping.builder<RangeAccuracyDb>()
                    .putResolver(EventRangeAccuracyStorIOSQLitePutResolver())
                    .getResolver(EventRangeAccuracyStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeAccuracyStorIOSQLiteDeleteResolver())
                    .build())
            .addTypeMapping(RangeSpeedDb::class.java, SQLiteTypeMapping.builder<RangeSpeedDb>()
                    .putResolver(EventRangeSpeedStorIOSQLitePutResolver())
                    .getResolver(EventRangeSpeedStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeSpeedStorIOSQLiteDeleteResolver())
                    .build())
            .build()

    /**
     * Returns the object built in the constructor, so every call on the same Database gives the
     * same StorIOSQLite, with all twelve mappings already in place. A second Database gives a
     * different one over a different helper. Because the helper is private, this is the only way
     * from outside the class to the stored data.
     */
    fun getInstance(): StorIOSQLite {
        // No lazy build or null check is needed: the property initializer has finished before any
        // method of the instance can run.
        return sqliteDatabase
    }

}
