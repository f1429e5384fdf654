// Stand-in for the SDK's backend (the mobile SDK incoming, stage, statistic, real-time and car
// services, and the S3 log bucket), which can't be had here. A JDK HttpServer on 127.0.0.1 with a
// free port answers every endpoint the SDK calls, from the state it keeps: uploaded tracks (it
// unzips track.json), heartbeats, real-time locations, tags, origin changes, log files (PUT under
// /s3/), vehicles and ELM devices. Lists, details and statistics are computed plainly from the
// uploads (counts, sums, dates); ratings and levels follow the plain rules stated beside them. The
// over-speed figures are 0: uploads carry no speed limits.
//
// Use: val server = BackendStubServer(); server.start(); System.setProperty(
// BackendStubServer.SERVER_PROPERTY, server.baseUrl); ...; server.stop().
package com.pelnorix.v2.sdk.server.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Every request passes through handle, which holds the server's lock, so requests are served one
 * at a time and the synchronized accessors copy a settled state. handle logs the method and path.
 * It then either returns the answer that setAnswer fixed for that path, for any method until
 * clearAnswers, or lets route dispatch by path prefix to the upload, stage, statistic and
 * car-service handlers. Stage and statistic answers are rebuilt on each call from the stored track
 * JSON through details.
 */
class BackendStubServer {

    /** What one request carried: the DeviceToken header and the JSON body. */
    data class Received(val deviceToken: String?, val body: JsonObject)

    /** An uploaded track as kept by the server; json is the Track object of track.json. */
    class StoredTrack(val deviceToken: String?, val token: String, val json: JsonObject) {
        var originCode: String = "OriginalDriver"
        var originChanged: Boolean = false
        var dateUpdated: String = nowText()
        val tags = mutableListOf<JsonObject>()
    }

    private var server: HttpServer? = null

    // switches sent back with every heartbeat answer; tests may change them
    @Volatile var enableTracking = true
    @Volatile var enableRealTimeLocation = false

    /** The Result of GET v1/Elm/RequestSettings; tests may replace it. */
    @Volatile var elmRequestSettings: JsonObject = JsonObject().apply { add("Requests", JsonArray()) }

    private val requestLog = mutableListOf<String>()
    private val heartbeatList = mutableListOf<Received>()
    private val locationList = mutableListOf<Received>()
    private val trackList = mutableListOf<StoredTrack>()
    private val logFileMap = linkedMapOf<String, ByteArray>()
    private val vehicleList = mutableListOf<JsonObject>()
    private val elmDevices = linkedMapOf<Int, JsonObject>()
    private val deviceLinks = mutableListOf<Pair<String, Int>>()
    private val forcedAnswers = mutableMapOf<String, Pair<Int, String>>()

    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    /** Starts on 127.0.0.1 with a free port. */
    @Synchronized
    fun start() {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { exchange -> handle(exchange) }
        s.start()
        server = s
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    // accessors to what was received
    val requests: List<String> @Synchronized get() = requestLog.toList()
    val heartbeats: List<Received> @Synchronized get() = heartbeatList.toList()
    val realTimeLocations: List<Received> @Synchronized get() = locationList.toList()
    val tracks: List<StoredTrack> @Synchronized get() = trackList.toList()
    val logFiles: Map<String, ByteArray> @Synchronized get() = LinkedHashMap(logFileMap)
    @Synchronized fun tagsOf(trackToken: String): List<JsonObject> = findTrack(null, trackToken)?.tags?.toList() ?: emptyList()

    /** Deletes a stored track, as the account's owner could on the real server. */
    @Synchronized fun removeTrack(trackToken: String) = trackList.removeAll { it.token == trackToken }

    /** Adds a vehicle of the account; its devices are the ELM adapters linked to its token. */
    @Synchronized
    fun addVehicle(token: String, name: String? = null) {
        vehicleList.add(JsonObject().apply { addProperty("token", token); addProperty("name", name) })
    }

    /** Registers an ELM adapter (uuid = its Bluetooth address) and links it to a vehicle. */
    @Synchronized
    fun addVehicleDevice(vehicleToken: String, uuid: String, name: String? = null) {
        val id = elmDevices.size + 1
        elmDevices[id] = JsonObject().apply { addProperty("uuid", uuid); addProperty("name", name) }
        deviceLinks.add(vehicleToken to id)
    }

    /** Answers the next requests to this path (e.g. "/mobilesdk/incoming/track") with this status and body. */
    @Synchronized
    fun setAnswer(path: String, httpStatus: Int, body: String) {
        forcedAnswers[path] = httpStatus to body
    }

    @Synchronized
    fun clearAnswers() = forcedAnswers.clear()

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod
            val path = exchange.requestURI.path
            val query = parseQuery(exchange.requestURI.rawQuery)
            val token = exchange.requestHeaders.getFirst("DeviceToken")
            val bytes = exchange.requestBody.readBytes()
            requestLog.add("$method $path")
            val forced = forcedAnswers[path]
            val (status, body) = forced ?: route(method, path, query, token, bytes)
            val out = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
            if (out.isNotEmpty()) exchange.responseBody.use { it.write(out) }
        } catch (t: Throwable) {
            t.printStackTrace()
            exchange.sendResponseHeaders(500, -1)
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, query: Map<String, String>, token: String?, bytes: ByteArray): Pair<Int, String> {
        val text = String(bytes, Charsets.UTF_8)
        when {
            path.startsWith("/s3/") && method == "PUT" -> {
                logFileMap[path.removePrefix("/s3/").split("/").joinToString("/") { URLDecoder.decode(it, "UTF-8") }] = bytes
                return 200 to ""
            }
            path == "/api/incoming/heartbeat" -> {
                heartbeatList.add(Received(token, json(text)))
                return 200 to JsonObject().apply {
                    addProperty("Code", 200)
                    addProperty("enableLogging", false)
                    addProperty("enableTracking", enableTracking)
                    addProperty("enableRealTimeLocation", enableRealTimeLocation)
                }.toString()
            }
            path == "/realtime/location" -> {
                locationList.add(Received(token, json(text)))
                return 200 to "{\"Code\":200}"
            }
            path == "/mobilesdk/incoming/track" -> return upload(token, bytes)
            path.startsWith("/mobilesdk/stage/") -> return stage(path.removePrefix("/mobilesdk/stage/"), query, token, text)
            path.startsWith("/Microservices/MobileStatisticService/api/v1/") ->
                return 200 to envelope(statistic(path.substringAfterLast("/"), query, token))
            path.startsWith("/api/carservice/v1/") -> return carService(path.removePrefix("/api/carservice/v1/"))
        }
        return 404 to ""
    }

    private fun upload(token: String?, bytes: ByteArray): Pair<Int, String> {
        var trackJson: String? = null
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    if (entry.name.substringAfterLast("/") == "track.json") trackJson = String(zip.readBytes(), Charsets.UTF_8)
                    entry = zip.nextEntry
                }
            }
        } catch (e: Exception) {
            trackJson = null
        }
        val root = trackJson?.let { runCatching { json(it) }.getOrNull() }
            ?: return 200 to error(400, "no track.json in the upload")
        val track = root.getAsJsonObject("Track") ?: return 200 to error(400, "no track in track.json")
        val id = track.get("uniqueId").asString
        trackList.removeAll { it.token == id && it.deviceToken == token }
        trackList.add(StoredTrack(token, id, track))
        return 200 to envelope(JsonObject())
    }

    private fun stage(path: String, query: Map<String, String>, token: String?, text: String): Pair<Int, String> {
        val mine = trackList.filter { it.deviceToken == token }
        when {
            path == "track/get_track_origin_dict/v1" -> return 200 to envelope(JsonObject().apply {
                add("TrackOrigins", JsonArray().apply {
                    listOf("OriginalDriver" to "Driver", "Passenger" to "Passenger", "Taxi" to "Taxi").forEach { (code, name) ->
                        add(JsonObject().apply { addProperty("DisplayName", name); addProperty("TrackOriginCode", code); addProperty("CanBeSelected", true) })
                    }
                })
            })
            path == "track/get_tracks_with_address_by_ids/v1" -> {
                val ids = json(text).getAsJsonArray("TrackTokens")?.map { it.asString } ?: emptyList()
                return 200 to envelope(JsonObject().apply {
                    add("Tracks", JsonArray().apply { mine.filter { it.token in ids }.forEach { add(details(it, false)) } })
                })
            }
            path == "track/get_short_list/v1" -> return 200 to envelope(shortList(mine))
            path == "track/get_track/v1" -> {
                val track = findTrack(token, query["TrackToken"]) ?: return 200 to error404()
                return 200 to envelope(JsonObject().apply { add("Track", details(track, true)) })
            }
            path == "track/change_track_origin/v1" -> {
                val request = json(text)
                val track = findTrack(token, request.get("TrackToken")?.asString) ?: return 200 to error404()
                track.originCode = request.get("TrackOriginCode")?.asString ?: track.originCode
                track.originChanged = true
                track.dateUpdated = nowText()
                return 200 to envelope(JsonObject())
            }
            path.startsWith("tags/") -> {
                val track = findTrack(token, path.substringAfterLast("/")) ?: return 200 to error404()
                val sent = json(text.ifEmpty { "{}" }).getAsJsonArray("Tags")?.map { it.asJsonObject } ?: emptyList()
                return when (path.substringBefore("/v1/")) {
                    "tags/add" -> {
                        val added = sent.filter { tag -> track.tags.none { it.get("Tag") == tag.get("Tag") } }
                        track.tags.addAll(added)
                        track.dateUpdated = nowText()
                        200 to envelope(JsonObject().apply { add("AddedTags", toArray(added)) })
                    }
                    "tags/remove" -> {
                        val removed = track.tags.filter { tag -> sent.any { it.get("Tag") == tag.get("Tag") } }
                        track.tags.removeAll(removed)
                        track.dateUpdated = nowText()
                        200 to envelope(JsonObject().apply { add("RemovedTags", toArray(removed)) })
                    }
                    else -> 200 to envelope(JsonObject().apply { add("Tags", toArray(track.tags)) })
                }
            }
        }
        return 404 to ""
    }

    private fun carService(path: String): Pair<Int, String> {
        val result: JsonElement = when {
            path == "Vehicles" -> JsonObject().apply { add("Vehicles", toArray(vehicleList)) }
            path.startsWith("Vehicles/") && path.endsWith("/devices") -> {
                val vehicle = URLDecoder.decode(path.removePrefix("Vehicles/").removeSuffix("/devices"), "UTF-8")
                JsonObject().apply {
                    add("Devices", toArray(deviceLinks.filter { it.first == vehicle }.mapNotNull { elmDevices[it.second] }))
                }
            }
            path == "Elm/RequestSettings" -> elmRequestSettings
            else -> return 404 to ""
        }
        return 200 to JsonObject().apply { addProperty("Status", 200); add("Result", result) }.toString()
    }

    // statistics of the device's tracks in the interval (week, month, year; the dashboard has none) with the tag, if any
    private fun statistic(name: String, query: Map<String, String>, token: String?): JsonObject {
        val days = when (query["interval"]) { "week" -> 7L; "month" -> 30L; "year" -> 365L; else -> null }
        val since = days?.let { System.currentTimeMillis() - it * 24 * 3600 * 1000 }
        val tracks = trackList.filter { t ->
            t.deviceToken == token &&
                (since == null || (parseDate(text(t.json, "StartDate")) ?: Long.MAX_VALUE) >= since) &&
                (query["tag"] == null || t.tags.any { it.get("Tag")?.asString == query["tag"] })
        }.map { details(it, true) }
        val km = tracks.sumOf { it.get("Distance").asDouble }
        fun per100(count: Int) = if (km > 0) (count * 100 / km) else 0.0
        fun diagram(of: List<JsonObject> = tracks, value: (JsonObject) -> Double) = JsonArray().apply {
            of.groupBy { text(it, "StartDate")?.take(10) }.forEach { (day, list) ->
                add(JsonObject().apply { addProperty("Date", day); addProperty("Value", list.sumOf(value).toInt()) })
            }
        }
        val accelerations = tracks.sumOf { it.get("AccelerationCount").asInt }
        val brakings = tracks.sumOf { it.get("DecelerationCount").asInt }
        val phone = tracks.sumOf { it.get("PhoneUsage").asDouble }.toInt()
        val speeds = tracks.flatMap { it.getAsJsonArray("Points").map { p -> p.asJsonObject.get("Speed").asDouble } }
        val minutes = tracks.sumOf { it.get("Duration").asDouble }
        // night (22-6 h) and rush (7-10 h, 17-20 h) driving: the tracks starting then, by the hour in StartDate's own offset
        val night = tracks.filter { startHour(it) in setOf(22, 23, 0, 1, 2, 3, 4, 5) }
        val rush = tracks.filter { startHour(it) in setOf(7, 8, 9, 17, 18, 19) }
        fun hours(list: List<JsonObject>) = list.sumOf { it.get("Duration").asDouble } / 60
        // a 0-100 score falling with events per km: 100 / (1 + events per km); 0 without mileage
        fun score(events: Int) = if (km > 0) (100 / (1 + events / km)).toInt() else 0
        val timeOfDay = if (minutes > 0) 100 * (1 - hours(night) * 60 / minutes) else 0.0
        return JsonObject().apply {
            when (name) {
                "Dashboard" -> {
                    val rating = score(accelerations + brakings + phone)
                    addProperty("Rating", rating) // score of accelerations, brakings and phone uses
                    addProperty("Discount", rating / 5) // percent: a fifth of the rating
                    addProperty("DrivingLevel", score(accelerations + brakings)) // score of accelerations and brakings
                    addProperty("SpeedLevel", score(0)) // score of over-speed events, of which there are none
                    addProperty("MileageLevel", if (km > 0) (100 / (1 + km / 1000)).toInt() else 0) // 100 falling with distance, 50 at 1000 km
                    addProperty("PhoneLevel", score(phone)) // score of phone uses
                    addProperty("TimeOfDayScore", timeOfDay.toInt()) // percent of driving time outside the night; 0 without driving
                }
                "Speed" -> {
                    addProperty("SpeedRating", score(0)) // score of over-speed events, of which there are none
                    addProperty("MaximumSpeed", (speeds.maxOrNull() ?: 0.0).toInt())
                    addProperty("AverageSpeed", if (speeds.isEmpty()) 0 else speeds.average().toInt())
                    addProperty("DrivingOverSpeedLimitFor100Km", 0)
                    addProperty("DrivingOverSpeedLimitMore20KmFor100Km", 0)
                    add("DrivingOverSpeedLimitDiagram", JsonArray())
                    add("DrivingOverSpeedLimitMore20KmDiagram", JsonArray())
                }
                "Driving" -> {
                    addProperty("DrivingRating", score(accelerations + brakings)) // score of accelerations and brakings
                    addProperty("HeavyBrakingCountForPeriod", brakings)
                    addProperty("ActiveAccelerationCountForPeriod", accelerations)
                    addProperty("HeavyBrakingFrequencyFor100Km", per100(brakings).toInt())
                    addProperty("ActiveAccelerationFrequencyFor100Km", per100(accelerations).toInt())
                    add("HeavyBrakingDiagram", diagram { it.get("DecelerationCount").asDouble })
                    add("ActiveAccelerationDiagram", diagram { it.get("AccelerationCount").asDouble })
                }
                "Mileage" -> {
                    addProperty("TotalMileageKm", km)
                    addProperty("TripsCount", tracks.size)
                    addProperty("AverageTripMileageKm", if (tracks.isEmpty()) 0.0 else km / tracks.size)
                    add("MileageDiagram", diagram { it.get("Distance").asDouble })
                }
                "DrivingTime" -> {
                    addProperty("TotalDriveTimeHours", minutes / 60)
                    addProperty("DailyAverageDrivingTimeMin", minutes / (days ?: 1L))
                    addProperty("NightHours", hours(night))
                    addProperty("RushHours", hours(rush))
                    addProperty("RatingTimeOfDay", timeOfDay) // percent of driving time outside the night; 0 without driving
                    add("NightHoursDiagram", diagram(night) { it.get("Duration").asDouble / 60 })
                    add("RushHoursDiagram", diagram(rush) { it.get("Duration").asDouble / 60 })
                    add("DayHoursDiagram", diagram { it.get("Duration").asDouble / 60 })
                }
                "Phone" -> {
                    addProperty("PhoneUsageCount", phone)
                    addProperty("PhoneUsageFor100Km", per100(phone))
                    add("PhoneUsageDiagram", diagram { it.get("PhoneUsage").asDouble })
                }
            }
        }
    }

    // the stage model of a stored track (TrackDetails keys), computed from the upload
    private fun details(track: StoredTrack, withPoints: Boolean): JsonObject {
        val upload = track.json
        val points = (upload.get("Points") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        val events = (upload.get("Events") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        var meters = 0.0
        var previous: JsonObject? = null
        val serverPoints = JsonArray()
        points.forEachIndexed { i, p ->
            previous?.let { meters += distance(it, p) }
            previous = p
            serverPoints.add(JsonObject().apply {
                addProperty("Number", i)
                listOf("Latitude", "Longitude", "Speed", "MidSpeed", "Height", "Course", "Lateral", "Yaw")
                    .forEach { addProperty(it, number(p, it)) }
                addProperty("TotalMeters", meters)
                addProperty("PointDate", text(p, "PointDate"))
                addProperty("PhoneUsage", phoneUsed(p))
            })
        }
        val start = text(upload, "StartDate")
        val end = text(upload, "EndDate")
        val duration = parseDate(start)?.let { s -> parseDate(end)?.let { e -> (e - s) / 60000.0 } } ?: 0.0
        fun eventCount(type: String) = events.count { text(it, "Type") == type }
        return JsonObject().apply {
            addProperty("TrackToken", track.token)
            addProperty("StartDate", start)
            addProperty("EndDate", end)
            addProperty("Distance", meters / 1000)
            addProperty("Duration", duration)
            addProperty("AccelerationCount", eventCount("Acceleration"))
            addProperty("DecelerationCount", eventCount("Deceleration"))
            addProperty("PhoneUsage", points.count { phoneUsed(it) }.toDouble())
            addProperty("TrackOriginCode", track.originCode)
            addProperty("OriginChanged", track.originChanged)
            points.firstOrNull()?.let { addProperty("AddressStart", "%.5f, %.5f".format(Locale.US, number(it, "Latitude"), number(it, "Longitude"))) }
            points.lastOrNull()?.let { addProperty("AddressEnd", "%.5f, %.5f".format(Locale.US, number(it, "Latitude"), number(it, "Longitude"))) }
            add("Tags", toArray(track.tags))
            if (withPoints) add("Points", serverPoints)
        }
    }

    private fun shortList(tracks: List<StoredTrack>) = JsonObject().apply {
        add("ShortTrackList", JsonArray().apply {
            tracks.forEach { add(JsonObject().apply { addProperty("TrackToken", it.token); addProperty("DateUpdated", it.dateUpdated) }) }
        })
    }

    private fun findTrack(token: String?, trackToken: String?) =
        trackList.lastOrNull { it.token == trackToken && (token == null || it.deviceToken == token) }

    private fun envelope(result: JsonObject) = JsonObject().apply {
        if (!result.has("Code")) result.addProperty("Code", 200)
        add("Result", result)
    }.toString()

    private fun error(code: Int, message: String) = JsonObject().apply {
        add("Error", JsonObject().apply { addProperty("Code", code); addProperty("Message", message) })
    }.toString()

    private fun error404() = JsonObject().apply {
        add("Result", JsonObject().apply { addProperty("Code", 404); addProperty("Message", "track not found") })
    }.toString()

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    private fun toArray(list: List<JsonObject>) = JsonArray().apply { list.forEach { add(it) } }

    private fun parseQuery(raw: String?): Map<String, String> = raw?.split("&")?.filter { it.contains("=") }?.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    } ?: emptyMap()

    private fun number(p: JsonObject, name: String) = p.get(name)?.asDouble ?: 0.0

    private fun text(p: JsonObject, name: String) = p.get(name)?.asString

    private fun flag(p: JsonObject, name: String) = p.get(name)?.asBoolean ?: false

    // the phone was in use at a point when its screen was on and unlocked
    private fun phoneUsed(p: JsonObject) = flag(p, "ScreenOn") && !flag(p, "ScreenBlocked")

    private fun distance(a: JsonObject, b: JsonObject): Double {
        val lat1 = Math.toRadians(number(a, "Latitude"))
        val lat2 = Math.toRadians(number(b, "Latitude"))
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(number(b, "Longitude") - number(a, "Longitude"))
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * 6371000.0 * asin(sqrt(h))
    }

    private fun startHour(track: JsonObject) = text(track, "StartDate")?.let { OffsetDateTime.parse(it).hour }

    companion object {
        /** The SDK's server setting (ApiProvider): set it to baseUrl. */
        const val SERVER_PROPERTY = "pelnorix.sdk.server"

        private fun nowText(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date())

        /** Milliseconds of a date in the SDK's server format (ISO 8601 with offset), or null. */
        private fun parseDate(text: String?): Long? = text?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }
    }
}
