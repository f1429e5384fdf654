/*
 * Checks track history, tags, origin and statistics through the API. setUp initializes the API and
 * sets device-1, and each test then uploads zipped tracks with RestApi before reading them back.
 * The StageTrackDao cache and the server's request log show which answers came from the server and
 * which came from the cache.
 */
package com.pelnorix.v2.sdk

import com.pelnorix.v2.sdk.model.databaseStage.DatabaseStage
import com.pelnorix.v2.sdk.model.databaseStage.dao.StageTrackDao
import com.pelnorix.v2.sdk.server.model.Locale
import com.pelnorix.v2.sdk.server.model.StatisticPeriod
import com.pelnorix.v2.sdk.server.model.sdk.TrackTag
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.utils.DateUtils
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** History, tags, origin and statistics through TrackingApi against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {

    private val harness = JobHarness()
    private val app get() = harness.app
    private val server get() = harness.server
    private val api get() = harness.api
    /**
     * Lazy, so the stage database is opened only after setUp has prepared the harness app.
     */
    private val cache by lazy { StageTrackDao(DatabaseStage(app)) }
    private val device = "device-1"
    /**
     * One hour in milliseconds. upload makes every track last half of it.
     */
    private val hour = 3_600_000L

    @Before
    fun setUp() {
        harness.setUp()
        api.initialize(app)
        api.setDeviceID(device)
    }

    @After
    fun tearDown() = harness.tearDown()

    /**
     * Dates are compared in the server's string format. Its first 10 characters are taken below as
     * the day.
     */
    private fun date(millis: Long) = DateUtils.convertTimeToServerFormat(millis)

    /** Uploads a track the way the SDK does (zipped track.json), lasting half an hour from start. */
    private fun upload(id: Int, start: Long, speeds: List<Int> = listOf(30, 50), phoneAt: Int = -1) {
        // Point i has latitude 50.0 + i × 0.01, so speeds (20, 40, 60) give 50.0, 50.01 and 50.02.
        // ScreenOn is true only at index phoneAt, so the default of -1 marks no point.
        val points = speeds.mapIndexed { i, speed ->
            """{"Latitude":${50.0 + i * 0.01},"Longitude":30.0,"Speed":$speed,"ScreenOn":${i == phoneAt}}"""
        }
        // Every track has exactly one Acceleration event, which the statistics test counts.
        val json = """{"Track":{"uniqueId":$id,"StartDate":"${date(start)}","EndDate":"${date(start + hour / 2)}",
            "Points":[${points.joinToString(",")}],"Events":[{"Type":"Acceleration"}]}}"""
        // use closes the zip stream before toByteArray, so the archive is complete when it is
        // read.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("track.json")); it.write(json.toByteArray()) }
        }.toByteArray()
        RestApi(app).sendTrack(device, RequestBody.create(MediaType.parse("application/octet-stream"), zip))
    }

    /**
     * Counts stage requests whose path ends with name. An empty name matches every stage request.
     */
    private fun stageRequests(name: String) = server.requests.count { it.contains("/mobilesdk/stage/") && it.endsWith(name) }

    @Test
    fun historyIsCachedPagedAndFollowsTheServer() {
        val day = 24 * hour
        val now = System.currentTimeMillis()
        (1..3).forEach { upload(it, now - (4 - it) * day) }

        val first = api.getTracks(Locale.EN, offset = 0, count = 2)
        assertEquals(listOf("3", "2"), first.map { it.trackId })
        assertEquals(date(now - day), first[0].startDate)
        // Only two tracks were asked for, yet the cache already holds all three.
        assertEquals(3, cache.getShortTracks(device).size)

        // The second page comes from the cache, because the count of stage requests stays the
        // same.
        val asked = stageRequests("")
        assertEquals(listOf("1"), api.getTracks(Locale.EN, offset = 2, count = 2).map { it.trackId })
        assertEquals(asked, stageRequests(""))

        // After the server drops track 3, a read returns 2 and 1, and both cache tables lose track
        // 3.
        server.removeTrack("3")
        assertEquals(listOf("2", "1"), api.getTracks(Locale.EN, offset = 0, count = 5).map { it.trackId })
        assertNull(cache.getTrackDbByTrackToken("3", device))
        assertNull(cache.getShortTrackByTrackToken("3", device))
    }

    @Test
    fun detailsComeFromTheServerFirstAndFromTheCacheAfter() {
        upload(7, System.currentTimeMillis() - hour, speeds = listOf(20, 40, 60))

        val details = api.getTrackDetails("7", Locale.EN)
        // The first read comes from the server with one get_track/v1 request.
        assertEquals(listOf(20.0, 40.0, 60.0), details.points!!.map { it.speed })
        assertEquals(1, stageRequests("get_track/v1"))

        // The second read makes no new request. Its latitudes are the ones upload wrote.
        val again = api.getTrackDetails("7", Locale.EN)
        assertEquals(listOf(50.0, 50.01, 50.02), again.points!!.map { it.latitude })
        assertEquals("7", again.trackId)
        assertEquals(1, stageRequests("get_track/v1"))
    }

    @Test
    fun tagsChangeOnTheServerAndInTheCache() {
        upload(5, System.currentTimeMillis() - hour)
        // getTracks fills the cache first, so track 5 is cached before its tags change.
        api.getTracks(Locale.EN, offset = 0, count = 10)

        // The tag is sent with type host but comes back as UserApp from the API, the server and
        // the cache alike.
        val added = api.addTrackTags("5", arrayOf(TrackTag("work", "host")))
        assertEquals("UserApp", added.single().type)
        assertEquals("UserApp", server.tagsOf("5").single().get("Type").asString)
        assertEquals(listOf("work" to "UserApp"), cache.getTrackTagsByTrackToken("5", device)!!.map { it.tag to it.type })
        assertEquals(listOf("work"), api.getTrackTags("5").map { it.tag })

        // removeTrackTags returns the tags it removed. Afterwards the server, the cache and
        // getTrackTags all show none.
        assertEquals(listOf("work"), api.removeTrackTags("5", arrayOf(TrackTag("work"))).map { it.tag })
        assertTrue(server.tagsOf("5").isEmpty())
        assertTrue(cache.getTrackTagsByTrackToken("5", device).isNullOrEmpty())
        assertTrue(api.getTrackTags("5").isEmpty())
    }

    @Test
    fun originDictionaryComesFromTheServerAndAChangeReachesTheCache() {
        upload(9, System.currentTimeMillis() - hour)
        api.getTracks(Locale.EN, offset = 0, count = 10)

        assertEquals(listOf("OriginalDriver", "Passenger", "Taxi"), api.getTrackOriginDict(Locale.EN).map { it.code })
        // The change reaches both the server track and the cached row, which also gets
        // hasOriginChanged set.
        api.changeTrackOrigin("9", "Taxi")
        assertEquals("Taxi", server.tracks.single().originCode)
        val cached = cache.getTrackDbByTrackToken("9", device)!!
        assertEquals("Taxi", cached.originalCode)
        assertTrue(cached.hasOriginChanged)
    }

    @Test
    fun statisticsAreTheServersFiguresForThePeriodAndTag() {
        val now = System.currentTimeMillis()
        // 23:00 yesterday in local time puts track 1 in the night hours and inside the week. Track
        // 2, 60 days old, counts only for the year.
        val night = java.time.LocalDate.now().minusDays(1).atTime(23, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        upload(1, night, speeds = listOf(40, 80), phoneAt = 1)
        upload(2, now - 60 * 24 * hour)
        api.addTrackTags("1", arrayOf(TrackTag("work")))

        // Trip counts: the week holds track 1 only, the year holds both tracks, the tag work holds
        // track 1 only, and the tag home holds none.
        assertEquals(1, api.getMileageDetailsStatistics(StatisticPeriod.WEEK).tripsCount)
        assertEquals(2, api.getMileageDetailsStatistics(StatisticPeriod.YEAR).tripsCount)
        assertEquals(1, api.getMileageDetailsStatistics(StatisticPeriod.YEAR, "work").tripsCount)
        assertEquals(0, api.getMileageDetailsStatistics(StatisticPeriod.YEAR, "home").tripsCount)
        // The acceleration count is 2 because each track has one Acceleration event. The maximum
        // speed of 80 is the top speed of track 1.
        assertEquals(2, api.getDrivingDetailsStatistics(StatisticPeriod.YEAR).activeAccelerationCountForPeriod)
        assertEquals(80, api.getSpeedDetailStatistics(StatisticPeriod.WEEK, "work").maximumSpeed)
        val time = api.getDrivingTimeDetailsStatistics(StatisticPeriod.WEEK)
        // Drive time is one half-hour trip (0.5 h), and the night diagram has one entry, for track
        // 1's day.
        assertEquals(0.5, time.totalDriveTimeHours, 0.01)
        assertEquals(listOf(date(night).take(10)), time.nightHoursDiagram!!.map { it.date })
        // Track 1 has a single ScreenOn point, at phoneAt 1, so the phone usage count is 1.
        assertEquals(1, api.getPhoneDetailStatistics(StatisticPeriod.MONTH).phoneUsageCount)
        assertEquals(35, api.getDashboardInfo("work").rating)
    }
}
