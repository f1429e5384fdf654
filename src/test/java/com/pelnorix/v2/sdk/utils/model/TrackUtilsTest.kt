/*
 * Checks TrackUtils against a Database built on the Robolectric application. getUnsentTracks
 * should pick tracks by state and turn their stored samples into points. createTrackZipRequestBody
 * should produce an octet-stream body that is a zip with a single track.json entry. The sample
 * helper derives each field from the sample number, so the assertions can tell the points apart.
 */
package com.pelnorix.v2.sdk.utils.model

import com.google.gson.JsonParser
import com.pelnorix.android.tracking.utils.DateUtils
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.database.tables.TrackTable
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class TrackUtilsTest {

    private val database = Database(RuntimeEnvironment.getApplication())

    private fun sample(track: Long, number: Long, timestamp: Long) = TrackSample().apply {
        uniqueId = track; this.number = number; this.timestamp = timestamp
        // Number n gives latitude 50+n and 10n km/h; only number 2 has the screen on.
        latitude = 50.0 + number; speedKmh = 10.0 * number; screenOn = number == 2L
    }

    @Test
    fun unsentTracksAreStoppedOrFailedOnesWithTheirSamplesAsPoints() {
        val tracks = TrackDao(database)
        tracks.insert(Track(trackId = 10, state = TrackTable.STATE.STOPPED.value, startReason = "Auto", stopReason = "Idle"))
        tracks.insert(Track(trackId = 20, state = TrackTable.STATE.FAILED_TO_SEND.value))
        tracks.insert(Track(trackId = 30, state = TrackTable.STATE.SENT.value))
        tracks.insert(Track(trackId = 40))
        val samples = TrackSamplesDao(database)
        // stored out of time order: the track's dates come from the earliest and latest sample
        listOf(sample(10, 2, 1_700_000_060), sample(10, 1, 1_700_000_000), sample(10, 3, 1_700_000_120),
            sample(20, 1, 1_700_001_000), sample(30, 1, 1_700_002_000), sample(40, 1, 1_700_003_000))
            .forEach { samples.insertSample(it) }

        val unsent = TrackUtils.getUnsentTracks(database).sortedBy { it.uniqueId }

        // Only the STOPPED and FAILED_TO_SEND tracks count as unsent; the SENT one and the one
        // with the default state are left out.
        assertEquals(listOf(10L, 20L), unsent.map { it.uniqueId })
        val first = unsent[0]
        // Points come out in number order even though they were inserted as 2, 1, 3.
        assertEquals(listOf(1L, 2L, 3L), first.points.map { it.number })
        // speedKmh becomes the point's speed unchanged.
        assertEquals(listOf(10.0, 20.0, 30.0), first.points.map { it.speed })
        assertEquals(listOf(false, true, false), first.points.map { it.screenOn })
        // Sample timestamps are in seconds, so they are scaled to milliseconds before formatting.
        assertEquals(DateUtils.convertTimeToServerFormat(1_700_000_000_000), first.startDate)
        assertEquals(DateUtils.convertTimeToServerFormat(1_700_000_120_000), first.endDate)
        assertEquals("Auto" to "Idle", first.startReason to first.stopReason)
        // Track 20 carries its single sample.
        assertEquals(1, unsent[1].points.size)
    }

    @Test
    fun zipRequestBodyHoldsOnlyTrackJsonWithTheTrack() {
        val lastPoint = LastKnownPoint(latitude = 1.5, longitude = 2.5, accuracy = 3f, pointDate = "d", pointOrigin = "Track")
        val body = TrackUtils.createTrackZipRequestBody(
            arrayOf(sample(7, 1, 1_700_000_000), sample(7, 2, 1_700_000_010)), arrayOf(lastPoint), "Manual", "Manual", emptyList())
        assertEquals("application/octet-stream", body.contentType().toString())
        // Writes the whole body into memory so it can be read back as a zip.
        val buffer = Buffer().also { body.writeTo(it) }

        ZipInputStream(buffer.inputStream()).use { zip ->
            assertEquals("track.json", zip.nextEntry!!.name)
            val track = JsonParser.parseString(zip.readBytes().toString(Charsets.UTF_8)).asJsonObject.getAsJsonObject("Track")
            // There must be no second entry.
            assertNull(zip.nextEntry)
            // The track's uniqueId comes from the samples' uniqueId, 7.
            assertEquals(7L, track.get("uniqueId").asLong)
            assertEquals(2, track.getAsJsonArray("Points").size())
            assertEquals("Manual", track.get("StopReason").asString)
            val point = track.getAsJsonArray("LastKnownPoints")[0].asJsonObject
            assertEquals("Track", point.get("PointOrigin").asString)
            assertEquals(1.5, point.get("Latitude").asDouble, 0.0)
        }
    }
}
