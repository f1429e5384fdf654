/*
 * Builds a driving track from location fixes, attaching to each fix the latest accelerometer and
 * gyroscope vectors, and puts each result on SdkHandlerQueue as a numbered sample. The sensor
 * callback invoke only caches vectors and, when isHfOn is set, writes raw and rotated readings to
 * the HF log. onLocationChanged pairs the cached vectors with the fix, optional ELM vehicle data
 * and screen and keyguard state, runs them through TrackDataProcessor and enqueues the sample.
 * invoke and onLocationChanged share the cached vectors and currentLocation. onStop releases any
 * listener set by registerSdkSettingListener and, in HF mode, writes an event and counter summary.
 */
package com.pelnorix.v2.sdk.services.main.tracking.trackrecorder

import android.app.KeyguardManager
import android.content.Context
import android.location.Location
import android.os.Build
import android.os.PowerManager
import com.google.android.gms.location.LocationListener
import com.pelnorix.android.tracking.data.db.models.OutputModel
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.model.track.ExtendedOutputModel
import com.pelnorix.v2.sdk.model.track.TrackModelAdapter
import com.pelnorix.v2.sdk.services.main.elm.managers.VehicleElmManager
import com.pelnorix.v2.sdk.utils.LoggingHFUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import java.util.Random

/**
 * Serves as a LocationListener and, through invoke, as the (accelerometer, gyroscope, timestamp)
 * sensor callback.
 */
internal class TrackRecorderController(
    val context: Context,
    val token: String?,
    private val isFullSensors: Boolean,
    val queue: SdkHandlerQueue,
    val settings: SdkSettings,
    val logFileName: String,
    val isHfOn: Boolean,
    private val trackStartTime: Long
) : LocationListener, (VectorEvent?, VectorEvent?, Long) -> Unit {

    private val tag = this.javaClass.simpleName
    /**
     * Stands in for the sensor vectors when isFullSensors is false or no reading has been cached
     * since the last fix.
     */
    internal val emptyVector = VectorEvent()

    /**
     * incrementAndGet in onNewDataSet makes the first sample number 1.
     */
    private val pointCounter = java.util.concurrent.atomic.AtomicLong(0)
    /**
     * One random value in [0, Int.MAX_VALUE) per controller, widened to Long and stamped on every
     * sample as its uniqueId.
     */
    internal val trackId = Random().nextInt(Int.MAX_VALUE)
    private val pm: PowerManager
    private val km: KeyguardManager

    /**
     * Latest readings cached by invoke and consumed by onLocationChanged.
     */
    internal var gyroVector: VectorEvent? = null
    internal var accVector: VectorEvent? = null
    /**
     * Set only by onLocationChanged in HF mode, so it stays null when isHfOn is false.
     */
    internal var currentLocation: Location? = null

    private var sdkSettingsListener: SdkChangeReceiver? = null

    /**
     * Read once at construction; afterwards only the settings listener replaces it, with null when
     * the ELM feature is disabled.
     */
    private var elmManager: VehicleElmManager? =
        TrackingApi.getInstance().getElmManager()

    /**
     * Only incremented in HF mode, and reported by onStop.
     */
    private var countAcc = 0
    private var countGyro = 0
    private var countLocation = 0

    private var trackStopTime: Long = 0

    init {
        this.pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        this.km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    }

    /**
     * A null argument leaves the previously cached vector in place, so one sensor can report
     * without clearing the other.
     */
    override fun invoke(accelerometerVector: VectorEvent?, gyroscopeVector: VectorEvent?, timestamp: Long) {
        if (accelerometerVector != null) accVector = accelerometerVector
        if (gyroscopeVector != null) gyroVector = gyroscopeVector
        if (isHfOn) {
            // Raw lines are written only once a fix exists, because each line includes the fix's
            // position, accuracy, speed and bearing.
            if (currentLocation != null) {
                if (accelerometerVector != null && accVector?.x != null && accVector?.y != null && accVector?.z != null) {
                    LoggingHFUtils.write(
                        context,
                        logFileName,
                        "timestamp=" + timestamp + "; x=" + accVector?.x + ";   y=" + accVector?.y + ";   z=" + accVector?.z + ";  location=" + "Optional(<" + currentLocation?.latitude + "," + currentLocation?.longitude + "> +/- " + currentLocation?.accuracy + "m (speed " + currentLocation?.speed + " mps / course " + currentLocation?.bearing + "))"
                    )
                    countAcc++
                }
                if (gyroscopeVector != null && gyroVector?.x != null && gyroVector?.y != null && gyroVector?.z != null) {
                    LoggingHFUtils.write(
                        context,
                        logFileName,
                        "timestamp=" + timestamp + "; gyroX=" + gyroVector?.x + ";   gyroY=" + gyroVector?.y + ";   gyroZ=" + gyroVector?.z + ";  location=" + "Optional(<" + currentLocation?.latitude + "," + currentLocation?.longitude + "> +/- " + currentLocation?.accuracy + "m (speed " + currentLocation?.speed + " mps / course " + currentLocation?.bearing + "))"
                    )
                    countGyro++
                }
            }
            if (currentLocation != null && currentLocation?.speed != null && currentLocation?.accuracy != null) {
                if (accelerometerVector != null && accVector?.x != null && accVector?.y != null && accVector?.z != null) {
                    // The rotation takes this call's accelerometer argument, not the cached
                    // vector.
                    val eventVector = TrackModelAdapter.toVector(accelerometerVector)
                    val rotatedVector = TrackDataProcessor.rotateAxis(
                        eventVector,
                        currentLocation!!.latitude,
                        currentLocation!!.longitude,
                        currentLocation!!.speed,
                        currentLocation!!.accuracy,
                        timestamp
                    )
                    // A rotated vector with any zero component is not logged; for example (0.0,
                    // 1.2, 9.8) is skipped.
                    if (rotatedVector.x != 0.0 && rotatedVector.y != 0.0 && rotatedVector.z != 0.0) {
                        val logMessage =
                            "timestamp=$timestamp; rotatedX=${rotatedVector.x};   rotatedY=${rotatedVector.y};   rotatedZ=${rotatedVector.z};  location=Optional(<${currentLocation?.latitude},${currentLocation?.longitude}> +/- ${currentLocation?.accuracy}m (speed ${currentLocation?.speed} mps / course ${currentLocation?.bearing}))"
                        LoggingHFUtils.write(context, logFileName, logMessage)
                    }
                }
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        if (isHfOn) {
            currentLocation = location
            countLocation++
            LoggingHFUtils.write(
                context,
                logFileName,
                "timestamp=" + System.currentTimeMillis() + "; CLLocation = <" + currentLocation?.latitude + "," + currentLocation?.longitude + "> +/- " + currentLocation?.accuracy + "m (speed " + currentLocation?.speed + " mps / course " + currentLocation?.bearing + ')'
            )
        }

        // With isFullSensors false the cached readings are ignored and emptyVector is sent.
        val aV = if (isFullSensors) accVector else emptyVector
        val gV = if (isFullSensors) gyroVector else emptyVector

        var vehicleData: String? = null

        // The data read now was requested at the previous fix; it is then cleared and a new
        // request is made with this fix's speed. An exception is only logged, and the sample is
        // still produced.
        if (settings.isElmDeviceConnected) {
            try {
                vehicleData = if (elmManager != null && elmManager?.dataRequestManager != null) {
                    elmManager?.dataRequestManager?.currentVehicleData
                } else {
                    null
                }

                elmManager?.dataRequestManager?.clearCurrentVehicleData()
                elmManager?.dataRequestManager?.requestVehicleData(System.currentTimeMillis(), location.speed)
            } catch (e: Exception) {
                LoggingUtils.write(
                    context,
                    tag,
                    "onLocationChanged getCurrentVehicleData exception = ${e.message}"
                )
            }
        }

        // Falls back to emptyVector for a sensor that has reported nothing since the previous fix.
        onNewDataSet(location, aV ?: emptyVector, gV ?: emptyVector, vehicleData)
        // Clearing the cache means each sensor reading goes into at most one sample.
        if (isFullSensors) {
            gyroVector = null
            accVector = null
        }
    }

    /**
     * Unregistering happens whether or not HF logging is on.
     */
    fun onStop() {
        unregisterSdkSettingsListener()
        if (isHfOn) {
            val events: Array<Event>? = TrackDataProcessor.getEvents()
            LoggingUtils.write(context, tag, "TrackDataProcessor.getEvents() size = ${events?.size}")
            events?.forEach {
                LoggingHFUtils.write(context, logFileName, it.toString())
            }
            // A null result from getEvents is logged as no events, but an empty array writes
            // nothing.
            if (events == null) {
                LoggingHFUtils.write(context, logFileName, "No events found.")
            }
            trackStopTime = System.currentTimeMillis()
            val trackTimeMs = trackStopTime - trackStartTime
            // Integer division truncates; 125900 ms becomes 125 s, the minimum count expected for
            // each sensor.
            val trackTimeSec: Long = trackTimeMs / 1000

            LoggingHFUtils.write(context, logFileName, "TrackRecorderController countAcc $countAcc")
            LoggingHFUtils.write(context, logFileName, "TrackRecorderController countGyro $countGyro")
            LoggingHFUtils.write(context, logFileName, "TrackRecorderController countLocation $countLocation")
            LoggingHFUtils.write(context, logFileName, "TrackRecorderController track time $trackTimeMs ms")
            LoggingHFUtils.write(context, logFileName, "TrackRecorderController track each sensor count must be >= $trackTimeSec")
        }
    }

    /**
     * Turns one fix and its vectors into a TrackSample and enqueues it. The point number is taken
     * after processing, so numbers follow the order in which calls finish.
     */
    internal fun onNewDataSet(
        location: Location,
        accVector: VectorEvent,
        gyroVector: VectorEvent,
        currentVehicleData: String?
    ) {
        val extendedOutput = proceedData(location, accVector, gyroVector)
        val pointNumber = pointCounter.incrementAndGet()
        val sample = createSample(
            isFullSensors,
            extendedOutput.outputModel,
            extendedOutput.accVe,
            extendedOutput.gyroVe
        )
        sample.accuracy = location.accuracy
        // isInteractive is used from API 20 onward, and isScreenOn on older devices.
        sample.screenOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) pm.isInteractive else pm.isScreenOn
        sample.deviceBlocked = km.isKeyguardLocked
        sample.vehicleIndicators = currentVehicleData
        // The tick time is the wall-clock time when the sample was processed, not the time of the fix.
        setSampleInfo(sample, trackId.toLong(), token, pointNumber, extendedOutput.tickTimestampInSec)
        queue.putQueueNewTrackPoint(sample)
    }

    /**
     * Writes the identity fields that link a sample to its track, its device token and its
     * position in the sequence.
     */
    internal fun setSampleInfo(
        sample: TrackSample,
        trackId: Long,
        token: String? = null,
        pointNumber: Long,
        tickTime: Long
    ) {
        sample.uniqueId = trackId
        sample.deviceId = token
        sample.number = pointNumber
        sample.tickTimestamp = tickTime
    }

    private fun createSample(
        isFullSensors: Boolean,
        outputModel: OutputModel,
        aV: VectorEvent,
        gV: VectorEvent
    ): TrackSample {
        // The single OutputModel is wrapped in a one-element list.
        return TrackDataProcessor.createSample(
            outputList = listOf(outputModel),
            isFullSensors = isFullSensors,
            aV = aV,
            gV = gV
        )
    }

    /**
     * Converts the fix and vectors to an input model, processes it, and bundles the output with
     * the vectors and a processing timestamp.
     */
    private fun proceedData(
        location: Location,
        aV: VectorEvent,
        gV: VectorEvent
    ): ExtendedOutputModel {
        val inputModel = TrackModelAdapter.toInputModel(location, aV, gV)
        val outputModel = TrackDataProcessor.proceed(
            inputModel = inputModel,
            isFullSensors = isFullSensors
        )
        // Whole seconds, truncated; 12345678 ms becomes 12345.
        val tickTimestampInSec = System.currentTimeMillis() / 1000
        return ExtendedOutputModel(tickTimestampInSec, outputModel, aV, gV)
    }

    /**
     * Re-fetches elmManager from TrackingApi when the ELM feature is turned on and drops it when
     * the feature is turned off, so later fixes skip vehicle data.
     */
    fun registerSdkSettingListener() {
        sdkSettingsListener =
            SdkChangeReceiver(
                settings = settings,
                elmFeatureEnabled = { isEnabled ->
                    LoggingUtils.write(context, tag, "elmFeautureEnabled = $isEnabled")
                    elmManager =
                        if (isEnabled) TrackingApi.getInstance().getElmManager() else null
                }
            )
    }

    /**
     * Safe to call when no listener was ever registered, because of the null-safe call.
     */
    private fun unregisterSdkSettingsListener() {
        sdkSettingsListener?.unregisterListeners()
    }
}
