/*
 * Streams accelerometer and gyroscope readings from the Android SensorManager to a callback
 * supplied by the owner. start registers this object for both sensors, with events delivered
 * through a Handler on the given looper, and stop unregisters it. The running flag guards both
 * calls and filters events in onSensorChanged. onNewValues turns each reading into a VectorEvent
 * and then clears the shared last-value fields. When isHfOn is set, the requested rates are
 * converted to microsecond periods and sensor details are written to the log files.
 */
package com.pelnorix.v2.sdk.services.main.tracking

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.LocationListener
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.v2.sdk.utils.LoggingHFUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils

/**
 * Each listener call carries at most one non-null vector: the reading of the sensor that fired,
 * plus the wall-clock time in milliseconds.
 */
internal class TrackSensorsController(
    val context: Context,
    looper: Looper,
    val logFileName:String,
    val isHfOn:Boolean,
    private val listener: (accelerometerValue: VectorEvent?, gyroscopeValue: VectorEvent?, timestamp: Long) -> Unit
) :
    SensorEventListener, LocationListener {
    private val tag: String = SensorEventListener::class.java.simpleName

    /**
     * Only start and stop change this, so a second start or stop call does nothing.
     */
    internal var running: Boolean = false
        private set

    private val handler: Handler = Handler(looper)

    private var timestampSensor: Long = 0

    private val sensorManager: SensorManager
    private val sensorAcceler: Sensor?
    private val sensorGyro: Sensor?

    private var gyroRateInMicrosec: Int=3
    /**
     * 3 equals SensorManager.SENSOR_DELAY_NORMAL, and registerListener reads it as a delay
     * constant, not as microseconds; these defaults are used only when isHfOn is false.
     */
    private var accelerometerRateInMicrosec: Int =3

    /**
     * Volatile because other threads may read these, but each is non-null only while the listener
     * call in onNewValues runs.
     */
    @Volatile
    internal var lastAccelerometerValue: VectorEvent? = null
    @Volatile
    internal var lastGyroscopeValue: VectorEvent? = null

    private var timestampLocation: Long? = 0


    init {
        this.sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        this.sensorAcceler = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        this.sensorGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Events already queued on the handler after stop are dropped because running is false by
        // then.
        if (running && event != null) {
            onNewValues(event.values, event.sensor.type)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onLocationChanged(location: Location?) {}

    internal fun onNewValues(values: FloatArray, sensorType: Int) {
        val x = values[0].toDouble()
        val y = values[1].toDouble()
        val z = values[2].toDouble()
        // Whole seconds since the epoch, so readings within the same second share a value; the
        // listener gets the millisecond time separately.
        val relativeTimestamp = System.currentTimeMillis() / 1000L
        timestampSensor = System.currentTimeMillis()

        when (sensorType) {
            Sensor.TYPE_ACCELEROMETER -> lastAccelerometerValue =
                VectorEvent(x, y, z, relativeTimestamp.toDouble())
            Sensor.TYPE_GYROSCOPE -> lastGyroscopeValue =
                VectorEvent(x, y, z, relativeTimestamp.toDouble())
        }
        // Whichever field the when did not set is still null from the previous call's reset, so
        // e.g. a gyroscope event reaches the listener as (null, vector, millis).
        listener(lastAccelerometerValue, lastGyroscopeValue, timestampSensor)

        // Clearing both fields stops a stale reading from being sent again with the next event
        // from the other sensor.
        lastAccelerometerValue = null
        lastGyroscopeValue = null
    }

    internal fun stop() {
        if(isHfOn) {
            LoggingUtils.write(context, tag, "SensorEventListener: running $running")
            LoggingHFUtils.write(context, logFileName, "SensorEventListener running $running")
        }
        if (running) {
            sensorManager.unregisterListener(this, sensorAcceler)
            sensorManager.unregisterListener(this, sensorGyro)
            running = false
            LoggingUtils.write(context, tag, "stop()")
            if(isHfOn) LoggingHFUtils.write(context, logFileName,"SensorEventListener stop()" )
        }
    }

    internal fun start(gyroRateInHz: Int,accelerometerRateInHz:Int) {
        if(isHfOn) {
            // Convert sampling rates from Hz to a period in microseconds
            gyroRateInMicrosec = (1.0f / gyroRateInHz * 1000000).toInt()
            // Example: 200 Hz gives 1/200 * 1000000 = 5000 µs. A rate of 0 gives Infinity, which
            // toInt turns into Int.MAX_VALUE.
            accelerometerRateInMicrosec = (1.0f / accelerometerRateInHz * 1000000).toInt()
            LoggingUtils.write(context,tag, "HF: gyroRateInMicrosec = $gyroRateInMicrosec, accelerometerRateInMicrosec = $accelerometerRateInMicrosec")
            var highestDirectReportRateLevelGYRO:Int? =null
            var highestDirectReportRateLevelACCEL:Int? =null
            var maxDelayGYRO:Int?=null
            var maxDelayACCEL:Int?=null
            // getHighestDirectReportRateLevel exists only from API 26, so on older devices these
            // stay null and are logged as "null".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                highestDirectReportRateLevelGYRO = sensorGyro?.getHighestDirectReportRateLevel()
                highestDirectReportRateLevelACCEL = sensorAcceler?.getHighestDirectReportRateLevel()
                maxDelayGYRO = sensorGyro?.maxDelay
                maxDelayACCEL = sensorAcceler?.maxDelay
            }
            // A missing sensor makes every argument null, and the formatter prints "null" even for
            // the %f fields.
            val logGyro = String.format("Sensor GYRO minDelay=%s microseconds, maxDelay=%s microseconds, highestDirectReportRateLevel=%s, resolution=%.5f, maximumRange=%.4f, power=%.4f, vendor=%s, version=%s",
                sensorGyro?.minDelay,maxDelayGYRO ,highestDirectReportRateLevelGYRO,sensorGyro?.resolution,sensorGyro?.maximumRange,sensorGyro?.power,sensorGyro?.vendor,sensorGyro?.version)


            val logAccel = String.format("Sensor ACCELEROMETER minDelay=%s microseconds, maxDelay=%s microseconds, highestDirectReportRateLevel=%s, resolution=%.5f, maximumRange=%.4f, power=%.4f, vendor=%s, version=%s",
                sensorAcceler?.minDelay,maxDelayACCEL ,highestDirectReportRateLevelACCEL,sensorAcceler?.resolution,sensorAcceler?.maximumRange,sensorAcceler?.power,sensorAcceler?.vendor,sensorAcceler?.version )

            LoggingUtils.write(context,tag, "SensorEventListener: [$logGyro]")
            LoggingUtils.write(context, tag, "SensorEventListener: [$logAccel]")
            LoggingUtils.write(context,tag, "SensorEventListener: running $running")

            LoggingHFUtils.write(context, logFileName,"SensorEventListener running $running" )
        }else LoggingUtils.write(context,tag, "HF: gyroRateInMicrosec = $gyroRateInMicrosec, accelerometerRateInMicrosec = $accelerometerRateInMicrosec")
        // The rates are used only on the first registration; calling start again while running
        // does not apply new rates until stop has been called.
        if (!running) {
            sensorManager.registerListener(this, sensorAcceler, accelerometerRateInMicrosec, handler)
            sensorManager.registerListener(this, sensorGyro, gyroRateInMicrosec, handler)
            running = true
            LoggingUtils.write(context,tag, "run()")
            if(isHfOn) LoggingHFUtils.write(context, logFileName,"SensorEventListener run()" )
        }
    }
}
