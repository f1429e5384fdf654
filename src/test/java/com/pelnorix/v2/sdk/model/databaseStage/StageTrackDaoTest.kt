/*
 * Tests the stage cache DAO: reading tracks back by device with offset, limit and an optional date
 * window, and keeping postal codes as text when an older cache is upgraded. The track helper
 * builds a track that starts and ends one hour apart on the given day of the same month, so the
 * day alone decides which window it falls in.
 */
package com.pelnorix.v2.sdk.model.databaseStage

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.pelnorix.v2.sdk.model.databaseStage.dao.StageTrackDao
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StageTrackDaoTest {

    private val dao = StageTrackDao(DatabaseStage(RuntimeEnvironment.getApplication()))

    private fun track(id: String, device: String, day: Int) = TrackForDb(
            deviceId = device, trackId = id,
            startDate = "2024-01-%02dT10:00:00+00:00".format(day),
            endDate = "2024-01-%02dT11:00:00+00:00".format(day))

    @Test
    fun tracksComeBackByDeviceAndDates() {
        (1..3).forEach { dao.insertTrack(track("t$it", "dev1", it)) }
        dao.insertTrack(track("other", "dev2", 2))

        // Offset 0, limit 10 and a window from the start of day 2 to the start of day 3: only t2
        // falls inside, and dev2's track on the same day is left out.
        assertEquals(listOf("t2"), dao.getTrackDbOffset("dev1", 0, 10,
                "2024-01-02T00:00:00+00:00", "2024-01-03T00:00:00+00:00").map { it.trackId })
        // Without dates, only the device filters.
        assertEquals(listOf("other"), dao.getTrackDbOffset("dev2", 0, 10).map { it.trackId })
    }

    @Test
    fun postalCodesKeepTheirLeadingZeroAlsoInACacheKeptUnderVersion4() {
        val app = RuntimeEnvironment.getApplication()
        val file = app.getDatabasePath(DbHelperStage.DB_NAME_STAGE)
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            for (table in listOf("StageTrackAddressStartPartsTable", "StageTrackAddressFinishPartsTable")) {
                // Columns declared STRING get numeric affinity in SQLite, so a postal code such as
                // 01234 could be stored as a number and lose its leading zero.
                db.execSQL("CREATE TABLE $table (unique_id STRING UNIQUE PRIMARY KEY, device_id STRING, country_code STRING, " +
                        "country STRING, county STRING, postal_code STRING, state STRING, city STRING, dis_tinct STRING, " +
                        "street STRING, house STRING)")
            }
            // Version 4, so opening through DatabaseStage runs the upgrade before the inserts
            // below.
            db.version = 4
        }
        val dao = StageTrackDao(DatabaseStage(app))
        dao.insertAddressStartPart(AddressStartPartsForDb(deviceId = "dev1", trackId = "t1", postalCode = "01234"))
        dao.insertAddressFinishPart(AddressFinishPartsForDb(deviceId = "dev1", trackId = "t1", postalCode = "00501"))
        assertEquals("01234", dao.getStartAddressPartByTrackToken("t1", "dev1")!!.postalCode)
        assertEquals("00501", dao.getFinishAddressPartByTrackToken("t1", "dev1")!!.postalCode)
    }
}
