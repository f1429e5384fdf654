/*
 * Turns stored track samples into server Track models. It can do this for every unsent track in
 * the database, or produce a zipped JSON upload body. createTrack is the shared step: it converts
 * samples, last known points and events into a Track, or builds an empty track dated now when
 * there are no samples. For upload, createTrackZip writes the track as track.json in the tracks
 * directory, zips it into track.zip and deletes the JSON. createTrackZipRequestBody then reads the
 * whole zip into memory as an octet-stream body. Each zip build wipes the tracks directory first,
 * so only one archive exists there at a time.
 */
package com.pelnorix.v2.sdk.utils.model

import android.util.Log

import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.utils.DateUtils
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.track.TrackModelAdapter
import com.pelnorix.v2.sdk.server.model.Track
import com.pelnorix.v2.sdk.server.model.request.SendTrackRequest
import com.pelnorix.v2.sdk.utils.FileUtils
import com.pelnorix.v2.sdk.utils.JsonUtils
import com.pelnorix.v2.sdk.utils.ZipManager

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Random

import okhttp3.MediaType
import okhttp3.RequestBody

internal object TrackUtils {
    val tag: String = TrackUtils::class.java.simpleName

    /**
     * Builds one Track per unsent row, in the order the DAO returns them. Each track's samples are
     * loaded by that row's trackId.
     */
    fun getUnsentTracks(database: Database) : Array<Track> {
        val tracksDao = TrackDao(database)

        val trackSamplesDao = TrackSamplesDao(database)

        val unsentTracks = tracksDao.selectAllUnsentTracks()

        return if (unsentTracks.isNotEmpty()) {
            Array(unsentTracks.size) { i ->
                val samples: Array<TrackSample> = trackSamplesDao.selectSamplesByTrackId(unsentTracks[i].trackId.toLong())

                // Tracks rebuilt from the database carry no last known points and no events. Only
                // the start and stop reasons come from the stored row.
                createTrack(samples,
                    arrayOf(),
                    unsentTracks[i].startReason,
                    unsentTracks[i].stopReason,
                    emptyList())
            }
        } else emptyArray()
    }

    private fun createTrack(
        samples: Array<TrackSample>,
        lastKnownPoints: Array<LastKnownPoint>,
        startReason: String,
        stopReason: String,
        events: List<Event>
    ) : Track {
        // With no samples a track is still produced. It gets a random id, start and end both set
        // to the current time, and empty points, last points and events.
        if (samples.isEmpty()) {
            return Track(
                uniqueId = Random().nextLong(),
                startDate = DateUtils.convertTimeToServerFormat(Calendar.getInstance().timeInMillis),
                endDate = DateUtils.convertTimeToServerFormat(Calendar.getInstance().timeInMillis),
                points = arrayOf(),
                startReason = startReason,
                stopReason = stopReason,
                lastPoints = arrayOf(),
                events = arrayOf()
            )
        }

        // The id comes from the first sample, not from a track row. Sample order sets the time
        // range: the first sample gives the start and the last gives the end.
        val trackId = samples.first().uniqueId
        // Timestamps are multiplied by 1000 before formatting, so they are treated as seconds. For
        // example, a stored 90 becomes 90000 ms.
        val startDate = DateUtils.convertTimeToServerFormat(samples.first().timestamp * 1000)
        val endDate = DateUtils.convertTimeToServerFormat(samples.last().timestamp * 1000)

        val points = TrackModelAdapter.toServerPointsModel(samples)
        val lastKnownLocation = TrackModelAdapter.toServerLastKnownLocation(lastKnownPoints)
        val eventsArray = events.toTypedArray()

        return Track(trackId, startDate, endDate, points, startReason, stopReason, lastKnownLocation, eventsArray)
    }

    // method creates zip request params
    @Throws(IOException::class)
    fun createTrackZipRequestBody(
        samples: Array<TrackSample>,
        lastKnownPoints: Array<LastKnownPoint>,
        startReason: String,
        stopReason: String,
        events: List<Event>
    ) : RequestBody {
        //create zip file
        val zipFile = createTrackZip(samples, lastKnownPoints, startReason, stopReason, events)

        //get byte array of zip file
        val bytes = zipFile.readBytes()

        //create request body
        return RequestBody.create(MediaType.parse("application/octet-stream"), bytes)
    }

    @Throws(IOException::class)
    private fun createTrackZip(
        samples: Array<TrackSample>,
        lastKnownPoints: Array<LastKnownPoint>,
        startReason: String,
        stopReason: String,
        events: List<Event>
    ) : File {
        val track = createTrack(samples, lastKnownPoints, startReason, stopReason, events)

        //remove old files and folders
        val tracksCacheDir = File(FileUtils.tracksDir)
        // A failed delete stops the build with an IOException. deleteRecursively also returns true
        // when the directory does not exist yet, so a first run passes.
        if (!tracksCacheDir.deleteRecursively()) throw IOException("Delete cache directory failed: ${tracksCacheDir.absolutePath}")

        //create json with entities info
        val json = JsonUtils.convertToJson(SendTrackRequest(track), SendTrackRequest::class.java)
        val trackJsonFile = FileUtils.createFile(FileUtils.tracksDir, "track.json", json)
        //create zip from json
        val zipFile = FileUtils.createFile(FileUtils.tracksDir, "track.zip")
        // The archive holds only the one JSON file.
        ZipManager.zip(
            listOf(
                trackJsonFile
            ).toTypedArray(), zipFile
        )

        // Remove json file after zip it
        if (trackJsonFile.delete().not()) Log.e(tag, "Error, file not deleted: ${trackJsonFile.absolutePath}")

        // The zip stays in the tracks directory after return. It is removed only when the next
        // createTrackZip wipes the directory.
        return zipFile
    }

}
