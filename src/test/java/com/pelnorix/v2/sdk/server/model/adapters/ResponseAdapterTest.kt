/*
 * Parses server JSON with Gson, maps it to SDK tracks with ResponseAdapter, caches them through
 * DbAdapter and the stage DAO, then maps the cached rows back, checking that fields survive each
 * step. The DAO is lazy, so the stage database opens only when a test first uses it.
 */
package com.pelnorix.v2.sdk.server.model.adapters

import com.google.gson.Gson
import com.pelnorix.v2.sdk.model.databaseStage.DatabaseStage
import com.pelnorix.v2.sdk.model.databaseStage.adapters.DbAdapter
import com.pelnorix.v2.sdk.model.databaseStage.dao.StageTrackDao
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel
import com.pelnorix.v2.sdk.server.model.response.GetTrackDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResponseAdapterTest {
    private val dao by lazy { StageTrackDao(DatabaseStage(RuntimeEnvironment.getApplication())) }

    @Test
    fun serverTrackBecomesSdkTrackAndCachedRowsAndBack() {
        val json = """{"Code":200,"Tracks":[{"TrackToken":"t1","StartDate":"2024-05-01T10:00:00","Distance":12.5,
            "Rating100":90.0,"RatingCornering100":70.0,"RatingPhoneUsage":4.0,"AccelerationCount":3,
            "AddressStartParts":{"City":"Lisbon","Street":"Rua A"},"AddressFinishParts":{"City":"Porto"},
            "Tags":[{"Tag":"work","Type":"Sdk","Source":"UserApp"}]}]}"""
        // RatingPhoneUsage in the JSON arrives as ratingPhoneDistraction on the track.
        val track = ResponseAdapter.toTracks(Gson().fromJson(json, GetTracksResponse::class.java)).single()
        assertEquals(90.0, track.rating100, 0.0)
        assertEquals(70.0, track.ratingCornering100, 0.0)
        assertEquals(4.0, track.ratingPhoneDistraction, 0.0)
        assertEquals("Rua A", track.addressStartParts!!.street)

        // The track, both address parts and each tag are cached as separate rows, keyed by track
        // token and device.
        dao.insertTrack(DbAdapter.toTrackForDb(track, "dev"))
        dao.insertAddressStartPart(DbAdapter.toAddressStartPartsForDb(track, "dev"))
        dao.insertAddressFinishPart(DbAdapter.toAddressFinishPartsForDb(track, "dev"))
        track.tags!!.forEach { dao.insertTrackTag(DbAdapter.toTrackTagForDb(it, "dev", "t1")) }

        val row = dao.getTrackDbByTrackToken("t1", "dev")!!
        assertEquals(12.5, row.distance, 0.0)
        assertEquals(3, row.accelerationCount)
        assertEquals(90.0, row.rating100, 0.0)
        assertEquals("Lisbon", DbAdapter.toAddressParts(dao.getStartAddressPartByTrackToken("t1", "dev")!!).city)
        assertEquals("Porto", DbAdapter.toAddressParts(dao.getFinishAddressPartByTrackToken("t1", "dev")!!).city)
        val tags = DbAdapter.toTrackTags(dao.getTrackTagsByTrackToken("t1", "dev"))
        // The tag read back from the cache converts to a server model equal to the one in the
        // JSON.
        assertEquals(TrackTagServerModel("work", "Sdk", "UserApp"), ResponseAdapter.toTrackServerTags(tags).single())
    }

    @Test
    fun trackDetailsPointsKeepTheirSpeedTypeInTheCache() {
        val json = """{"Code":200,"Track":{"TrackToken":"t2","Points":[{"Number":1,"SpeedType":"high","Speed":80.0}],
            "Tags":[{"Tag":"work","Type":"Sdk"},{"Tag":"no-type"},{"Type":"Sdk"}]}}"""
        val details = ResponseAdapter.toTrackDetails(Gson().fromJson(json, GetTrackDetailsResponse::class.java))
        assertEquals("high", details.points!!.single().speedType)
        assertEquals("work", details.tags!!.single().tag)

        dao.insertTrackPoint(DbAdapter.toTrackPointForDb(details.points!!.single(), "dev", "t2"))
        val point = dao.getTrackPointsByTrackToken("t2", "dev").single()
        // speedType survives the cache round trip together with speed.
        assertEquals("high", point.speedType)
        assertEquals(80.0, point.speed, 0.0)
    }
}
