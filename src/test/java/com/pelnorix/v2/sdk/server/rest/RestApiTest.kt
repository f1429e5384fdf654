package com.pelnorix.v2.sdk.server.rest

import com.pelnorix.v2.sdk.server.model.HeartbeatParam
import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.server.stub.BackendStubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class RestApiTest {
    private val server = BackendStubServer()
    private lateinit var restApi: RestApi

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendStubServer.SERVER_PROPERTY, server.baseUrl)
        restApi = RestApi(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        System.clearProperty(BackendStubServer.SERVER_PROPERTY)
        server.stop()
    }

    private fun zippedTrack(): okhttp3.RequestBody {
        val json = """{"Track":{"uniqueId":42,"StartDate":"2024-05-01T10:00:00","EndDate":"2024-05-01T10:10:00",
            "Points":[{"Latitude":55.0,"Longitude":37.0,"Speed":10.0},{"Latitude":55.01,"Longitude":37.0,"Speed":20.0}],
            "StartReason":"Manual","StopReason":"Manual","LastKnownPoints":[],"Events":[{"Type":"Acceleration"}]}}"""
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("track.json"))
                zip.write(json.toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
        return bytes.toRequestBody("application/octet-stream".toMediaType())
    }

    @Test
    fun uploadedTrackIsReceivedAndReadBack() {
        val result = restApi.sendTrack("device-1", zippedTrack())

        assertEquals(200, result!!.code)
        assertEquals("42", server.tracks.single().token)
        val shortList = restApi.getTracksShortData("device-1", "en")!!
        assertEquals("42", shortList.tracks!!.single().trackToken)
        val track = restApi.getTrackDetails("device-1", "42", "en").track!!
        assertEquals("2024-05-01T10:00:00", track.startDate)
        assertEquals(2, track.points!!.size)
        assertEquals(1, track.accelerationCount)
        assertEquals(10.0, track.duration, 0.001)
        assertTrue(track.distance in 1.0..1.2)
    }

    @Test
    fun errorEnvelopeThrowsWithItsCode() {
        server.setAnswer("/mobilesdk/incoming/track", 200, """{"Error":{"Code":400,"Message":"bad track"}}""")
        try {
            restApi.sendTrack("device-1", zippedTrack())
            fail()
        } catch (e: TrackingApiException) {
            assertEquals(400, e.httpCode)
        }
    }

    @Test
    fun resultCodeOutside2xxThrowsWithThatCode() {
        server.setAnswer("/mobilesdk/incoming/track", 200, """{"Result":{"Code":403,"Message":"denied"}}""")
        try {
            restApi.sendTrack("device-1", zippedTrack())
            fail()
        } catch (e: TrackingApiException) {
            assertEquals(403, e.httpCode)
            assertEquals("denied", e.message)
        }
    }

    @Test
    fun trackDetailsWithoutTrackThrows500() {
        server.setAnswer("/mobilesdk/stage/track/get_track/v1", 200, """{"Result":{"Code":200}}""")
        try {
            restApi.getTrackDetails("device-1", "42", "en")
            fail()
        } catch (e: TrackingApiException) {
            assertEquals(500, e.httpCode)
        }
    }

    @Test
    fun heartbeatAnswerCarriesTheServerSwitches() {
        server.enableTracking = false
        server.enableRealTimeLocation = true

        val answer = restApi.sendHeartbeats("device-1",
            HeartbeatRequest(chargeLevel = 0.5, params = listOf(HeartbeatParam("Reason", "Regular"))))

        assertEquals(false, answer.enableTracking)
        assertEquals(true, answer.enableRealTimeLocation)
        assertEquals("device-1", server.heartbeats.single().deviceToken)
        assertEquals("Regular", server.heartbeats.single().body.getAsJsonArray("Params")[0].asJsonObject["Value"].asString)
    }
}
