/*
 * Reads and writes one device's staged track data through the StorIO SQLite instance that
 * DatabaseStage supplies: short tracks, full tracks, their ordered points, their tags, and start
 * and finish address parts. A track token in unique_id, together with a device id, identifies each
 * track's rows, so every delete and every single-track lookup matches on both, and callers need
 * the same pair to find what they stored. Every call blocks the calling thread until SQLite
 * finishes. All writes go through a StorIO put, where the put resolver registered for the type
 * decides between insert and update, and each insert and update method pair runs the same put and
 * differs only in which result flag it reports.
 */
package com.pelnorix.v2.sdk.model.databaseStage.dao

import android.database.SQLException
import android.util.Log

import com.pushtorefresh.storio3.sqlite.operations.put.PutResult
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pushtorefresh.storio3.sqlite.queries.RawQuery
import com.pelnorix.v2.sdk.model.databaseStage.DatabaseStage
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb

/**
 * Holds no state besides the database, and each method calls database.getInstance() when it runs,
 * so it uses whatever instance DatabaseStage returns at that moment.
 */
class StageTrackDao(private val database: DatabaseStage) {
    /**
     * DAO short track methods for stage_ tables
     */

    fun insertShortTrack(shortTrack: ShortTrackForDb) : Pair<Boolean, Long> {
        // Runs the same put as updateShortTrack, and the pair holds the inserted flag and the id
        // the put result reports. If the resolver turned the put into an update, the object is
        // still stored but the first value is false.
        val putResult = database.getInstance().put()
                .`object`(shortTrack)
                .prepare()
                .executeAsBlocking()
        return Pair(putResult.wasInserted(), putResult.insertedId())
    }

    fun updateShortTrack(shortTrack: ShortTrackForDb) : Boolean {
        val putResult = database.getInstance().put()
                .`object`(shortTrack)
                .prepare()
                .executeAsBlocking()
        // True only if this put updated an existing row; when the resolver inserted instead, the
        // object is stored but this returns false.
        return putResult.wasUpdated()
    }

    fun deleteShortTrack(token: String, deviceId: String): Int {
        val deleteResult = database.getInstance().delete()
                .byQuery(DeleteQuery.builder()
                        .table("StageShortTrackTable")
                        .where("unique_id=? AND device_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
        // Count of rows removed; 0 when no short track matches the token and device pair, which is
        // not treated as an error.
        return deleteResult.numberOfRowsDeleted()
    }

    fun getShortTrackByTrackToken(token: String, deviceId: String): ShortTrackForDb? {
        return database.getInstance().get()
                .`object`(ShortTrackForDb::class.java)
                .withQuery(Query.builder()
                        .table("StageShortTrackTable")
                        .where("unique_id=? AND device_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
    }

    /**
     * Lists every short track of the device, newest update day first. date() cuts date_updated to
     * its day, so tracks updated on the same day come back in no guaranteed order among
     * themselves. A date_updated that SQLite cannot parse gives NULL, and those rows sort after
     * all dated rows in this descending order.
     */
    fun getShortTracks(deviceId : String): Array<ShortTrackForDb> {
        val result = database.getInstance().get()
            .listOfObjects(ShortTrackForDb::class.java)
            .withQuery(Query.builder()
                .table("StageShortTrackTable")
                .where("device_id = ?")
                .whereArgs(deviceId)
                .orderBy("date(date_updated) DESC")
                .build())
            .prepare()
            .executeAsBlocking() as Collection<ShortTrackForDb>
        // Gives an empty array when the device has no short tracks.
        return result.toTypedArray()
    }

    /**
     * DAO tracks and points for stage_ tables
     */

    fun insertTrack(track: TrackForDb) : Pair<Boolean, Long> {
        // As with short tracks, the resolver registered for TrackForDb decides the outcome, so
        // check the first value of the pair before trusting the id.
        val putResult = database.getInstance().put()
                .`object`(track)
                .prepare()
                .executeAsBlocking()
        return Pair(putResult.wasInserted(), putResult.insertedId())
    }

    fun updateTrack(track: TrackForDb) : Boolean {
        val putResult = database.getInstance().put()
                .`object`(track)
                .prepare()
                .executeAsBlocking()
        return putResult.wasUpdated()
    }

    /**
     * Removes only the track row; its points, tags and address parts live in other tables and need
     * their own delete calls with the same token and device id.
     */
    fun deleteTrack(token: String, deviceId: String): Int {
        val deleteResult = database.getInstance().delete()
                .byQuery(DeleteQuery.builder()
                        .table("StageTrackTable")
                        .where("unique_id=? AND device_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
        return deleteResult.numberOfRowsDeleted()
    }

    /**
     * Unlike the track and short track writes, a SQLException is caught and logged under the CACHE
     * tag, and the caller gets (false, -1); any other exception still propagates.
     */
    fun insertTrackPoint(trackPoint: TrackPointForDb) : Pair<Boolean, Long> {
        try {
            // The result is cast to a nullable PutResult so that a null outcome also maps to
            // (false, -1) instead of failing on the flag read.
            val putResult = database.getInstance().put()
                    .`object`(trackPoint)
                    .prepare()
                    .executeAsBlocking() as PutResult?
            return if (putResult != null) Pair(putResult.wasInserted(), putResult.insertedId()) else Pair(false, -1)
        } catch (sqlE: SQLException) {
            Log.d("CACHE", "insertTrackPoint SQLException = ${sqlE.message}, ${sqlE.cause}")
        }
        return Pair(false, -1)
    }

    /**
     * Pairs the updated flag with whatever inserted id the put result carries; callers should go
     * by the first value.
     */
    fun updateTrackPoint(trackPoint: TrackPointForDb) : Pair<Boolean, Long> {
        try {
            val putResult = database.getInstance().put()
                    .`object`(trackPoint)
                    .prepare()
                    .executeAsBlocking() as PutResult?
            return if (putResult != null) Pair(putResult.wasUpdated(), putResult.insertedId()) else Pair(false, -1)
        } catch (sqlE: SQLException) {
            Log.d("CACHE", "updateTrackPoint SQLException = ${sqlE.message}, ${sqlE.cause}")
        }
        return Pair(false, -1)
    }

    /**
     * The point and tag tables name the device column dev_id, not device_id as the track, short
     * track and address tables do.
     */
    fun deleteTrackPoints(token: String, deviceId: String): Int {
        val deleteResult = database.getInstance().delete()
                .byQuery(DeleteQuery.builder()
                        .table("StageTrackPointTable")
                        .where("unique_id=? AND dev_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
        return deleteResult.numberOfRowsDeleted()
    }

    /**
     * Has the same catch-and-log shape as insertTrackPoint, so a failed tag write shows up only as
     * (false, -1) and a CACHE log line.
     */
    fun insertTrackTag(trackTag: TrackTagForDb) : Pair<Boolean, Long> {
        try {
            val putResult = database.getInstance().put()
                    .`object`(trackTag)
                    .prepare()
                    .executeAsBlocking() as PutResult?
            return if (putResult != null) Pair(putResult.wasInserted(), putResult.insertedId()) else Pair(false, -1)
        } catch (sqlE: SQLException) {
            Log.d("CACHE", "insertTrackTag SQLException = ${sqlE.message}, ${sqlE.cause}")
        }
        return Pair(false, -1)
    }

    fun updateTrackTag(trackTag: TrackTagForDb) : Pair<Boolean, Long> {
        try {
            val putResult = database.getInstance().put()
                    .`object`(trackTag)
                    .prepare()
                    .executeAsBlocking() as PutResult?
            return if (putResult != null) Pair(putResult.wasUpdated(), putResult.insertedId()) else Pair(false, -1)
        } catch (sqlE: SQLException) {
            Log.d("CACHE", "updateTrackTag SQLException = ${sqlE.message}, ${sqlE.cause}")
        }
        return Pair(false, -1)
    }

    /**
     * Removes only tags matching all four values, so a tag with the same name stored under another
     * sourceType stays.
     */
    fun deleteTrackTag(token: String, deviceId: String, tagName: String, tagSourceType: String): Int {
        val deleteResult = database.getInstance().delete()
                .byQuery(DeleteQuery.builder()
                        .table("StageTrackTagTable")
                        .where("unique_id=? AND dev_id=? AND name=? AND sourceType=?")
                        .whereArgs(token, deviceId, tagName, tagSourceType)
                        .build())
                .prepare()
                .executeAsBlocking()
        return deleteResult.numberOfRowsDeleted()
    }

    /**
     * Clears every tag of the track regardless of name or source type, and returns 0 when the
     * track had none.
     */
    fun deleteAllTrackTags(token: String, deviceId: String): Int {
        val deleteResult = database.getInstance().delete()
                .byQuery(DeleteQuery.builder()
                        .table("StageTrackTagTable")
                        .where("unique_id=? AND dev_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
        return deleteResult.numberOfRowsDeleted()
    }

    /**
     * Start and finish address parts follow the track pattern: a resolver-decided put with no
     * exception handling, so SQL errors reach the caller.
     */
    fun insertAddressStartPart(addressStartParts : AddressStartPartsForDb) : Pair<Boolean, Long> {
        val putResult = database.getInstance().put()
                .`object`(addressStartParts)
                .prepare()
                .executeAsBlocking()
        return Pair(putResult.wasInserted(), putResult.insertedId())
    }

    fun updateAddressStartPart(addressStartParts : AddressStartPartsForDb) : Boolean {
        val putResult = database.getInstance().put()
                .`object`(addressStartParts)
                .prepare()
                .executeAsBlocking()
        return putResult.wasUpdated()
    }

    fun deleteAddressStartPart(token: String, deviceId: String): Int {
        val deleteResult = database.getInstance().delete()
                .byQuery(DeleteQuery.builder()
                        .table("StageTrackAddressStartPartsTable")
                        .where("unique_id=? AND device_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
        return deleteResult.numberOfRowsDeleted()
    }

    fun insertAddressFinishPart(addressFinishParts: AddressFinishPartsForDb) : Pair<Boolean, Long> {
        val putResult = database.getInstance().put()
                .`object`(addressFinishParts)
                .prepare()
                .executeAsBlocking()
        return Pair(putResult.wasInserted(), putResult.insertedId())
    }

    fun updateAddressFinishPart(addressFinishParts: AddressFinishPartsForDb) : Boolean {
        val putResult = database.getInstance().put()
                .`object`(addressFinishParts)
                .prepare()
                .executeAsBlocking()
        return putResult.wasUpdated()
    }

    fun deleteAddressFinishPart(token: String, deviceId: String): Int {
        val deleteResult = database.getInstance().delete()
                .byQuery(DeleteQuery.builder()
                        .table("StageTrackAddressFinishPartsTable")
                        .where("unique_id=? AND device_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
        return deleteResult.numberOfRowsDeleted()
    }

    /**
     * All Tracks Getters
     */

    /**
     * Get tracks db with offset
     * offset - number of tracks to skip
     * count - maximum number of tracks to return
     */

    fun getTrackDbOffset(deviceId: String, offset: Int, count: Int, startDate: String? = null, endDate: String? = null
    ): Array<TrackForDb> {
        // Optional filters are appended here in the same order as their ? placeholders, and
        // queryArgs grows in step, so device id, start date and end date bind correctly. ORDER BY
        // and LIMIT are valid only at the end, so orderClause is joined after both filters.
        var query = "SELECT * FROM StageTrackTable WHERE device_id=?"
        val queryArgs = mutableListOf<Any>(deviceId)
        // In SQLite, LIMIT a, b skips a rows and then takes at most b, so offset 20 with count 10
        // returns the 21st to 30th tracks by descending start time, and a negative count returns
        // all remaining rows. The two Ints go into the text directly because their string form
        // holds only digits and a sign. strftime turns start_date into one fixed text form, so the
        // rows sort by time.
        val orderClause = " ORDER BY strftime('%Y-%m-%dT%H:%M:%S', start_date) DESC LIMIT $offset, $count"
        startDate?.let {
            // startDate is an inclusive lower bound on start_date. Both sides go through the same
            // strftime format, so they compare as text of the same shape. A value SQLite cannot
            // parse yields NULL, and the comparison then drops that row.
            query += " AND strftime('%Y-%m-%dT%H:%M:%S[+-]HH:MM', start_date) >= strftime('%Y-%m-%dT%H:%M:%S[+-]HH:MM', ?)"
            queryArgs.add(it)
        }
        endDate?.let {
            // endDate is an exclusive upper bound on end_date, not start_date. With both bounds
            // set, a track must start at or after startDate and end strictly before endDate.
            query +=" AND strftime('%Y-%m-%dT%H:%M:%S[+-]HH:MM', end_date) < strftime('%Y-%m-%dT%H:%M:%S[+-]HH:MM', ?)"
            queryArgs.add(it)
        }
        query += orderClause
        Log.e("CACHE", "getTrackDbOffset query = ${query}")
        // RawQuery takes the SQL text as built, so the args array must stay aligned with the
        // placeholders added above.
        val result = database.getInstance().get()
                .listOfObjects(TrackForDb::class.java)
                .withQuery(RawQuery.builder()
                        .query(query)
                        .args(*queryArgs.toTypedArray())
                        .build())
                .prepare()
                .executeAsBlocking() as Collection<TrackForDb>
        return result.toTypedArray()
    }


    /**
     * Returns null when no track has this token for the device.
     */
    fun getTrackDbByTrackToken(token: String, deviceId: String): TrackForDb? {
        return database.getInstance().get()
                .`object`(TrackForDb::class.java)
                .withQuery(Query.builder()
                        .table("StageTrackTable")
                        .where("unique_id=? AND device_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
    }

    /**
     * Points come back sorted ascending by number, so array order follows that column rather than
     * insert order.
     */
    fun getTrackPointsByTrackToken(token: String, deviceId: String): Array<TrackPointForDb> {
        val result = database.getInstance().get()
                .listOfObjects(TrackPointForDb::class.java)
                .withQuery(Query.builder()
                        .table("StageTrackPointTable")
                        .where("unique_id=? AND dev_id=?")
                        .whereArgs(token, deviceId)
                        .orderBy("number")
                        .build())
                .prepare()
                .executeAsBlocking() as Collection<TrackPointForDb>
        return result.toTypedArray()
    }

    /**
     * There is no ORDER BY, so tag order is whatever SQLite returns. The declared nullable return
     * is never null here, and an unmatched track gives an empty array.
     */
    fun getTrackTagsByTrackToken(token: String, deviceId: String): Array<TrackTagForDb>? {
        val result = database.getInstance().get()
                .listOfObjects(TrackTagForDb::class.java)
                .withQuery(Query.builder()
                        .table("StageTrackTagTable")
                        .where("unique_id=? AND dev_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking() as Collection<TrackTagForDb>
        return result.toTypedArray()
    }

    /**
     * Null when the track has no start address part stored for this device.
     */
    fun getStartAddressPartByTrackToken(token: String, deviceId: String): AddressStartPartsForDb? {
        return database.getInstance().get()
                .`object`(AddressStartPartsForDb::class.java)
                .withQuery(Query.builder()
                        .table("StageTrackAddressStartPartsTable")
                        .where("unique_id=? AND device_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
    }

    /**
     * Null when the track has no finish address part stored for this device.
     */
    fun getFinishAddressPartByTrackToken(token: String, deviceId: String): AddressFinishPartsForDb? {
        return database.getInstance().get()
                .`object`(AddressFinishPartsForDb::class.java)
                .withQuery(Query.builder()
                        .table("StageTrackAddressFinishPartsTable")
                        .where("unique_id=? AND device_id=?")
                        .whereArgs(token, deviceId)
                        .build())
                .prepare()
                .executeAsBlocking()
    }
}
