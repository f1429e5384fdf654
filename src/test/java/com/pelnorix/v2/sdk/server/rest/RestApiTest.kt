/*
 * Runs RestApi against a local BackendStubServer and checks how error answers sent with HTTP 200
 * become a TrackingApiException. Setup starts the server and publishes its URL through a system
 * property before RestApi is built. Teardown clears the property and stops the server, so no test
 * reuses another's address.
 */
package com.pelnorix.v2.sdk.server.rest

import com.pelnorix.v2.sdk.server.stub.BackendStubServer
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RestApiTest {
    private val server = BackendStubServer()
    private lateinit var restApi: RestApi

    @Before
    fun setUp() {
        server.start()
        // Set before RestApi is created, so the client can reach the local server through this
        // property.
        System.setProperty(BackendStubServer.SERVER_PROPERTY, server.baseUrl)
        restApi = RestApi(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        System.clearProperty(BackendStubServer.SERVER_PROPERTY)
        server.stop()
    }

    /** The forced answers below don't read the track. */
    private fun anyTrack() = RequestBody.create(MediaType.parse("application/octet-stream"), ByteArray(0))

    @Test
    fun errorAnswersThrowWithTheirCode() {
        // Even with HTTP status 200, an "Error" object in the body is expected to throw, with its
        // Code as httpCode.
        server.setAnswer("/mobilesdk/incoming/track", 200, """{"Error":{"Code":400,"Message":"bad track"}}""")
        try {
            restApi.sendTrack("device-1", anyTrack())
            fail()
        } catch (e: TrackingApiException) {
            assertEquals(400, e.httpCode)
        }

        // A "Result" object whose Code is not 200 also counts as a failure, and its Message
        // becomes the exception message.
        server.setAnswer("/mobilesdk/incoming/track", 200, """{"Result":{"Code":403,"Message":"denied"}}""")
        try {
            restApi.sendTrack("device-1", anyTrack())
            fail()
        } catch (e: TrackingApiException) {
            assertEquals(403, e.httpCode)
            assertEquals("denied", e.message)
        }

        // a successful answer without the track
        server.setAnswer("/mobilesdk/stage/track/get_track/v1", 200, """{"Result":{"Code":200}}""")
        try {
            restApi.getTrackDetails("device-1", "42", "en")
            fail()
        } catch (e: TrackingApiException) {
            assertEquals(500, e.httpCode)
        }
    }
}
