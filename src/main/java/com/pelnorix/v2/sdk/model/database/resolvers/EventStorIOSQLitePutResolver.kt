/*
 * Maps a TrackEventDb to EventsTable writes for StorIO puts. StorIO's default put first runs the
 * update from mapToUpdateQuery with the values from mapToContentValues, and inserts into the table
 * named by mapToInsertQuery only when no row was updated. An event is identified by three fields
 * together, UNIQUE_ID, type and timeStart, not by a single key.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb

class EventStorIOSQLitePutResolver : DefaultPutResolver<TrackEventDb>() {
    override fun mapToInsertQuery(trackEventDb: TrackEventDb): InsertQuery {
        // Carries only the table name; the row's contents come from mapToContentValues.
        return InsertQuery
                .builder()
                .table("EventsTable")
                .build()
    }

    override fun mapToUpdateQuery(trackEventDb: TrackEventDb): UpdateQuery {
        // Matches on all three identifying fields, so events that share a UNIQUE_ID but differ in
        // type or timeStart stay separate rows. Changing any of the three makes the put insert a
        // new row instead of updating the old one.
        return UpdateQuery
                .builder()
                .table("EventsTable")
                .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                .whereArgs(trackEventDb.uniqueId, trackEventDb.type, trackEventDb.timeStart)
                .build()
    }

    override fun mapToContentValues(trackEventDb: TrackEventDb): ContentValues {
        // Includes the three key fields, so an update rewrites them with the same values the where
        // clause matched, and an insert stores them in full.
        val contentValues = ContentValues()
        contentValues.put("UNIQUE_ID", trackEventDb.uniqueId)
        contentValues.put("type", trackEventDb.type)
        contentValues.put("timeStart", trackEventDb.timeStart)
        contentValues.put("duration", trackEventDb.duration)
        contentValues.put("pureDuration", trackEventDb.pureDuration)
        contentValues.put("speedStart", trackEventDb.speedStart)
        contentValues.put("speedStop", trackEventDb.speedStop)
        contentValues.put("speedMedian", trackEventDb.speedMedian)
        contentValues.put(
            "prevEventSpeed",
            trackEventDb.prevEventSpeed
        )
        contentValues.put(
            "accelerationDirect",
            trackEventDb.accelerationDirect
        )
        contentValues.put(
            "accelerationLateral",
            trackEventDb.accelerationLateral
        )
        contentValues.put(
            "accelerationVertical",
            trackEventDb.accelerationVertical
        )
        contentValues.put(
            "accelerationDirectEnd",
            trackEventDb.accelerationDirectEnd
        )
        contentValues.put(
            "accelerationLateralEnd",
            trackEventDb.accelerationLateralEnd
        )
        contentValues.put(
            "accelerationVerticalEnd",
            trackEventDb.accelerationVerticalEnd
        )
        return contentValues
    }
}
