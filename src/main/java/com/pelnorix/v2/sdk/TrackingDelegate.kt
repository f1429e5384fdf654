/*
 * Acts as the SDK's central delegate and must be set up by initialize before other calls.
 * initialize creates the settings store, both databases, the REST client and an event queue on its
 * own looper, then hands that queue to the heartbeat and log controllers. Tracking start and stop
 * requests are posted to the queue. State changes come back through broadcast receivers that
 * update isTracking and notify the registered listeners. Track reads go through a local stage
 * database that is synced with the server. Tag, origin and statistics calls use the device id
 * checked by checkToken.
 */
package com.pelnorix.v2.sdk

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.databaseStage.DatabaseStage
import com.pelnorix.v2.sdk.model.databaseStage.adapters.DbAdapter
import com.pelnorix.v2.sdk.model.databaseStage.dao.StageTrackDao
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.SettingsController
import com.pelnorix.v2.sdk.model.prefs.SettingsControllerListener
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SpeedViolationsReceiver
import com.pelnorix.v2.sdk.model.prefs.change_receivers.TrackStartedReceiver
import com.pelnorix.v2.sdk.server.model.Locale
import com.pelnorix.v2.sdk.server.model.StatisticPeriod
import com.pelnorix.v2.sdk.server.model.adapters.LocaleAdapter
import com.pelnorix.v2.sdk.server.model.adapters.ResponseAdapter
import com.pelnorix.v2.sdk.server.model.adapters.StatisticPeriodAdapter
import com.pelnorix.v2.sdk.server.model.request.UpdateTrackOriginRequest
import com.pelnorix.v2.sdk.server.model.response.GetTracksResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataResponse
import com.pelnorix.v2.sdk.server.model.sdk.AddressParts
import com.pelnorix.v2.sdk.server.model.sdk.DashboardInfo
import com.pelnorix.v2.sdk.server.model.sdk.DrivingDetails
import com.pelnorix.v2.sdk.server.model.sdk.DrivingTimeDetails
import com.pelnorix.v2.sdk.server.model.sdk.MileageDetails
import com.pelnorix.v2.sdk.server.model.sdk.PhoneDetails
import com.pelnorix.v2.sdk.server.model.sdk.SpeedDetails
import com.pelnorix.v2.sdk.server.model.sdk.Track
import com.pelnorix.v2.sdk.server.model.sdk.TrackDetails
import com.pelnorix.v2.sdk.server.model.sdk.TrackOriginDictionary
import com.pelnorix.v2.sdk.server.model.sdk.TrackPoint
import com.pelnorix.v2.sdk.server.model.sdk.TrackTag
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.services.HeartbeatsController
import com.pelnorix.v2.sdk.services.LogsController
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.services.main.elm.managers.VehicleElmManager
import com.pelnorix.v2.sdk.utils.BatteryUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.model.TrackUtils
import com.velrenix.appkillermanager.managers.DevicesManager
import com.velrenix.appkillermanager.managers.KillerManager

/**
 * Built with no arguments, so the lateinit fields are unset until initialize runs. Only the
 * listener methods that touch nothing but trackingStateListeners or speedViolationsListener work
 * before that.
 */
internal class TrackingDelegate() {
    /**
     * Simple class name, used as the log tag for every LoggingUtils.write call in this class.
     */
    private val tag = TrackingDelegate::class.java.simpleName

    /**
     * Assigned in initialize and then used by every logging, receiver, permission and ELM call.
     */
    private lateinit var context: Context
    private lateinit var sdkSettings: SdkSettings
    /**
     * Created in startQueue. The controllers, settingsListener and the device id, advertising id
     * and enable setters all post through this instance.
     */
    internal lateinit var queue: SdkHandlerQueue
    /**
     * Non-null only after initElmManager finds both BLE support and a Bluetooth adapter. It is set
     * back to null whenever ELM or the whole SDK is switched off.
     */
    var vehicleElmManager: VehicleElmManager? = null
    private var heartbeatsController: HeartbeatsController? = null
    private var logsController: LogsController? = null
    private var trackerSettingsController : SettingsController? = null
    /**
     * Its callback is the only place besides setEnableSdk(false) where isTracking and
     * trackStartDate change.
     */
    private var trackStartedReceiver: TrackStartedReceiver? = null
    private var speedViolationsReceiver: SpeedViolationsReceiver? = null

    /**
     * Ordered list of tracking listeners. registerCallback keeps it free of equal duplicates, and
     * the track-state callback notifies them in registration order.
     */
    private val trackingStateListeners = ArrayList<TrackingStateListener>()
    /**
     * Holds at most one listener; registerSpeedViolationsCallback refuses a second one until this
     * is cleared.
     */
    private var speedViolationsListener: SpeedViolationsListener? = null

    /**
     * Source of getUnsentTracks and handed to the event queue.
     */
    lateinit var database: Database
    /**
     * Local cache of server tracks. stageDao reads and writes its rows keyed by track id together
     * with device id.
     */
    lateinit var databaseStage : DatabaseStage
    lateinit var stageDao: StageTrackDao
    lateinit var restApi: RestApi

    /**
     * Wall-clock milliseconds at the moment the track-started callback ran. It is null while not
     * tracking.
     */
    var trackStartDate: Long? = null
        private set

    /**
     * In-memory copy of the stored device id. It is null after clearDeviceID or
     * setEnableSdk(false), and checkToken then makes server and cache calls throw.
     */
    private var deviceId: String? = null
    /**
     * Changed only by the track-state receiver callback or by disabling the SDK, never by
     * startTracking or stopTracking directly.
     */
    var isTracking = false
        private set
    /**
     * Cached from preferences in initState, then kept in step by setEnableSdk; isSdkEnable returns
     * this value.
     */
    private var isSdkEnabled: Boolean = false

    /**
     * Passed to SettingsController for KEY_SDK_ENABLED. It re-reads the flag from sdkSettings
     * instead of the SharedPreferences argument, then posts it to the queue.
     */
    private val settingsListener = object : SettingsControllerListener {
        override fun onChange(context: Context, sharedPreferences: SharedPreferences, key: String) {
            // Changes to any other key are ignored here.
            if(key == SdkSettings.KEY_SDK_ENABLED){
                queue.putQueueEnableSdk(sdkSettings.isSdkEnable)
            }
        }
    }

    /**
     * The order matters. sdkSettings must exist before saveSettings and initState read it. The
     * queue must exist before the controllers and settingsListener use it. initSdk runs last
     * because it posts to the queue. Each call builds a new queue and new controllers.
     */
    fun initialize(context: Context, settings: Settings?) {
        this.context = context
        sdkSettings = SdkSettings(context)
        database = Database(context)
        databaseStage = DatabaseStage(context)
        stageDao = StageTrackDao(databaseStage)
        restApi = RestApi(context)

        // Rewrites the stored tracker options on every initialize. A null settings object resets
        // them to the defaults.
        saveSettings(settings)
        initState()
        startQueue()
        registerSettingsController()
        registerHeartbeatsController()
        registerLogsController()
        // Both receivers are created after the queue, so a callback that arrives early still finds
        // the state fields initialised.
        registerTrackStateChangeListener(context)
        registerSpeedViolationsChangeListener(context)
        // May create the ELM manager and posts the enable event, but only if the stored SDK flag
        // is on.
        initSdk()
    }

    /**
     * Reached from initSdk, setElmEnabled and setEnableSdk. The instance lock together with the
     * null check means repeated calls create at most one manager.
     */
    @Synchronized
    private fun initElmManager(){
        LoggingUtils.write(context, tag, "initElmManager")
        // Check for ble support
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LoggingUtils.write(context, tag, "initElmManager failed, device don't support BLE")
            return
        }
        // Check for Bluetooth support
        if (BluetoothUtils.getBluetoothAdapter(context) != null) {
            // An existing manager is kept, so enabling twice does not create a second looper or
            // manager.
            if(vehicleElmManager == null) {
                // elm looper
                val elmHandlerQueue = HandlerUtils.createLooper("Elm Manager looper")
                vehicleElmManager = VehicleElmManager(context, elmHandlerQueue, sdkSettings, restApi)
            }
        } else {
            LoggingUtils.write(context, tag, "initElmManager failed, Bluetooth is not exist on device")
        }
    }

    private fun registerTrackStateChangeListener(context: Context) {
        // For each broadcast: store the flag, stamp the start time (or null on stop), forward both
        // to the ELM data request manager if one exists, then call onStartTracking or
        // onStopTracking on every listener.
        trackStartedReceiver =  TrackStartedReceiver(context) { trackStarted ->
            isTracking = trackStarted
            trackStartDate = if(isTracking){System.currentTimeMillis()}else{null}
            // Send tracking state to elm manager
            vehicleElmManager?.dataRequestManager?.onTrackState(isTracking, trackStartDate)

            for (listener in trackingStateListeners) {
                if (trackStarted) {
                    listener.onStartTracking()
                } else {
                    listener.onStopTracking()
                }
            }
        }
    }

    private fun registerSpeedViolationsChangeListener(context: Context) {
        // Wraps the five values from the broadcast into a SpeedViolation. When no listener is
        // registered the event is dropped.
        speedViolationsReceiver =  SpeedViolationsReceiver(context) { timestampMs, latitude, longitude, speedMs, speedLimitMs ->
            speedViolationsListener?.onSpeedViolation(SpeedViolation(timestampMs, latitude, longitude, speedMs, speedLimitMs))
        }
    }

    /**
     * Unregisters the track-state receiver through ContextUtils. Does nothing if the receiver was
     * never created.
     */
    private fun unregisterTrackStateChangeListener(context: Context) {
        trackStartedReceiver?.let {
            ContextUtils.unregisterLocalReceiver(context, it)
        }
    }

    /**
     * Writes all six options in one transaction. With null settings the defaults are: full
     * sensors, high stop timeout, high accuracy, autostart on, HF off, ELM off.
     */
    private fun saveSettings(settings: Settings?) {
        sdkSettings.executeTransaction {
            sdkSettings.sensorsIsFull = settings?.isSensorFull() ?: true
            sdkSettings.stopTrackingTimeout = settings?.getStopTrackingTimeout() ?: Settings.stopTrackingTimeHigh
            sdkSettings.accuracy = settings?.getAccuracy() ?: Settings.accuracyHigh
            sdkSettings.isAutoStartOn = settings?.isAutoStartOn() ?: true
            sdkSettings.hfFeatureOn = settings?.isHfOn() ?: false
            sdkSettings.isElmFeatureEnabled = settings?.isElmOn() ?: false
        }
    }

    /**
     * Only the stored flag changes; no manager or queue event is touched here.
     */
    fun setHfEnabled(enabled: Boolean) {
        sdkSettings.executeTransaction {
            sdkSettings.hfFeatureOn = enabled
        }
    }

    /**
     * Compares with the stored flag, so a repeated value is only logged. On enable the manager is
     * created before the flag is stored; on disable the flag is stored before the manager is quit.
     */
    fun setElmEnabled(enabled: Boolean) {
        if (sdkSettings.isElmFeatureEnabled == enabled){
            LoggingUtils.write(context, tag, "setElmEnabled ignored, already $enabled")
            return
        }

        if (enabled) {
            // Init ELM by flag
            initElmManager()
        }
        sdkSettings.executeTransaction {
            sdkSettings.isElmFeatureEnabled = enabled
        }
        if(!enabled) {
            // Deinit ELM by flag
            vehicleElmManager?.quit()
            vehicleElmManager = null
        }
    }

    /**
     * Uses the persisted SDK flag, not isSdkEnabled. With the flag off, nothing is created and
     * nothing is posted.
     */
    private fun initSdk() {
        LoggingUtils.write(context, tag, "initSdk")
        if(sdkSettings.isSdkEnable){
            if(sdkSettings.isElmFeatureEnabled) {
                // Init ELM by flag
                initElmManager()
            }
            queue.putQueueEnableSdk(true)
        }
    }

    /**
     * KEY_SDK_ENABLED is passed as the key of interest, which is the only key settingsListener
     * reacts to.
     */
    private fun registerSettingsController() {
        LoggingUtils.write(context, tag, "registerSettingsController")
        trackerSettingsController =
            SettingsController(
                context,
                settingsListener,
                sdkSettings.preferences,
                SdkSettings.KEY_SDK_ENABLED
            )
    }

    /**
     * Gets its own looper plus the SDK event queue, so it has to be created after startQueue.
     */
    private fun registerHeartbeatsController() {
        LoggingUtils.write(context, tag, "registerHeartbeatsController")
        // heartbeats looper
        val heartbeatHandlerQueue = HandlerUtils.createLooper("Heartbeats looper")
        heartbeatsController = HeartbeatsController(context, heartbeatHandlerQueue, queue, sdkSettings)
    }

    /**
     * Same layout as the heartbeat controller: a private looper plus the shared event queue.
     */
    private fun registerLogsController() {
        LoggingUtils.write(context, tag, "registerLogsController")
        // logs looper
        val logsHandlerQueue = HandlerUtils.createLooper("Logs looper")
        logsController = LogsController(context, logsHandlerQueue, queue, sdkSettings)
    }

    /**
     * Loads the persisted device id and enable flag into the in-memory fields that the public
     * getters and checkToken use.
     */
    private fun initState() {
        LoggingUtils.write(context, tag, "initState")
        deviceId = sdkSettings.getDeviceId()
        isSdkEnabled = sdkSettings.isSdkEnable
    }

    /**
     * The queue takes the database and restApi, which initialize assigns before calling this.
     */
    private fun startQueue() {
        LoggingUtils.write(context, tag, "startQueue")
        // events looper
        val eventsHandlerQueue = HandlerUtils.createLooper("Sdk looper")
        queue = SdkHandlerQueue(context, eventsHandlerQueue, sdkSettings, database, restApi)
    }

    /**
     * Memory is updated at once, so checkToken succeeds immediately. The persisted write goes
     * through the transaction variant that takes the queue.
     */
    fun setDeviceID(value: String) {
        deviceId = value
        sdkSettings.executeTransaction(queue) {
            sdkSettings.setDeviceId(value)
        }
    }

    /**
     * After this, every method that calls checkToken throws IllegalArgumentException, and
     * getTracksCached returns an empty array.
     */
    fun clearDeviceID() {
        deviceId = null
        sdkSettings.executeTransaction(queue) {
            sdkSettings.clearDeviceId()
        }
    }

    /**
     * Returns the cached field; the stored preference is not read again here.
     */
    val isSdkEnable: Boolean get() {
        return isSdkEnabled
    }

    /**
     * Enabling reloads the device id from preferences and may create the ELM manager. Disabling
     * clears the device id and the tracking state, without calling onStopTracking on listeners,
     * and quits ELM. No putQueueEnableSdk call is made here. settingsListener posts one when it is
     * notified of a KEY_SDK_ENABLED change.
     */
    fun setEnableSdk(value: Boolean) {
        isSdkEnabled = value
        if (isSdkEnabled) {
            deviceId = sdkSettings.getDeviceId()
            // Init ELM by flag
            if(sdkSettings.isElmFeatureEnabled)
                initElmManager()
        } else {
            deviceId = null
            // The fields are reset directly, so registered listeners get no stop notification from
            // this path.
            isTracking = false
            trackStartDate = null
            // Deinit ELM by flag
            vehicleElmManager?.quit()
            vehicleElmManager = null
        }
        sdkSettings.executeTransaction(queue) {
            sdkSettings.isSdkEnable = value
        }
    }

    /**
     * The advertising id is only persisted; this class keeps no in-memory copy of it.
     */
    fun setAdvertisingId(value: String) {
        sdkSettings.executeTransaction(queue) {
            sdkSettings.setAdvertisingId(value)
        }
    }

    fun clearAdvertisingId() {
        sdkSettings.executeTransaction(queue) {
            sdkSettings.clearAdvertisingId()
        }
    }

    /**
     * Only posts the request. isTracking changes later, when the track-state receiver reports the
     * start.
     */
    fun startTracking() {
        queue.putUpdateTracker(
            true,
            true,
            SdkHandlerQueue.StartReasons.StartTrackingManually.value
        )
    }

    /**
     * Both flags false with the manual stop reason. As with starting, the state flips only through
     * the receiver callback.
     */
    fun stopTracking() {
        queue.putUpdateTracker(
            false,
            false,
            stopReason = SdkHandlerQueue.StopReasons.StopTrackingManually.value
        )
    }

    /**
     * Returns the result of ArrayList.add (true) for a new listener, and false if an equal
     * listener is already present.
     */
    fun registerCallback(listener: TrackingStateListener): Boolean {
        return if (trackingStateListeners.indexOf(listener) == -1) {
            trackingStateListeners.add(listener)
        } else {
            false
        }
    }

    /**
     * Returns false when the listener was not registered.
     */
    fun unregisterCallback(listener: TrackingStateListener): Boolean {
        return trackingStateListeners.remove(listener)
    }

    /**
     * Returns GPS as a Float rate in Hz and gyro and accelerometer as Int rates in Hz. The stored
     * GPS fastest interval is not part of the triple.
     */
    fun getFrequencySettingsForSensors(): Triple<Float, Int, Int> {
        val gpsIntervalInHz = sdkSettings.gpsIntervalInHz
        val gyroRateInHz = sdkSettings.gyroRateInHz
        val accelerometerRateInHz = sdkSettings.accelerometerRateInHz
        return Triple(gpsIntervalInHz, gyroRateInHz, accelerometerRateInHz)
    }

    /**
     * The period conversions below only feed the log lines. The stored values are the Hz inputs.
     * For example, GPS 0.5 Hz logs as 2000 ms and gyro 50 Hz logs as 20000 µs.
     */
    fun setFrequencySettingsForSensors(gpsIntervalInHz: Float, gpsFastestIntervalInHz: Float, gyroRateInHz: Int, accelerometerRateInHz: Int) {
        val gpsIntervalInSeconds = 1f / gpsIntervalInHz
        val gpsIntervalInMILLISeconds = 1000 * gpsIntervalInSeconds

        val gpsFastestIntervalInSeconds = 1f / gpsFastestIntervalInHz
        val gpsFastestIntervalInMILLISeconds = 1000 * gpsFastestIntervalInSeconds

        // toInt truncates, so 3 Hz logs as 333333 µs. A rate of 0 gives infinity, which toInt
        // turns into Int.MAX_VALUE.
        val gyroRateInMicroseconds = (1000 * 1000 * (1f / gyroRateInHz.toFloat())).toInt()
        val accelerometerRateInMicroseconds = (1000 * 1000 * (1f / accelerometerRateInHz.toFloat())).toInt()

        LoggingUtils.write(context, tag, "HF: set settings HZ [${String.format("gpsIntervalInHz=%s, gpsFastestIntervalInHz=%s, gyroRateInHz=%s, accelerometerRateInHz=%s", gpsIntervalInHz, gpsFastestIntervalInHz, gyroRateInHz, accelerometerRateInHz)}]")
        LoggingUtils.write(context, tag, "HF: formattedSettings [${String.format("gpsIntervalInMILLISeconds=%s, gpsFastestIntervalInMILLISeconds=%s, gyroRateInMicrosec=%s, accelerometerRateInMicrosec=%s", gpsIntervalInMILLISeconds, gpsFastestIntervalInMILLISeconds, gyroRateInMicroseconds, accelerometerRateInMicroseconds)}]")

        // All four rates are written in one transaction, so readers never see a mix of old and new
        // values.
        sdkSettings.executeTransaction {
            sdkSettings.gpsIntervalInHz = gpsIntervalInHz
            sdkSettings.gpsFastestIntervalInHz = gpsFastestIntervalInHz
            sdkSettings.gyroRateInHz = gyroRateInHz
            sdkSettings.accelerometerRateInHz = accelerometerRateInHz
        }
    }

    /**
     * The limit in km/h and the timeout are stored only when the listener is accepted. A rejected
     * second registration leaves the earlier values in place.
     */
    fun registerSpeedViolationsCallback(listener: SpeedViolationsListener, speedLimitKmH: Float, speedLimitTimeoutMs: Long): Boolean {
        return if (speedViolationsListener == null) {
            speedViolationsListener = listener
            sdkSettings.executeTransaction {
                sdkSettings.speedLimit = speedLimitKmH
                sdkSettings.speedLimitTimeoutMs = speedLimitTimeoutMs
            }
            true
        } else {
            false
        }
    }

    /**
     * Clears only the listener. The stored limit and timeout remain and are still returned by
     * getSpeedLimit and getTimeout.
     */
    fun unregisterSpeedViolationCallback(): Boolean {
        return if (speedViolationsListener != null) {
            speedViolationsListener = null
            true
        } else {
            false
        }
    }

    /**
     * Drops all tracking listeners and the speed listener, but leaves stored speed settings
     * untouched.
     */
    fun unregisterCallbacks() {
        trackingStateListeners.clear()
        speedViolationsListener = null
    }

    // Returns tracks from the local db by offset; for offset = 0 the local db is synchronized with the server first
    fun getTracksCached(locale: Locale,
                  startDate: String? = null,
                  endDate: String? = null,
                  offset: Int,
                  count: Int) : Array<Track>{
        // The lambda's deviceId is a non-null snapshot. A null field skips everything and returns
        // an empty array at the end.
        deviceId?.let { deviceId ->
            // Clean and update db by shortdata only for request with offset = 0
            if (offset == 0) {
                // insert and update short track in db
                val shortTracksInDb = stageDao.getShortTracks(deviceId)
                val shortTracksInDbTokens = ArrayList<String>()
                shortTracksInDb.forEach {
                    shortTracksInDbTokens.add(it.trackId!!)
                }

                var shortTracksResponse: GetTracksShortDataResponse? = null
                try {
                    // get all history of short tracks from server
                    shortTracksResponse = restApi.getTracksShortData(deviceId, LocaleAdapter.toServerName(locale))
                    if (shortTracksResponse == null) return emptyArray()
                } catch (e: Exception) {
                    Log.e("CACHE", "getTracksShortData exception = ${e.message}")
                }
                // An empty server list leaves the db untouched, so nothing is deleted when the
                // server returns no tracks.
                if(shortTracksResponse != null && shortTracksResponse.tracks.isNullOrEmpty().not()) {
                    val shortTracksFromServer = ResponseAdapter.toShortTracks(shortTracksResponse)
                    val shortTracksFromServerTokens = ArrayList<String>()
                    shortTracksFromServer.forEach {
                        // Each server record is stamped with the current device id so that it is
                        // stored and queried under that device.
                        it.deviceId = deviceId
                        shortTracksFromServerTokens.add(it.trackId!!)
                    }

                    if (shortTracksInDb.isEmpty()){
                        Log.d("CACHE", "DB is empty - fill with data from server and get details for each track")

                        // fill db by short data first time
                        getTracksDataByIdsAndInsertInDb(shortTracksFromServer, locale)
                    } else {
                        if (shortTracksFromServerTokens.isNotEmpty()){
                            // get list of saved trips in db that dont exist on server for delete
                            val tracksToBeDeleted = shortTracksInDbTokens - shortTracksFromServerTokens
                            Log.d("CACHE", "tracksToBeDeleted = $tracksToBeDeleted")
                            if (tracksToBeDeleted.isNotEmpty()) {
                                // delete each by token
                                tracksToBeDeleted.forEach {
                                    stageDao.deleteTrack(it, deviceId)
                                    stageDao.deleteShortTrack(it, deviceId)
                                    stageDao.deleteAddressStartPart(it, deviceId)
                                    stageDao.deleteAddressFinishPart(it, deviceId)
                                    stageDao.deleteTrackPoints(it, deviceId)
                                    stageDao.deleteAllTrackTags(it, deviceId)
                                }
                            }
                        }
                        // compare shortTracksInDb with shortTracksFromServer and getTracksDataByIdsAndInsertInDb only for new or updated
                        Log.d("CACHE", "compare shortTracksInDb with shortTracksFromServer and getTracksDataByIdsAndInsertInDb only for new or updated")
                        // Matching relies on ShortTrackForDb equality. Server records equal to a
                        // stored record are skipped, and any server record without an equal stored
                        // one is fetched again.
                        val intersectTracks = shortTracksInDb.intersect(shortTracksFromServer.toList())
                        Log.d("CACHE", "intersect tracks = $intersectTracks")
                        // For example, with stored a and b, and server a (equal), b (differing)
                        // and d, this leaves b and d to fetch.
                        val trackToBeUpdated = shortTracksFromServer.toList() - intersectTracks
                        Log.d("CACHE", "trackToBeUpdated size = ${trackToBeUpdated.size}")

                        trackToBeUpdated.forEach {
                            Log.d("CACHE", "trackToBeUpdated token = ${it.trackId}, last update date = ${it.dateUpdated}")
                        }
                        if (trackToBeUpdated.isNotEmpty()) {
                            // getTracksDataByIdsAndInsertInDb for new and updated tracks
                            getTracksDataByIdsAndInsertInDb(
                                trackToBeUpdated.toTypedArray(),
                                locale
                            )
                        }
                    }
                } else {
                    Log.e("CACHE", "shortTracksFromServer are empty or error")
                }
            }

            val tracksToReturn = ArrayList<Track>()
            // get track from db by offset if exist
            val tracksDb = stageDao.getTrackDbOffset(deviceId, offset, count, startDate, endDate)
            if(tracksDb.isNotEmpty()) {
                Log.d("CACHE", "getTrackDbOffset stageDao.getTrackDbOffset tracksDb isNotEmpty size = ${tracksDb.size}")
                tracksDb.forEach { track ->
                    var addressStartParts: AddressParts? = null
                    var addressFinishParts: AddressParts? = null
                    var tags: Array<TrackTag>? = null
                    // A row without a trackId is still returned, just with null address parts and
                    // tags.
                    if (track.trackId != null) {
                        val startAddressPartForDb = stageDao.getStartAddressPartByTrackToken(track.trackId!!, deviceId)
                        if (startAddressPartForDb != null) {
                            addressStartParts = DbAdapter.toAddressParts(startAddressPartForDb)
                        }
                        val finishAddressPartForDb = stageDao.getFinishAddressPartByTrackToken(track.trackId!!, deviceId)
                        if (finishAddressPartForDb != null) {
                            addressFinishParts = DbAdapter.toAddressParts(finishAddressPartForDb)
                        }
                        val trackTagsForDb = stageDao.getTrackTagsByTrackToken(track.trackId!!, deviceId)
                        if (trackTagsForDb != null) {
                            tags = DbAdapter.toTrackTags(trackTagsForDb)
                        }
                    }
                    // get from db and add to return array
                    val trackToAdd = Track(
                        track.addressStart,
                        track.addressEnd,
                        track.endDate,
                        track.startDate,
                        track.trackId,
                        track.accelerationCount,
                        track.decelerationCount,
                        track.distance,
                        track.duration,
                        track.rating,
                        track.phoneUsage,
                        track.originalCode,
                        track.hasOriginChanged,
                        track.midOverSpeedMileage,
                        track.highOverSpeedMileage,
                        track.drivingTips,
                        track.shareType,
                        track.cityStart,
                        track.cityFinish,
                        track.ratingCornering,
                        track.ratingAcceleration,
                        track.ratingBraking,
                        track.ratingSpeeding,
                        track.ratingPhoneDistraction,
                        track.ratingTimeOfDay,
                        track.rating100,
                        track.ratingCornering100,
                        track.ratingAcceleration100,
                        track.ratingBraking100,
                        track.ratingSpeeding100,
                        track.ratingPhoneDistraction100,
                        track.ratingTimeOfDay100,
                        addressStartParts,
                        addressFinishParts,
                        tags
                    )
                    tracksToReturn.add(trackToAdd)
                }
            }
            // return tracks from db by offset param
            Log.d("CACHE", "return stageDao.getTracksOffset offset = $offset count = $count tracks = $tracksToReturn")
            return tracksToReturn.toTypedArray()
        }
        // Reached only when deviceId is null.
        return emptyArray()
    }

    // Loads the tracks from the server and stores them with their short data in the db
    private fun getTracksDataByIdsAndInsertInDb(shortTracksFromServer: Array<ShortTrackForDb>, locale: Locale){
        // Records without a trackId are skipped and so are never requested.
        val trackIds = ArrayList<String>()
        shortTracksFromServer.forEach {
            it.trackId?.apply {
                trackIds.add(this)
            }
        }

        // getTracksByIds for the params needed
        val tracks = getTrackByIdsFromServer(trackIds, locale)
        if(tracks.isNullOrEmpty().not()){
            // fill db by track with addressparts and tags
            tracks?.forEach {
                // New tracks get their row, addresses and tags. Existing ones get row and address
                // updates, then one extra details request each to replace points and tags. This
                // needs a non-null deviceId.
                if (stageDao.getTrackDbByTrackToken(it.trackId!!, deviceId!!) == null) {
                    // insert in db track, addresses and tags if exists
                    insertTrackInDb(it)
                    Log.d("CACHE", "getTracksDataByIdsAndInsertInDb INSERT track without details token = ${it.trackId}")
                } else {
                    updateTrackInDb(it)
                    // update points and tags, delete points and reinsert to db
                    updateTrackPointsAndTagsDb(it.trackId!!, locale)
                    Log.d("CACHE", "getTracksDataByIdsAndInsertInDb UPDATE track WITH details token = ${it.trackId}")
                }
            }
            // fill db by short data second time
            shortTracksFromServer.filter { short -> tracks!!.any { it.trackId == short.trackId } }.forEach {
                if (stageDao.getShortTrackByTrackToken(it.trackId!!, deviceId!!) == null) {
                    // insert in db short data
                    stageDao.insertShortTrack(it)
                    Log.d("CACHE", "getTracksDataByIdsAndInsertInDb insertShortTrack token = ${it.trackId}")
                } else {
                    // update short data in db
                    stageDao.updateShortTrack(it)
                    Log.d("CACHE", "getTracksDataByIdsAndInsertInDb updateShortTrack token = ${it.trackId}")
                }
            }
        }
    }

    /**
     * Writes the track row, both address rows and the tags, but no points; getTrackDetails adds
     * points later. Needs deviceId and trackId to be non-null.
     */
    private fun insertTrackInDb(track: Track) {
        // insert in db track
        val trackForDb = DbAdapter.toTrackForDb(track, deviceId!!)
        val insertedTrackDb = stageDao.insertTrack(trackForDb)
        Log.d("CACHE", "insertTrackInDb insertedTrackDb inserted = ${insertedTrackDb.first}, id = ${insertedTrackDb.second}")
        // insert in db start address
        val startAddressPartsForDb = DbAdapter.toAddressStartPartsForDb(track, deviceId!!)
        stageDao.insertAddressStartPart(startAddressPartsForDb)
        // insert in db finish address
        val finishAddressPartsForDb = DbAdapter.toAddressFinishPartsForDb(track, deviceId!!)
        stageDao.insertAddressFinishPart(finishAddressPartsForDb)
        // insert in db tags
        insertTrackTagsInDb(track.tags, track.trackId!!)
    }

    /**
     * Updates only the track row and its two address rows. Tags and points are left to
     * updateTrackPointsAndTagsDb.
     */
    private fun updateTrackInDb(track: Track) {
        // update in db track
        val trackForDb = DbAdapter.toTrackForDb(track, deviceId!!)
        val updatedTrackDb = stageDao.updateTrack(trackForDb)
        Log.d("CACHE", "updateTrackInDb updatedTrackDb updated = ${updatedTrackDb}")
        // update in db start address
        val startAddressPartsForDb = DbAdapter.toAddressStartPartsForDb(track, deviceId!!)
        stageDao.updateAddressStartPart(startAddressPartsForDb)
        // update in db finish address
        val finishAddressPartsForDb = DbAdapter.toAddressFinishPartsForDb(track, deviceId!!)
        stageDao.updateAddressFinishPart(finishAddressPartsForDb)
    }

    /**
     * Each collection is replaced by deleting and then reinserting. An empty or null points or
     * tags list from the server leaves the stored rows as they are.
     */
    private fun updateTrackPointsAndTagsDb(trackToken: String, locale: Locale){
        // getTrackDetailsFromServer for track
        val trackDetailsFromServer = getTrackDetailsFromServer(trackToken, locale)
        if(trackDetailsFromServer.points.isNullOrEmpty().not()){
            // delete points and reinsert to db
            val deletedPointsCount = stageDao.deleteTrackPoints(trackToken, deviceId!!)
            Log.d("CACHE", "updateTrackPointsAndTagsDb deleteTrackPoints count = ${deletedPointsCount}")
            insertTrackDetailsInDb(trackDetailsFromServer, trackToken)
        }
        if(trackDetailsFromServer.tags.isNullOrEmpty().not()){
            // delete tags and reinsert to db
            val deletedTagsCount = stageDao.deleteAllTrackTags(trackToken, deviceId!!)
            Log.d("CACHE", "updateTrackPointsAndTagsDb deleteTrackTags count = ${deletedTagsCount}")
            insertTrackTagsInDb(trackDetailsFromServer.tags, trackToken)
        }
    }

    /**
     * Inserts one row per point under the given token. Null points insert nothing.
     */
    private fun insertTrackDetailsInDb(trackDetails: TrackDetails, token: String) {
        // insert in db points
        trackDetails.points?.forEach {
            stageDao.insertTrackPoint(DbAdapter.toTrackPointForDb(it, deviceId!!, token))
        }
    }

    /**
     * Updates one row per point, keyed by device id and token.
     */
    private fun updateTrackDetailsInDb(trackDetails: TrackDetails, token: String) {
        // update in db points
        trackDetails.points?.forEach {
            stageDao.updateTrackPoint(DbAdapter.toTrackPointForDb(it, deviceId!!, token))
        }
    }

    /**
     * Inserts each tag under the given track token and logs the returned pair. Null tags insert
     * nothing.
     */
    private fun insertTrackTagsInDb(tags: Array<TrackTag>?, token: String) {
        // insert in db tags
        tags?.forEach {
            val insertedTagDb = stageDao.insertTrackTag(DbAdapter.toTrackTagForDb(it, deviceId!!, token))
            Log.d("CACHE", "insertTrackInDb insertTrackTag inserted = ${insertedTagDb.first}, id = ${insertedTagDb.second}" +
                    ", tag name = ${it.tag}, tag sourceType = ${it.type}, token = $token")
        }
    }

    private fun getTrackByIdsFromServer(tripIds: List<String>, locale: Locale): Array<Track>? {
        // Throws before any network call when the device id is null or empty.
        val token = deviceId.checkToken()

        var tracksResponse: GetTracksResponse? = null
        try {
            tracksResponse =  restApi.getTracksByIds(token, LocaleAdapter.toServerName(locale), tripIds)
            // A null response yields an empty array. An exception leaves tracksResponse null and
            // yields null. Callers treat both the same through isNullOrEmpty.
            if(tracksResponse == null) return emptyArray()
        } catch (e: Exception) {
            Log.d("CACHE", "getTrackByIdsFromServer exception = ${e.message}")
        }
        return tracksResponse?.let { ResponseAdapter.toTracks(it) }
    }

    // track details response with points and tags
    private fun getTrackDetailsFromServer(tripId: String, locale: Locale) : TrackDetails{
        val token = deviceId.checkToken()
        val trackDetailsResponse = restApi.getTrackDetails(token, tripId, LocaleAdapter.toServerName(locale))
        return ResponseAdapter.toTrackDetails(trackDetailsResponse)
    }

    // Returns track details from the local db if the track and its points are stored there,
    // otherwise requests them from the server and stores them in the db
    fun getTrackDetails(tripId: String, locale: Locale) : TrackDetails {
        // The checked device id is used as the db key. A cache hit needs both a track row and at
        // least one point, so tracks filled by getTracksCached alone always go to the server the
        // first time.
        val token = deviceId.checkToken()
        val trackPoints = stageDao.getTrackPointsByTrackToken(tripId, token)
        Log.d("CACHE", "getTrackDetails stageDao.getTrackPointsByTrackToken token = $tripId, trackPoints.size = ${trackPoints.size}")
        val track = stageDao.getTrackDbByTrackToken(tripId, token)
        Log.d("CACHE", "getTrackDetails stageDao.getTrackDbByTrackToken token = $tripId, track = $track")
        if (track != null && trackPoints.isNotEmpty()) {
            Log.d("CACHE", "getTrackDetails stageDao.getTrackDbByTrackToken track != null && trackPoints.isNotEmpty()")
            // get track from db
            val startAddressPartsForDb = stageDao.getStartAddressPartByTrackToken(tripId, token)
            val finishAddressPartsForDb = stageDao.getFinishAddressPartByTrackToken(tripId, token)
            val trackTagsForDb = stageDao.getTrackTagsByTrackToken(tripId, token)
            val trackPointsArrayList = ArrayList<TrackPoint>()
            // Copies every stored point column, positionally in TrackPoint's constructor order.
            trackPoints.forEach {
                val trackPoint =
                    TrackPoint(
                        it.number, it.totalMeters, it.speed, it.midSpeed, it.pointDate, it.latitude,
                        it.longitude, it.height, it.course, it.yaw, it.lateral, it.alertType, it.alertValue,
                        it.speedType, it.speedLimit, it.phoneUsage, it.cornering
                    )
                trackPointsArrayList.add(trackPoint)
            }
            var addressStartPartsFinal: AddressParts? = null
            if (startAddressPartsForDb != null) {
                addressStartPartsFinal = DbAdapter.toAddressParts(startAddressPartsForDb)
            }
            var addressFinishPartsFinal: AddressParts? = null
            if (finishAddressPartsForDb != null) {
                addressFinishPartsFinal = DbAdapter.toAddressParts(finishAddressPartsForDb)
            }
            var tagsFinal: Array<TrackTag>? = null
            if (trackTagsForDb != null) {
                tagsFinal = DbAdapter.toTrackTags(trackTagsForDb)
            }
            // Same field order as Track, except that the points array sits right after
            // highOverSpeedMileage.
            return TrackDetails(
                track.addressStart,
                track.addressEnd,
                track.endDate,
                track.startDate,
                track.trackId,
                track.accelerationCount,
                track.decelerationCount,
                track.distance,
                track.duration,
                track.rating,
                track.phoneUsage,
                track.originalCode,
                track.hasOriginChanged,
                track.midOverSpeedMileage,
                track.highOverSpeedMileage,
                trackPointsArrayList.toTypedArray(),
                track.drivingTips,
                track.shareType,
                track.cityStart,
                track.cityFinish,
                track.ratingCornering,
                track.ratingAcceleration,
                track.ratingBraking,
                track.ratingSpeeding,
                track.ratingPhoneDistraction,
                track.ratingTimeOfDay,
                track.rating100,
                track.ratingCornering100,
                track.ratingAcceleration100,
                track.ratingBraking100,
                track.ratingSpeeding100,
                track.ratingPhoneDistraction100,
                track.ratingTimeOfDay100,
                addressStartPartsFinal,
                addressFinishPartsFinal,
                tagsFinal)
        }
        // getTrackDetailsFromServer for track which not exist in local db
        val trackDetailsFromServer = getTrackDetailsFromServer(tripId, locale)
        // The row is inserted only when missing, using tripId as the id. If the row existed but
        // had no points, only points are added below.
        if (track == null){
            // insert in db track
            insertTrackInDb(
                Track(
                    trackDetailsFromServer.addressStart,
                    trackDetailsFromServer.addressEnd,
                    trackDetailsFromServer.endDate,
                    trackDetailsFromServer.startDate,
                    tripId,
                    trackDetailsFromServer.accelerationCount,
                    trackDetailsFromServer.decelerationCount,
                    trackDetailsFromServer.distance,
                    trackDetailsFromServer.duration,
                    trackDetailsFromServer.rating,
                    trackDetailsFromServer.phoneUsage,
                    trackDetailsFromServer.originalCode,
                    trackDetailsFromServer.hasOriginChanged,
                    trackDetailsFromServer.midOverSpeedMileage,
                    trackDetailsFromServer.highOverSpeedMileage,
                    trackDetailsFromServer.drivingTips,
                    trackDetailsFromServer.shareType,
                    trackDetailsFromServer.cityStart,
                    trackDetailsFromServer.cityFinish,
                    trackDetailsFromServer.ratingCornering,
                    trackDetailsFromServer.ratingAcceleration,
                    trackDetailsFromServer.ratingBraking,
                    trackDetailsFromServer.ratingSpeeding,
                    trackDetailsFromServer.ratingPhoneDistraction,
                    trackDetailsFromServer.ratingTimeOfDay,
                    trackDetailsFromServer.rating100,
                    trackDetailsFromServer.ratingCornering100,
                    trackDetailsFromServer.ratingAcceleration100,
                    trackDetailsFromServer.ratingBraking100,
                    trackDetailsFromServer.ratingSpeeding100,
                    trackDetailsFromServer.ratingPhoneDistraction100,
                    trackDetailsFromServer.ratingTimeOfDay100,
                    trackDetailsFromServer.addressStartParts,
                    trackDetailsFromServer.addressFinishParts,
                    trackDetailsFromServer.tags
                )
            )
        }
        //insert points in db
        Log.d("CACHE", "getTrackDetails track token = ${trackDetailsFromServer.trackId}")
        // Points are stored under tripId, the key the cache check above looks up.
        insertTrackDetailsInDb(trackDetailsFromServer, tripId)

        // return track from server
        return trackDetailsFromServer
    }

    /**
     * Returns the server's tags either way. The stored tags are replaced only when the track
     * itself is cached.
     */
    fun getTrackTags(trackToken: String): Array<TrackTag> {
        val token = deviceId.checkToken()

        val response = restApi.getTrackTags(token, trackToken)
        val tags = ResponseAdapter.toTrackTags(response.trackTags)

        // after we will get tags from server for track token we will save to db too by replacing them
        if (stageDao.getTrackDbByTrackToken(trackToken, token) != null) {
            val tagsFromDb = stageDao.getTrackTagsByTrackToken(trackToken, token)
            // Existing tags are deleted first, so repeated calls do not add duplicate rows.
            if (tagsFromDb.isNullOrEmpty()){
                // if no tags saved for this track token, insert received tags to db
                insertTrackTagsInDb(tags, trackToken)
            } else {
                // if tags saved for this track token, delete db tags and insert again from response to db
                stageDao.deleteAllTrackTags(trackToken, deviceId!!)
                insertTrackTagsInDb(tags, trackToken)
            }
        }

        return tags
    }

    /**
     * Public entry point; tags are sent with the source type "UserApp".
     */
    fun addTrackTags(trackToken: String, tags: Array<TrackTag>): Array<TrackTag> {
        return addTrackTags(trackToken, tags, "UserApp")
    }

    fun removeTrackTags(trackToken: String, tags: Array<TrackTag>): Array<TrackTag> {
        return removeTrackTags(trackToken, tags, "UserApp")
    }


    /**
     * Overwrites the type on the caller's TrackTag objects before sending. When the server returns
     * tags and the track is cached, getTrackTags refreshes the db with a second request. A failure
     * there is logged so the add result is still returned.
     */
    private fun addTrackTags(trackToken: String, tags: Array<TrackTag>, type: String = "Sdk"): Array<TrackTag> {
        val token = deviceId.checkToken()

        // set source type for all tags
        tags.forEach {
            it.type = type
        }
        val response = restApi.addTrackTags(token, trackToken, ResponseAdapter.toTrackServerTags(tags))
        val tagsResponse = ResponseAdapter.toTrackTags(response.trackTags)

        if(tagsResponse.isNotEmpty()){
            // Update tags in db for token
            if (stageDao.getTrackDbByTrackToken(trackToken, token) != null) {
                try {
                    getTrackTags(trackToken)
                } catch (e: Exception) {
                    LoggingUtils.write(context, tag, "addTrackTags getTrackTags FAILED")
                }
            }
        }
        return tagsResponse
    }

    /**
     * Mirrors addTrackTags. The stored tags are refreshed only when the server response still
     * contains at least one tag.
     */
    private fun removeTrackTags(trackToken: String, tags: Array<TrackTag>, type: String = "Sdk"): Array<TrackTag> {
        val token = deviceId.checkToken()

        // set source type for all tags
        tags.forEach {
            it.type = type
        }
        val response = restApi.removeTrackTags(token, trackToken, ResponseAdapter.toTrackServerTags(tags))
        val tagsResponse = ResponseAdapter.toTrackTags(response.trackTags)

        if(tagsResponse.isNotEmpty()){
            // Update tags in db for token
            if (stageDao.getTrackDbByTrackToken(trackToken, token) != null) {
                try {
                    getTrackTags(trackToken)
                } catch (e: Exception) {
                    LoggingUtils.write(context, tag, "removeTrackTags getTrackTags FAILED")
                }
            }
        }
        return tagsResponse
    }

    /**
     * Read from the main database rather than the stage cache, with no device id check.
     */
    fun getUnsentTracks(): Array<com.pelnorix.v2.sdk.server.model.Track> {
        // ignore deviceId for database table
        return TrackUtils.getUnsentTracks(database)
    }

    /**
     * Server call only; the dictionary is not cached.
     */
    fun getTrackOriginDict(locale: Locale): Array<TrackOriginDictionary> {
        val token = deviceId.checkToken()

        val response = restApi.getTrackOriginDictionary(token, LocaleAdapter.toServerName(locale))
        return ResponseAdapter.toTrackOriginDictionary(response)
    }

    /**
     * The server is updated first. The cached row changes only when the server returns true and
     * the track is stored, and it is then marked with hasOriginChanged.
     */
    fun changeTrackOrigin(trackToken: String, newCode: String) {
        val token = deviceId.checkToken()

        val request = UpdateTrackOriginRequest(trackToken, newCode)
        val response = restApi.setTripOrigin(token, request)
        if(response){
            // Update origin in db for token
            val track = stageDao.getTrackDbByTrackToken(trackToken, token)
            if (track != null) {
                track.originalCode = newCode
                track.hasOriginChanged = true
                val updateInDb = stageDao.updateTrack(track)
                Log.d("CACHE", "changeTrackOrigin updateInDb = $updateInDb, newCode = $newCode" +
                        ", hasOriginChanged = true")
            }
        }
    }

    /**
     * Each statistics getter below works the same way: check the device id, call RestApi with the
     * optional trackTag filter, and convert the response. Nothing is cached.
     */
    fun getDashboardInfo(trackTag: String? = null): DashboardInfo {
        val token = deviceId.checkToken()

        val response = restApi.getDashboardInfo(token, trackTag)
        return ResponseAdapter.toDashboardInfo(response)
    }

    fun getDrivingDetailsStatistics(period: StatisticPeriod, trackTag: String? = null): DrivingDetails {
        val token = deviceId.checkToken()

        // The period enum is mapped to the server's name by StatisticPeriodAdapter before the
        // request.
        val response = restApi.getDrivingDetails(token, StatisticPeriodAdapter.toServerName(period), trackTag)
        return ResponseAdapter.toDrivingDetails(response)
    }

    fun getDrivingTimeDetailsStatistics(period: StatisticPeriod, trackTag: String? = null): DrivingTimeDetails {
        val token = deviceId.checkToken()

        val response = restApi.getDrivingTimeDetails(token, StatisticPeriodAdapter.toServerName(period), trackTag)
        return ResponseAdapter.toDrivingTimeDetails(response)
    }

    fun getSpeedDetailsStatistics(period: StatisticPeriod, trackTag: String? = null): SpeedDetails {
        val token = deviceId.checkToken()

        val response = restApi.getSpeedDetails(token, StatisticPeriodAdapter.toServerName(period), trackTag)
        return ResponseAdapter.toSpeedDetails(response)
    }

    fun getMileageDetailsStatistics(period: StatisticPeriod, trackTag: String? = null): MileageDetails {
        val token = deviceId.checkToken()

        val response = restApi.getMileageDetails(token, StatisticPeriodAdapter.toServerName(period), trackTag)
        return ResponseAdapter.toMileageDetails(response)
    }

    fun getPhoneUsageDetailsStatistics(period: StatisticPeriod, trackTag: String? = null): PhoneDetails {
        val token = deviceId.checkToken()

        val response = restApi.getPhoneUsageDetails(token, StatisticPeriodAdapter.toServerName(period), trackTag)
        return ResponseAdapter.toPhoneDetails(response)
    }

    /**
     * Extension on a nullable string. It throws IllegalArgumentException for null or empty input
     * and otherwise returns the value as non-null. Blank strings pass.
     */
    @Throws(IllegalArgumentException::class)
    private fun String?.checkToken(): String {
        if (this.isNullOrEmpty()) {
            throw IllegalArgumentException("device id is empty")
        }
        return this
    }

    /**
     * Reads preferences, not the in-memory field. After setEnableSdk(false) the stored id remains,
     * so this can return false while deviceId is null.
     */
    fun isDeviceIdEmpty(): Boolean {
        return sdkSettings.getDeviceId().isNullOrEmpty()
    }

    val isSpeedViolationsRegistered: Boolean get() {
        return speedViolationsListener != null
    }

    /**
     * Returns the value stored by registerSpeedViolationsCallback, which is given in km/h.
     */
    fun getSpeedLimit(): Float {
        return sdkSettings.speedLimit
    }

    fun getTimeout(): Long {
        return sdkSettings.speedLimitTimeoutMs
    }

    /**
     * True if any of the three vendor screens is available and not yet shown. Power saving also
     * counts once shown if battery optimization is still on. For example: shown before,
     * optimization on, intent found gives true.
     */
    val isManufactureSettingsNeedToBeShown: Boolean get(){
        val isBatteryOptimized = BatteryUtils.checkBatteryOptimized(context)
        val powerManagementSettingsShown = sdkSettings.powerManagementSettingsShown
        val autoStartSettingsShown = sdkSettings.autostartSettingsShown
        val notificationSettingsShown = sdkSettings.notificationSettingsShown
        val powerSavingSettingsIntent = KillerManager.getIntentFromAction(context, KillerManager.Actions.ACTION_POWERSAVING)
        val autoStartSettingsIntent = KillerManager.getIntentFromAction(context, KillerManager.Actions.ACTION_AUTOSTART)
        val notificationSettingsIntent = KillerManager.getIntentFromAction(context, KillerManager.Actions.ACTION_NOTIFICATIONS)
        val isPowerSavingAvailable = KillerManager.isActionAvailable(context, KillerManager.Actions.ACTION_POWERSAVING) &&
                powerSavingSettingsIntent != null && (!powerManagementSettingsShown || isBatteryOptimized)
        val isAutoStartAvailable = KillerManager.isActionAvailable(context, KillerManager.Actions.ACTION_AUTOSTART) &&
                autoStartSettingsIntent != null && !autoStartSettingsShown
        val isNotificationAvailable = KillerManager.isActionAvailable(context, KillerManager.Actions.ACTION_NOTIFICATIONS) &&
                notificationSettingsIntent != null && !notificationSettingsShown

        LoggingUtils.write(context,tag, "device = ${DevicesManager.getDevice()}")
        LoggingUtils.write(context,tag, "powerSavingSettingsIntent = $powerSavingSettingsIntent")
        LoggingUtils.write(context,tag, "autoStartSettingsIntent = $autoStartSettingsIntent")
        LoggingUtils.write(context,tag, "notificationSettingsIntent = $notificationSettingsIntent")
        LoggingUtils.write(context,tag, "powerSavingSettingsAvailable = $isPowerSavingAvailable")
        LoggingUtils.write(context,tag, "autoStartSettingsAvailable = $isAutoStartAvailable")
        LoggingUtils.write(context,tag, "notificationSettingsAvailable = $isNotificationAvailable")

        return isPowerSavingAvailable || isAutoStartAvailable || isNotificationAvailable
    }

    fun isAllRequiredPermissionsAndSensorsGranted(): Boolean {
        val permissions = arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Above API 28, background location and activity recognition are added to the required
        // list.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            permissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }

        // Each result pairs a permission name with its granted flag; the second element is the
        // flag.
        val permissionResults = ContextUtils.checkPermissions(context, *permissions.toTypedArray())
        val permissionsNotGranted = ArrayList<Pair<String, Boolean>>()
        for (result in permissionResults) {
            if (!result.second) {
                permissionsNotGranted.add(result)
            }
        }

        // GPS must be available and battery optimization must be off
        return permissionsNotGranted.isEmpty() &&
                LocationUtils.isGpsAvailable(context) &&
                !BatteryUtils.checkBatteryOptimized(context)
    }

    /**
     * Same permission list as isAllRequiredPermissionsAndSensorsGranted, but without the GPS
     * availability check.
     */
    fun isAllRequiredPermissionsGranted(): Boolean {
        val permissions = arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            permissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }

        val permissionResults = ContextUtils.checkPermissions(context, *permissions.toTypedArray())
        val permissionsNotGranted = ArrayList<Pair<String, Boolean>>()
        for (result in permissionResults) {
            if (!result.second) {
                permissionsNotGranted.add(result)
            }
        }

        // Battery optimization must be off
        return permissionsNotGranted.isEmpty() && !BatteryUtils.checkBatteryOptimized(context)
    }
}
