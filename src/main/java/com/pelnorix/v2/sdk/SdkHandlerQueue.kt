/*
 * Serializes the SDK's background work on one Android Handler: callers post through the putQueue
 * methods and putUpdateTracker, and handleMessage runs each request in turn on the given looper.
 * Track data flows from points that create or reuse the in-memory currentTrack, through a stop
 * that marks it STOPPED and schedules a prepare step, which stores recent points and processor
 * events and clears currentTrack, to a send pass that uploads the tracks TrackDao returns as
 * stopped. Uploads run on a second looper through tracksHandler so they do not hold up this queue.
 * Heartbeats are buffered in the database and sent later, and logs and tracks fall back to the
 * sync manager when there is no network.
 */
package com.pelnorix.v2.sdk

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.PointEnd
import com.pelnorix.android.tracking.data.sensors.models.PointStart
import com.pelnorix.android.tracking.data.sensors.models.RangeValue
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.HeartbeatDao
import com.pelnorix.v2.sdk.model.database.dao.LastKnownPointDao
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackEventsDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.database.models.Heartbeat
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.database.tables.TrackTable
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.server.model.request.RealTimeLocationRequest
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.server.rest.TrackingApiException
import com.pelnorix.v2.sdk.services.main.SdkService
import com.pelnorix.v2.sdk.services.main.tracking.trackrecorder.TrackDataProcessor
import com.pelnorix.v2.sdk.services.receivers.KeepSdkAliveReceiver
import com.pelnorix.v2.sdk.sync.SyncManager
import com.pelnorix.v2.sdk.sync.SyncManagerImpl
import com.pelnorix.v2.sdk.utils.AlarmManagerUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LoggingHFUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.NetworkUtils
import com.pelnorix.v2.sdk.utils.S3PublishUtils
import com.pelnorix.v2.sdk.utils.model.HeartbeatUtils
import com.pelnorix.v2.sdk.utils.model.TrackUtils
import java.io.IOException

/**
 * Extends Handler on the supplied looper, so every handleMessage branch and the fields it touches
 * run on that looper's thread in posting order; the context, settings, database and REST client
 * are shared by all branches.
 */
internal class SdkHandlerQueue(
    val context: Context,
    looper: Looper,
    val sdkSettings:SdkSettings,
    val database: Database,
    val restApi: RestApi
) : Handler(looper) {

    /**
     * Codes for msg.what; each has one branch in handleMessage, and any other value lands in the
     * else branch, which only logs.
     */
    private companion object {
        const val MSG_SAVE_NEW_HEARTBEAT = 1
        const val MSG_ENABLE_SDK = 2
        const val MSG_REAL_TIME_LOCATION = 3
        const val MSG_START_TRACKER = 4
        const val MSG_NEW_TRACK_POINT = 5
        const val MSG_SEND_TRACK = 6
        const val MSG_CLOSE_OPENED_TRACKS = 7
        const val MSG_SEND_LOGS = 8
        const val MSG_SEND_HEARTBEATS = 9
        const val MSG_PREPARE_TRACK_TO_SEND = 10
    }

    private val tag = SdkHandlerQueue::class.java.simpleName
    /**
     * A second looper, separate from the one passed in, on which track uploads run.
     */
    private val tracksLooper = HandlerUtils.createLooper("Tracks handler")
    /**
     * Every message to this handler, whatever its what, runs one sendTracks pass on tracksLooper;
     * messages queue there, so two passes never overlap.
     */
    private val tracksHandler = object : Handler(tracksLooper){
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            sendTracks()
        }
    }

    /**
     * The track receiving points: set by MSG_NEW_TRACK_POINT, marked STOPPED on stop and cleared
     * by MSG_PREPARE_TRACK_TO_SEND. Only read and written on this handler's looper; sendTracks
     * does not use it.
     */
    private var currentTrack : Track? = null
    /**
     * Start reason from the last start message that carried one; copied onto currentTrack when the
     * tracker stops, or NotDefined if it was never set.
     */
    private var startReason: String? = null
    /**
     * Null until MSG_ENABLE_SDK(true) registers it and again after disabling; the offline branches
     * call it with ?., so with no manager the deferred work is simply not scheduled.
     */
    private var syncManager: SyncManager? = null

    /**
     * Posted rather than called directly, so closing leftover tracks runs on the looper thread
     * ahead of any message posted after construction.
     */
    init {
        sendEmptyMessage(MSG_CLOSE_OPENED_TRACKS)
    }

    /**
     * Dispatches on msg.what; the early returns inside a branch end only the handling of that one
     * message.
     */
    override fun handleMessage(msg: Message?) {
        super.handleMessage(msg)
        if (msg == null) return
        when(msg.what){
            // Stores the request as JSON in the heartbeat table so MSG_SEND_HEARTBEATS can send it
            // later; a wrong obj type or a database error is logged and that heartbeat is lost.
            MSG_SAVE_NEW_HEARTBEAT -> {
                LoggingUtils.write(context, tag, "MSG_SAVE_NEW_HEARTBEAT")
                try {
                    val requestModel = msg.obj as HeartbeatRequest
                    val json = HeartbeatUtils.toJson(requestModel)
                    val heartbeat = Heartbeat(json = json)
                    val heartbeatDao = HeartbeatDao(database)
                    heartbeatDao.insert(heartbeat)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    LoggingUtils.write(context,tag, "Saving new heartbeat error: ${t.message}, ${t.cause}")
                }
            }
            // Runs closeOpenedTracks before both enabling and disabling, then starts or stops the
            // service, the keep-alive alarm and the sync manager together so the three stay in
            // step.
            MSG_ENABLE_SDK -> {
                val enable = msg.obj as Boolean
                LoggingUtils.write(context,tag, "MSG_ENABLE_SDK($enable)")
                LoggingUtils.write(context,tag, "closeOpenedTracks()")
                closeOpenedTracks()
                if(enable){
                    startSdkService()
                    registerKeepAliveEvents()
                    registerSyncManager()
                } else {
                    stopSdkService()
                    unregisterKeepAliveEvents()
                    unregisterSyncManager()
                }
            }
            // Both guards drop the location rather than queueing it: nothing is stored, so a
            // location posted while the device id is missing or the SDK is off is gone.
            MSG_REAL_TIME_LOCATION -> {
                val token = sdkSettings.deviceId
                if(token.isNullOrEmpty()){
                    LoggingUtils.write(context,tag, "MSG_REAL_TIME_LOCATION ignored, token is empty(token=$token)")
                    return
                }
                val sdkEnabled = sdkSettings.isSdkEnable
                if(!sdkEnabled){
                    LoggingUtils.write(context,tag, "MSG_REAL_TIME_LOCATION ignored, (isSdkEnable=${sdkEnabled})")
                    return
                }
                LoggingUtils.write(context,tag, "MSG_REAL_TIME_LOCATION")
                val request = msg.obj as RealTimeLocationRequest
                restApi.sendRealTimeLocation(token, request)
            }
            // Reads forceAction only when the bundle has the key, so a missing key reaches
            // startTracker or stopTracker as null rather than false.
            MSG_START_TRACKER -> {
                val sdkEnabled = sdkSettings.isSdkEnable
                val bundle = msg.data
                if(!sdkEnabled) {
                    LoggingUtils.write(context,tag, "MSG_START_TRACKER ignored, sdkEnable=$sdkEnabled")
                    return
                }
                val start = msg.obj as Boolean
                var forceUpdate: Boolean? = null
                if(bundle != null && bundle.containsKey("forceAction")){
                    forceUpdate = bundle.getBoolean("forceAction")
                }
                LoggingUtils.write(context,tag, "MSG_START_TRACKER(start=$start)")
                // The start reason is recorded after startTracker and only when the bundle has the
                // key, so a start without it keeps the previous run's reason.
                if(start){
                    startTracker(forceUpdate)
                    // Kept in the field because no track may exist yet; the track for this run is
                    // created by MSG_NEW_TRACK_POINT. getString falls back to NotDefined for a
                    // null value as well as a missing key.
                    if(bundle != null && bundle.containsKey("startReason")){
                        startReason = bundle.getString("startReason", "NotDefined")
                    }
                } else {
                    stopTracker(forceUpdate)
                    // With no current track, as when no point arrived since the start, nothing is
                    // marked and no prepare step is scheduled. Otherwise the STOPPED state and
                    // reasons are set only in memory here; MSG_PREPARE_TRACK_TO_SEND writes them
                    // to the database.
                    if(currentTrack != null) {
                        currentTrack!!.state = TrackTable.STATE.STOPPED.value
                        currentTrack!!.startReason = startReason ?: "NotDefined"
                        if(bundle != null && bundle.containsKey("stopReason")) {
                            currentTrack!!.stopReason = bundle.getString("stopReason", "NotDefined")
                        }
                        putQueuePrepareTrackToSend()
                    }
                }
            }
            // Points are dropped, not buffered, while the SDK is disabled.
            MSG_NEW_TRACK_POINT -> {
                val sdkEnabled = sdkSettings.isSdkEnable
                if(!sdkEnabled){
                    LoggingUtils.write(context,tag,"MSG_NEW_TRACK_POINT ignored, sdkEnable=${sdkEnabled}")
                    return
                }
                val model = msg.obj as TrackSample
                try {
                    // A sample whose uniqueId differs from the current trackId starts a new track
                    // row and replaces currentTrack; e.g. current trackId 41 and a sample with
                    // uniqueId 42 insert a Track with trackId 42 and the handling time as
                    // startDate. trackId is an Int, so uniqueId is narrowed with toInt and
                    // compared back as a Long.
                    if(currentTrack == null || currentTrack!!.trackId.toLong() != model.uniqueId){
                        val trackDao = TrackDao(database)
                        val newTrack = Track(
                            trackId = model.uniqueId.toInt(),
                            startDate = System.currentTimeMillis()
                        )
                        val resultPair = trackDao.insert(newTrack)
                        val resultInserted = resultPair.first
                        val resultId = resultPair.second
                        // The insert returns a success flag and a generated row id; the row id
                        // goes into id, which the prepare step uses as the last-known-point key,
                        // while trackId stays the sample's uniqueId.
                        if(resultInserted && resultId != null){
                            LoggingUtils.write(context, tag, "MSG_NEW_TRACK_POINT, new track created, trackId=${newTrack.trackId}")
                            newTrack.id = resultId.toInt()
                            currentTrack = newTrack
                        } else {
                            LoggingUtils.write(context, tag, "ERROR,track not created, result(inserted=$resultInserted,id=$resultId), track=$newTrack")
                        }
                    }
                    // If the insert failed while an earlier track was current, the sample is still
                    // written; if no track was current it is dropped.
                    if(currentTrack != null) {
                        val trackSamplesDao = TrackSamplesDao(database)
                        val resultInsert = trackSamplesDao.insertSample(model)
                        LoggingUtils.write(context, tag, "Save point to database: $resultInsert, screenOn = ${model.isScreenOn}, screenBlocked = ${model.isDeviceBlocked}")
                    } else {
                        LoggingUtils.write(context, tag,"ERROR, point ignores, trip is empty")
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    LoggingUtils.write(context, tag,"MSG_NEW_TRACK_POINT, error: ${t.message}, ${t.cause}")
                }
            }
            // With no network the upload is handed to the sync manager instead of running a pass;
            // with a network the pass runs on tracksLooper, so this queue keeps handling points
            // and other messages meanwhile.
            MSG_SEND_TRACK -> {
                if(!NetworkUtils.hasNetworkConnection(context)){
                    LoggingUtils.write(context, tag,"MSG_SEND_TRACK skipped, no network connection, create work")
                    syncManager?.sendTracks()
                    return
                }
                tracksHandler.sendEmptyMessage(0)
            }
            MSG_CLOSE_OPENED_TRACKS -> {
                LoggingUtils.write(context, tag,"MSG_CLOSE_OPENED_TRACKS")
                closeOpenedTracks()
            }
            // As with tracks, offline sends defer to the sync manager; the network is checked
            // before the device id, so a missing id is only noticed once online.
            MSG_SEND_LOGS -> {
                LoggingUtils.write(context, tag,"MSG_SEND_LOGS")
                if(!NetworkUtils.hasNetworkConnection(context)){
                    LoggingUtils.write(context, tag,"MSG_SEND_LOGS skipped, no connection, create work")
                    syncManager?.sendLogs()
                    return
                }
                val token = sdkSettings.deviceId
                if(token.isNullOrEmpty()) {
                    LoggingUtils.write(context, tag,"MSG_SEND_LOGS skipped, device id is empty")
                    return
                }
                LoggingUtils.write(context, tag,"sending logs...")
                try {
                    val logsDir = LoggingUtils.getLogsDir(context)
                    S3PublishUtils.sendFiles(context, logsDir, token)
                } catch (t: Throwable){
                    t.printStackTrace()
                    LoggingUtils.write(context, tag, "sending logs exception: message=${t.message}, cause=${t.cause}")
                }
            }
            // Unlike tracks and logs, heartbeats have no offline fallback: they stay in the table
            // until a later MSG_SEND_HEARTBEATS finds a network.
            MSG_SEND_HEARTBEATS -> {
                if(!NetworkUtils.hasNetworkConnection(context)){
                    LoggingUtils.write(context, tag,"MSG_SEND_HEARTBEATS skipped, no network connection")
                    return
                }
                LoggingUtils.write(context, tag,"MSG_SEND_HEARTBEATS")
                try {
                    // The token comes from the message, not from sdkSettings.deviceId as in the
                    // other senders.
                    val token = msg.obj as String
                    val heartbeatDao = HeartbeatDao(database)
                    val heartbeats = heartbeatDao.select()
                    // An IOException stops the loop at the failing heartbeat; those already sent
                    // have been deleted and the rest stay stored for the next attempt.
                    try {
                        heartbeats.forEach {
                            val heartbeatRequest = HeartbeatUtils.toRequest(it.json)
                            val heartbeatResponse = restApi.sendHeartbeats(token, heartbeatRequest)
                            // Each response overwrites the three flags in one settings
                            // transaction, so after the loop the settings hold the values from the
                            // last heartbeat sent.
                            sdkSettings.executeTransaction {
                                sdkSettings.trackingEnable = heartbeatResponse.enableTracking
                                sdkSettings.loggingEnable = heartbeatResponse.enableLogging
                                sdkSettings.rttEnable = heartbeatResponse.enableRealTimeLocation
                            }
                            // Deleted only after it was sent and its flags applied, so a failure
                            // before this line leaves the heartbeat to be sent again.
                            heartbeatDao.delete(it.id)
                        }
                    } catch (e: IOException){
                        LoggingUtils.write(context, tag, "Heartbeats not sent, IO exception")
                    }
                } catch (t: Throwable){
                    t.printStackTrace()
                    LoggingUtils.write(context, tag, "Error sending heartbeats: ${t.message}, ${t.cause}")
                }
            }
            // Runs 500 ms after a stop. It moves the run's last points and the processor's events
            // into the database, writes the stopped track row, then clears currentTrack so the
            // next point opens a new track; the send pass is queued even when currentTrack was
            // already null.
            MSG_PREPARE_TRACK_TO_SEND -> {
                // kept after currentTrack is cleared to decide on a restart
                val preparedTrack = currentTrack
                if(currentTrack != null) {
                    val trackSamplesDao = TrackSamplesDao(database)
                    // Keeps the last 10 samples of this track, or all when fewer, as last known
                    // points keyed by the row id, not trackId; sendTrack loads them for the track
                    // it finds through findNearestLeftTrackId. Sample timestamps are seconds, so
                    // 12 becomes 12000 ms before formatting.
                    val points = trackSamplesDao.selectSamplesByTrackId(currentTrack!!.trackId.toLong()).takeLast(10)
                    LastKnownPointDao(database).createPoints(
                        points.map {
                            LastKnownPoint(
                                trackId = currentTrack!!.id,
                                latitude = it.latitude,
                                longitude = it.longitude,
                                accuracy = it.accuracy,
                                pointDate = DateUtils.convertTimeToServerFormat(
                                    it.timestamp * 1000
                                ),
                                pointOrigin = "Track"
                            )
                        }.toTypedArray()
                    )
                    val eventsDao = TrackEventsDao(database)
                    // getEvents may return null, which is treated as no events; then each create
                    // call below gets an empty array.
                    val jniEvents = TrackDataProcessor.getEvents()
                    Log.d("HF", "events size from JNI = ${jniEvents?.size}")
                    LoggingUtils.write(context, tag, "TrackDataProcessor.getEvents() size = ${jniEvents?.size}")
                    val events = jniEvents ?: emptyArray()
                    // Each event is split across eight tables, all keyed by trackId, type (empty
                    // string for null) and timeStart; sendTrack joins them back on the same three
                    // values, so these keys must match in every table.
                    eventsDao.createEvents(events.map {
                        TrackEventDb(
                            uniqueId = currentTrack!!.trackId.toLong(),
                            type = it.type ?: "",
                            timeStart = it.timeStart,
                            duration = it.duration,
                            pureDuration = it.pureDuration,
                            speedStart = it.speedStart,
                            speedStop = it.speedStop,
                            speedMedian = it.speedMedian,
                            prevEventSpeed = it.prevEventSpeed,
                            accelerationDirect = it.accelerationDirect,
                            accelerationLateral = it.accelerationLateral,
                            accelerationVertical = it.accelerationVertical,
                            accelerationDirectEnd = it.accelerationDirectEnd,
                            accelerationLateralEnd = it.accelerationLateralEnd,
                            accelerationVerticalEnd = it.accelerationVerticalEnd
                        )
                    }.toTypedArray())

                    eventsDao.createStartPoints(events.map {
                        TrackEventStartPointDb(
                            uniqueId = currentTrack!!.trackId.toLong(),
                            type = it.type ?: "",
                            timeStart = it.timeStart,
                            latitude = it.pointStart!!.latitude,
                            longitude = it.pointStart!!.longitude
                        )
                    }.toTypedArray())

                    eventsDao.createEndPoints(events.map {
                        TrackEventStopPointDb(
                            uniqueId = currentTrack!!.trackId.toLong(),
                            type = it.type ?: "",
                            timeStart = it.timeStart,
                            latitude = it.pointEnd!!.latitude,
                            longitude = it.pointEnd!!.longitude
                        )
                    }.toTypedArray())

                    eventsDao.createRangeDirects(events.map {
                        RangeDirectDb(
                            uniqueId = currentTrack!!.trackId.toLong(),
                            type = it.type ?: "",
                            timeStart = it.timeStart,
                            max = it.rangeDirect!!.max,
                            quantile_95 = it.rangeDirect!!.quantile_95,
                            median = it.rangeDirect!!.median,
                            quantile_05 = it.rangeDirect!!.quantile_05,
                            min = it.rangeDirect!!.min
                        )
                    }.toTypedArray())

                    eventsDao.createRangeLaterals(events.map {
                        RangeLateralDb(
                            uniqueId = currentTrack!!.trackId.toLong(),
                            type = it.type ?: "",
                            timeStart = it.timeStart,
                            max = it.rangeLateral!!.max,
                            quantile_95 = it.rangeLateral!!.quantile_95,
                            median = it.rangeLateral!!.median,
                            quantile_05 = it.rangeLateral!!.quantile_05,
                            min = it.rangeLateral!!.min
                        )
                    }.toTypedArray())

                    eventsDao.createRangeVerticals(events.map {
                        RangeVerticalDb(
                            uniqueId = currentTrack!!.trackId.toLong(),
                            type = it.type ?: "",
                            timeStart = it.timeStart,
                            max = it.rangeVertical!!.max,
                            quantile_95 = it.rangeVertical!!.quantile_95,
                            median = it.rangeVertical!!.median,
                            quantile_05 = it.rangeVertical!!.quantile_05,
                            min = it.rangeVertical!!.min
                        )
                    }.toTypedArray())

                    eventsDao.createRangeAccuracy(events.map {
                        RangeAccuracyDb(
                            uniqueId = currentTrack!!.trackId.toLong(),
                            type = it.type ?: "",
                            timeStart = it.timeStart,
                            max = it.rangeAccuracy!!.max,
                            quantile_95 = it.rangeAccuracy!!.quantile_95,
                            median = it.rangeAccuracy!!.median,
                            quantile_05 = it.rangeAccuracy!!.quantile_05,
                            min = it.rangeAccuracy!!.min
                        )
                    }.toTypedArray())

                    eventsDao.createRangeSpeed(events.map {
                        RangeSpeedDb(
                            uniqueId = currentTrack!!.trackId.toLong(),
                            type = it.type ?: "",
                            timeStart = it.timeStart,
                            max = it.rangeSpeed!!.max,
                            quantile_95 = it.rangeSpeed!!.quantile_95,
                            median = it.rangeSpeed!!.median,
                            quantile_05 = it.rangeSpeed!!.quantile_05,
                            min = it.rangeSpeed!!.min
                        )
                    }.toTypedArray())

                    // The processor's events are cleared only after all eight tables hold them.
                    TrackDataProcessor.clearEvents()

                    // Persists the STOPPED state and start/stop reasons set when the tracker was
                    // stopped, once its events are stored. sendTracks only selects stopped tracks.
                    if (!TrackDao(database).update(currentTrack!!)) {
                        LoggingUtils.write(context, tag, "update track failed $currentTrack")
                    }

                    // Cleared on the handler thread, so a point handled after this one goes
                    // through the new-track path even with the same uniqueId.
                    currentTrack = null
                }

                putQueueSendTracks()
                // Two stop reasons restart the tracker at once with forceAction true and a
                // matching start reason; the check reads preparedTrack because currentTrack is
                // null by now. These start messages queue behind the send message posted just
                // above.
                if(preparedTrack?.stopReason == StopReasons.TickTimestampError.value){
                    putUpdateTracker(true, true, StartReasons.StartAfterTickTimestampError.value)
                }
                if(preparedTrack?.stopReason == StopReasons.ElmDeviceDisconnected.value){
                    putUpdateTracker(true, true, StartReasons.RestartElmDeviceDisconnected.value)
                }
            }
            else -> {
                LoggingUtils.write(context, tag, "Error, unknown message 'what'==${msg.what}")
                Log.e("error","unknown message 'what'==${msg.what}")
            }
        }
    }

    /**
     * Sets alarm events aimed at KeepSdkAliveReceiver with REINIT_SDK_FREQ_IN_MILLIS as the
     * interval.
     */
    internal fun registerKeepAliveEvents(){
        val alarmReceiverPendingIntent = ContextUtils.createPendingIntent(context, KeepSdkAliveReceiver::class.java)
        AlarmManagerUtils.reinitAlarmEvents(context, alarmReceiverPendingIntent, SdkSettings.REINIT_SDK_FREQ_IN_MILLIS)
    }

    /**
     * Rebuilds the PendingIntent for the same receiver so it matches the one set in
     * registerKeepAliveEvents when the events are cancelled.
     */
    internal fun unregisterKeepAliveEvents(){
        val alarmReceiverPendingIntent = ContextUtils.createPendingIntent(context, KeepSdkAliveReceiver::class.java)
        AlarmManagerUtils.cancelEvents(context, alarmReceiverPendingIntent)
    }

    /**
     * Each call creates a new manager; MSG_ENABLE_SDK(true) calls it.
     */
    internal fun registerSyncManager(){
        syncManager = SyncManagerImpl(context)
    }

    /**
     * Calls cancelAllWorks before dropping the reference; afterwards the offline branches schedule
     * nothing until the manager is registered again.
     */
    internal fun unregisterSyncManager(){
        syncManager?.cancelAllWorks()
        syncManager = null
    }

    /**
     * Delegates to TrackDao; also run on this looper at construction and on every MSG_ENABLE_SDK.
     */
    fun closeOpenedTracks(){
        TrackDao(database).closeOpenedTracks()
    }

    /**
     * Runs on tracksLooper. Reads the device id and enable flag at pass time, since the settings
     * may change between the post and the run. Each stopped track is sent in its own try, so a
     * TrackingApiException or NoSuchElementException affects only that track; any other error ends
     * the whole pass.
     */
    internal fun sendTracks() {
        val token = sdkSettings.deviceId
        if(token.isNullOrEmpty()) {
            LoggingUtils.write(context, tag,"MSG_SEND_TRACK ignored, token=$token")
            return
        }
        val enable = sdkSettings.isSdkEnable
        if(!enable){
            LoggingUtils.write(context, tag,"MSG_SEND_TRACK ignored, sdkEnable=$enable")
            return
        }
        LoggingUtils.write(context, tag,"sendTracks()")
        try {
            val trackDao = TrackDao(database)
            val samplesDao = TrackSamplesDao(database)
            val eventDao = TrackEventsDao(database)
            val tracks = trackDao.selectStoppedTracks()
            var logLine = ""
            // Builds e.g. "id=42, status=<state>, id=43, status=<state>" for two tracks; the first
            // entry gets no leading separator.
            tracks.forEachIndexed { index, track ->
                logLine += (if(index == 0) "" else ", ") + "id=${track.trackId}, status=${track.state}"
            }
            LoggingUtils.write(context, tag, "Tracks to send [$logLine]")
            tracks.forEach { track ->
                try {
                    sendTrack(track, token, samplesDao, eventDao, trackDao)
                } catch (e: TrackingApiException){
                    LoggingUtils.write(context,tag, "sending track error: ${e.httpCode}, ${e.message}, ${e.cause}")
                    e.printStackTrace()
                    // Only HTTP 400 marks the track failed; other codes leave it stopped, so the
                    // next pass sends it again.
                    if(e.httpCode == 400) {
                        LoggingUtils.write(context,tag, "track marked as \"failed: don't send again\"")
                        trackDao.failTrackById(track.id)
                    }
                } catch (e: NoSuchElementException){
                    // An event whose side-table row is missing can never be rebuilt, so the track
                    // is marked failed like a 400 and the pass goes on with the next track.
                    LoggingUtils.write(context,tag, "sending track error: ${e.message}, track marked as \"failed: don't send again\"")
                    trackDao.failTrackById(track.id)
                }
            }
        } catch (t: Throwable){
            // Catches anything else, including errors from the track query, which ends the pass;
            // tracks not reached stay stopped for the next one.
            t.printStackTrace()
            LoggingUtils.write(context, tag,"sendTracks() error: message=${t.message}, cause=${t.cause}")
        }
    }

    /**
     * Uploads one stopped track with its samples, events and the last known points stored for the
     * track before it, then deletes the sent data. A null result returns without deleting, so the
     * track stays stopped and is retried; exceptions pass up to sendTracks.
     */
    private fun sendTrack(
        track: Track,
        token: String,
        samplesDao: TrackSamplesDao,
        eventDao: TrackEventsDao,
        trackDao: TrackDao
    ) {
        val trackSamples = samplesDao.selectSamplesByTrackId(track.trackId.toLong())

        // Asks TrackDao for the nearest track id before this startDate and uses the points the
        // prepare step saved under it; with none found an empty array is sent.
        val prevTrackId = trackDao.findNearestLeftTrackId(track.startDate)
        val points = if( prevTrackId != null){
            val lastKnownPointDao = LastKnownPointDao(database)
            lastKnownPointDao.selectForTrackId(prevTrackId)
        } else arrayOf<LastKnownPoint>()
        // Each Event is built positionally, with the five RangeValue arguments in direct, lateral,
        // vertical, accuracy, speed order, so that order must stay matched to Event's parameters.
        val events = mutableListOf<Event>()
        val dbEvents = eventDao.selectEventsForTrackId(track.trackId)
        Log.d("HF", "events size from DB = ${dbEvents.size}")
        // Rebuilds each stored event by querying the seven side tables with the event's trackId,
        // type and timeStart; with no stored events the list stays empty and the upload carries
        // none.
        dbEvents.forEach {
            val dbEventStartPoints = eventDao.selectStartPointsForTrackId(
                track.trackId,
                it.type,
                it.timeStart
            )
            val dbEventStopPoints = eventDao.selectEndPointsForTrackId(
                track.trackId,
                it.type,
                it.timeStart
            )
            val dbRangeDirects = eventDao.selectRangeDirectForTrackId(
                track.trackId,
                it.type,
                it.timeStart
            )
            val dbRangeLaterals = eventDao.selectRangeLateralForTrackId(
                track.trackId,
                it.type,
                it.timeStart
            )
            val dbRangeVerticals = eventDao.selectRangeVerticalForTrackId(
                track.trackId,
                it.type,
                it.timeStart
            )
            val dbRangeAccuracy = eventDao.selectRangeAccuracyForTrackId(
                track.trackId,
                it.type,
                it.timeStart
            )
            val dbRangeSpeed = eventDao.selectRangeSpeedForTrackId(
                track.trackId,
                it.type,
                it.timeStart
            )

            // first() throws NoSuchElementException when a side table has no row for this type and
            // timeStart. sendTracks then marks the track failed and goes on with the next one.
            events.add(
                Event(
                    it.type,
                    it.timeStart,
                    it.duration,
                    it.pureDuration,
                    it.speedStart,
                    it.speedStop,
                    it.speedMedian,
                    it.prevEventSpeed,
                    it.accelerationDirect,
                    it.accelerationLateral,
                    it.accelerationVertical,
                    it.accelerationDirectEnd,
                    it.accelerationLateralEnd,
                    it.accelerationVerticalEnd,
                    PointStart(
                        latitude = dbEventStartPoints.first().latitude,
                        longitude = dbEventStartPoints.first().longitude
                    ),
                    PointEnd(
                        latitude = dbEventStopPoints.first().latitude,
                        longitude = dbEventStopPoints.first().longitude
                    ),
                    RangeValue(
                        max = dbRangeDirects.first().max,
                        quantile_95 = dbRangeDirects.first().quantile_95,
                        median = dbRangeDirects.first().median,
                        quantile_05 = dbRangeDirects.first().quantile_05,
                        min = dbRangeDirects.first().min
                    ),
                    RangeValue(
                        max = dbRangeLaterals.first().max,
                        quantile_95 = dbRangeLaterals.first().quantile_95,
                        median = dbRangeLaterals.first().median,
                        quantile_05 = dbRangeLaterals.first().quantile_05,
                        min = dbRangeLaterals.first().min
                    ),
                    RangeValue(
                        max = dbRangeVerticals.first().max,
                        quantile_95 = dbRangeVerticals.first().quantile_95,
                        median = dbRangeVerticals.first().median,
                        quantile_05 = dbRangeVerticals.first().quantile_05,
                        min = dbRangeVerticals.first().min
                    ),
                    RangeValue(
                        max = dbRangeAccuracy.first().max,
                        quantile_95 = dbRangeAccuracy.first().quantile_95,
                        median = dbRangeAccuracy.first().median,
                        quantile_05 = dbRangeAccuracy.first().quantile_05,
                        min = dbRangeAccuracy.first().min
                    ),
                    RangeValue(
                        max = dbRangeSpeed.first().max,
                        quantile_95 = dbRangeSpeed.first().quantile_95,
                        median = dbRangeSpeed.first().median,
                        quantile_05 = dbRangeSpeed.first().quantile_05,
                        min = dbRangeSpeed.first().min
                    )
                )
            )
        }

        Log.d("HF", "events size to server = ${events.size}")
        // Writes each event to a log named from trackId and the first event's timeStart, e.g.
        // trackId 42 with first timeStart 1500 gives 42_1500; events[0] is only read inside the
        // loop, so an empty list never reaches it.
        events.forEach { event ->
            LoggingHFUtils.write(context, "${track.trackId}_${events[0].timeStart}", event.toString())
        }
        // Sample timestamps are in seconds and are multiplied by 1000 for formatting; an empty
        // sample list logs "no data" for both ends.
        val firstSample = trackSamples.firstOrNull()
        val dateStamp = if(firstSample == null) "no data" else
            DateUtils.format(trackSamples.first().timestamp * 1000, DateUtils.serverDateFormat)
        val endStamp = if(trackSamples.lastOrNull() == null) "no data" else
            DateUtils.format(trackSamples.last().timestamp * 1000, DateUtils.serverDateFormat)

        LoggingUtils.write(context, tag,"Sending track, "
                +"trackId="+track.trackId
                +", "
                +"startReason="+track.startReason
                +", "
                +"stopReason="+track.stopReason
                +", "
                +"startDate="+dateStamp
                +", "
                +"endDate="+endStamp
                +", "
                +"points count="+trackSamples.size
        )

        // The zip body combines the samples, the previous track's points, both reasons and the
        // rebuilt events; token is the device id checked in sendTracks.
        val body = TrackUtils.createTrackZipRequestBody(trackSamples, points, track.startReason, track.stopReason, events)
        val result = restApi.sendTrack(token, body)
        // A null result leaves the track and its rows untouched, so the next pass sends it again.
        if(result == null){
            LoggingUtils.write(context, tag, "result==null")
            return
        } else {
            LoggingUtils.write(context, tag,"track sent, trackId=${track.trackId}, result=$result")
        }
        // Cleanup runs only after a non-null result: the track is closed first, then its samples
        // and all eight event tables are deleted by trackId; the last known points stay.
        trackDao.closeTrackById(track.id)
        samplesDao.deleteSamples(track.trackId.toLong())
        eventDao.deleteEvents(track.trackId.toLong())
        eventDao.deleteEventsStartPoints(track.trackId.toLong())
        eventDao.deleteEventsEndPoints(track.trackId.toLong())
        eventDao.deleteRangeDirects(track.trackId.toLong())
        eventDao.deleteRangeLaterals(track.trackId.toLong())
        eventDao.deleteRangeVerticals(track.trackId.toLong())
        eventDao.deleteRangeAccuracy(track.trackId.toLong())
        eventDao.deleteRangeSpeed(track.trackId.toLong())
    }

    /**
     * Starts or stops SdkService through ContextUtils; called only from MSG_ENABLE_SDK.
     */
    private fun startSdkService(){
        ContextUtils.startService(context, SdkService::class.java)
    }

    private fun stopSdkService(){
        ContextUtils.stopService(context, SdkService::class.java)
    }

    /**
     * Both pass the nullable force flag through to SdkService.updateTrackerService; null means the
     * message carried no forceAction.
     */
    private fun startTracker(forceUpdate: Boolean? = null){
        SdkService.updateTrackerService(context, true, forceUpdate)
    }

    private fun stopTracker(forceUpdate: Boolean? = null){
        SdkService.updateTrackerService(context, false, forceUpdate)
    }

    /**
     * The putQueue methods post to this handler, so the work runs later on its looper in posting
     * order; they return at once and report no result.
     */
    fun putQueueEnableSdk(value: Boolean){
        sendMessage(Message.obtain(this, MSG_ENABLE_SDK, value))
    }

    fun putQueueSaveNewHeartbeat(reason: String, value: HeartbeatRequest){
        sendMessage(Message.obtain(this, MSG_SAVE_NEW_HEARTBEAT, value))
    }

    fun putQueueSendHeartbeats(token: String){
        sendMessage(Message.obtain(this, MSG_SEND_HEARTBEATS, token))
    }

    fun putQueueRealTimeLocation(location: RealTimeLocationRequest){
        sendMessage(Message.obtain(this, MSG_REAL_TIME_LOCATION, location))
    }

    /**
     * Delayed by 500 ms, so messages already queued or posted without delay in that window, such
     * as further points, are handled before the track is prepared.
     */
    private fun putQueuePrepareTrackToSend(){
        sendMessageDelayed(Message.obtain(this, MSG_PREPARE_TRACK_TO_SEND), 500)
    }

    fun putQueueSendTrack(id: Int){
        sendMessage(Message.obtain(this, MSG_SEND_TRACK, id))
    }

    fun putQueueSendTracks(){
        sendMessage(Message.obtain(this, MSG_SEND_TRACK))
    }

    fun putQueueSendLogs(){
        sendMessage(Message.obtain(this, MSG_SEND_LOGS))
    }

    /**
     * Posts a start or stop request with the reasons and optional force flag in a bundle; both
     * reasons are always put, even as null, and the handler's getString turns null into
     * NotDefined. The handler reads startReason only on start and stopReason only on stop.
     */
    fun putUpdateTracker(
        start: Boolean,
        forceAction: Boolean? = null,
        startReason: String? = "NotDefined",
        stopReason: String? = "NotDefined"
    ) {
        val message = Message.obtain(this, MSG_START_TRACKER, start)
        val bundle = Bundle()
        // forceAction goes in only when non-null, so the handler can tell unset from false by
        // containsKey.
        forceAction?.let {
            bundle.putBoolean("forceAction", it)
        }
        bundle.putString("startReason", startReason)
        bundle.putString("stopReason", stopReason)
        message.data = bundle
        sendMessage(message)
    }

    /**
     * A point posted before a stop message is stored before that stop is handled.
     */
    fun putQueueNewTrackPoint(sample: TrackSample){
        sendMessage(Message.obtain(this, MSG_NEW_TRACK_POINT, sample))
    }

    /**
     * The value strings, not the enum names, are what is stored as stopReason and compared in
     * MSG_PREPARE_TRACK_TO_SEND; here each value equals its name.
     */
    enum class StopReasons(val value: String) {
        GpsTimeout("GpsTimeout"),
        GpsBadAccuracyTimeout("GpsBadAccuracyTimeout"),
        DisableGps("DisableGps"),
        DisableSdk("DisableSdk"),
        StopTrackingManually("StopTrackingManually"),
        BeaconTimeout("BeaconTimeout"),
        LowSpeedTimeout("LowSpeedTimeout"),
        HighSpeedTimeout("HighSpeedTimeout"),
        BeaconNearbyFound("BeaconNearbyFound"),
        TickTimestampError("TickTimestampError"),
        ElmDeviceDisconnected("ElmDeviceDisconnected"),
        Unknown("Unknown")
    }

    /**
     * Two values differ from their names, e.g. StartTrackingManually stores ManualStart, so code
     * comparing stored reasons must use value.
     */
    enum class StartReasons(val value: String) {
        StartTrackingManually("ManualStart"),
        MotionDetected("MotionDetected"),
        ElmDeviceConnected("ElmDeviceConnected"),
        RestartElmDeviceDisconnected("RestartByElmDeviceDisconnected"),
        StartAfterTickTimestampError("StartAfterTickTimestampError"),
        Unknown("Unknown")
    }

}
