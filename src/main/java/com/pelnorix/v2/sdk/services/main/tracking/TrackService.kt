/*
 * A foreground service that runs a set of tracking controllers for as long as it is alive.
 * onCreate starts the foreground notification, loads settings and creates one shared processing
 * looper. It then builds the real-time tracking, track recorder, speed limit and sensor
 * controllers, and finally a location request controller that delivers fixes to those four as
 * listeners. Sensor samples reach the track recorder through a callback. onDestroy stops every
 * controller, quits the shared looper and leaves the foreground state.
 */
package com.pelnorix.v2.sdk.services.main.tracking

import android.content.Intent
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.location.LocationListener
import com.pelnorix.android.tracking.utils.Utils
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SpeedViolationsReceiver
import com.pelnorix.v2.sdk.services.ForegroundService
import com.pelnorix.v2.sdk.services.main.tracking.realtime.RealTimeTrackingController
import com.pelnorix.v2.sdk.services.main.tracking.speedlimit.SpeedLimitController
import com.pelnorix.v2.sdk.services.main.tracking.trackrecorder.TrackRecorderController
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.SdkNotificationUtils

internal class TrackService : ForegroundService() {

    private val tag = TrackService::class.java.simpleName

    /**
     * Stays empty until initTrackRecorder builds it, and initSensorsRequests reads it, so the
     * recorder must be created first.
     */
    private var logFileName = ""

    /**
     * Shared by the real-time, speed limit and sensor controllers, and quit in onDestroy, so
     * onDestroy depends on onCreate having assigned it.
     */
    lateinit var looper: Looper

    /**
     * Each controller is set in onCreate and set back to null by its remove method in onDestroy.
     */
    internal var sensorsController: TrackSensorsController? = null
    internal var trackLocationRequestController: TrackLocationRequestController? = null
    internal var rttController: RealTimeTrackingController? = null
    internal var trackRecorderController: TrackRecorderController? = null
    internal var speedLimitController: SpeedLimitController? = null

    internal var settings: SdkSettings? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        LoggingUtils.write(this, tag, "service created")
        // Runs before any controller is built, so the service is already in the foreground when
        // tracking begins.
        initForegroundNotification()

        settings = SdkSettings(this)

        val queue = TrackingApi.getInstance().getQueue()

        looper = HandlerUtils.createLooper("track processing looper")

        initRealTimeLocationController(settings!!, looper, queue)

        initTrackRecorder(settings!!, queue)

        initSpeedLimitController(
            looper,
            settings!!.speedLimit,
            settings!!.speedLimitTimeoutMs
        )

        initSensorsRequests(looper)

        // The non-null assertions require all four controllers to exist by now, which is why this
        // call comes last in onCreate.
        initLocationRequestsController(
            rttController!!,
            trackRecorderController!!,
            speedLimitController!!,
            sensorsController!!
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LoggingUtils.write(this, tag, "onStartCommand")
        onForegroundCalled(applicationContext, TrackService::class.java)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun initSensorsRequests(looper: Looper) {
        // Forwards each accelerometer and gyroscope sample with its timestamp to the track
        // recorder. The safe call drops samples once the recorder is null.
        sensorsController =
            TrackSensorsController(this, looper, logFileName, settings!!.isHfFeatureEnabled) {
                    accelerometerValue, gyroscopeValue, timestamp -> trackRecorderController?.invoke(
                accelerometerValue, gyroscopeValue, timestamp
            )
            }

        // The gyroscope rate comes first, then the accelerometer rate, both taken from settings.
        sensorsController!!.start(settings!!.gyroRateInHz, settings!!.accelerometerRateInHz)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The location controller is stopped first so no further fixes go to listeners that are
        // being torn down. The three non-null assertions here assume onCreate finished.
        removeLocationRequestController()
        removeSensorsController()
        removeTrackRecordingController()
        removeRttController()
        removeSpeedLimitController()

        // Quit only after the controllers using this looper have been stopped.
        HandlerUtils.quitLooper(looper)

        settings = null
        LoggingUtils.write(this, tag, "service destroyed")

        stopForeground(true)
    }

    private fun initForegroundNotification() {
        LoggingUtils.write(this, tag, "createOrUpdateNotification")
        startForeground(
            SdkNotificationUtils.SDK_FOREGROUND_SERVICE_ID,
            SdkNotificationUtils.createOrUpdateNotification(this)
        )
    }

    private fun initTrackRecorder(settings: SdkSettings, queue: SdkHandlerQueue) {
        val deviceId = settings.deviceId

        val millis = System.currentTimeMillis()
        val date = DateUtils.format(millis, DateUtils.logsDateFormat)

        // For a device named "My Phone" on app version 1.2, with rates of 1, 50 and 50 Hz, this
        // gives "My_Phone_1.2_start_<date>_GpsHz_1_GyroHz_50_AccHz_50". Every space is replaced,
        // including any in the formatted date.
        logFileName = (Utils.getDeviceName() + "_" + Utils.getAppVersion(applicationContext))
            .plus("_start_$date")
            .plus("_GpsHz_${settings.gpsIntervalInHz}")
            .plus("_GyroHz_${settings.gyroRateInHz}")
            .plus("_AccHz_${settings.accelerometerRateInHz}")
            .replace(" ", "_")

        // The last argument is read again from the clock, so it can differ slightly from the time
        // embedded in the file name.
        trackRecorderController =
            TrackRecorderController(
                this,
                deviceId,
                settings.isSensorsFull,
                queue,
                settings,
                logFileName,
                settings.isHfFeatureEnabled,
                System.currentTimeMillis()
            )

        trackRecorderController?.registerSdkSettingListener()
    }

    private fun initLocationRequestsController(vararg locationListener: LocationListener) {
        LoggingUtils.write(this, tag, "called initLocationRequestsController()")

        // Location updates get their own newly created looper rather than the shared processing
        // looper.
        trackLocationRequestController =
            TrackLocationRequestController(
                this,
                HandlerUtils.createLooper("tracking looper"),
                SdkSettings.TRACKING_LOCATION_ACCURACY_METERS, *locationListener
            )

        trackLocationRequestController!!.start(
            settings!!.isHfFeatureEnabled,
            settings!!.gpsIntervalInHz,
            settings!!.gpsFastestIntervalInHz
        )

    }

    private fun initRealTimeLocationController(
        settings: SdkSettings,
        looper: Looper,
        sdkQueue: SdkHandlerQueue
    ) {
        LoggingUtils.write(this, tag, "called initRealTimeLocationController()")

        rttController =
            RealTimeTrackingController(
                this,
                looper,
                settings,
                sdkQueue
            )

        rttController!!.requestRealTimeUpdates()
    }

    private fun initSpeedLimitController(looper: Looper, speedLimit: Float, speedTimeoutMs: Long) {
        // The fixed 20 km/h margin sets the instant threshold, so a limit of 90 gives 110. The
        // plain limit is passed together with the timeout.
        val hysteresis = 20f
        val speedLimitThresholdKphRise = speedLimit + hysteresis

        val controller = SpeedLimitController()
        controller.startChecking(
            context = this,
            looper = looper,
            speedLimitKmH = speedLimit,
            speedTimeoutMs = speedTimeoutMs,
            instantSpeedLimit = speedLimitThresholdKphRise
        ) { timestamp, location ->
            val intent = Intent(SpeedViolationsReceiver.ACTION_SPEED_VIOLATION)
            intent.putExtra(SpeedViolationsReceiver.EXTRAS_SPEED_LIMIT, speedLimit)
            intent.putExtra(SpeedViolationsReceiver.EXTRAS_DATE, timestamp)
            intent.putExtra(SpeedViolationsReceiver.EXTRAS_LAT, location.latitude)
            intent.putExtra(SpeedViolationsReceiver.EXTRAS_LON, location.longitude)
            // m/s to km/h
            intent.putExtra(SpeedViolationsReceiver.EXTRAS_SPD, (location.speed * 3.6).toFloat())

            // Receivers listening for ACTION_SPEED_VIOLATION get the limit, time, position and
            // speed of each reported violation.
            ContextUtils.sendLocalBroadcast(this@TrackService, intent)
        }
        // Assigned only after startChecking returns, so the field stays null until checking has
        // started.
        speedLimitController = controller
    }

    private fun removeLocationRequestController() {
        trackLocationRequestController!!.stop()
        trackLocationRequestController = null
    }

    private fun removeSensorsController() {
        sensorsController!!.stop()
        sensorsController = null
    }

    private fun removeRttController() {
        rttController!!.cancelUpdates()
        rttController = null
    }

    private fun removeTrackRecordingController() {
        // Unlike the other remove methods, this one and the speed limit removal use safe calls, so
        // a null controller is skipped instead of throwing.
        trackRecorderController?.onStop()
        trackRecorderController = null
    }

    private fun removeSpeedLimitController() {
        speedLimitController?.stopChecking()
        speedLimitController = null
    }
}
