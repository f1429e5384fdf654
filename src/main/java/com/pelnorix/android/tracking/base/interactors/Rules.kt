package com.pelnorix.android.tracking.base.interactors

import com.pelnorix.android.tracking.data.db.models.InputModel
import com.pelnorix.android.tracking.data.db.models.OutputModel
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.PointEnd
import com.pelnorix.android.tracking.data.sensors.models.PointStart
import com.pelnorix.android.tracking.data.sensors.models.RangeValue
import com.pelnorix.android.tracking.data.sensors.models.Vector
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The trip engine. It keeps the state of the trip in progress: the previous fix, the distance so
 * far, the device orientation and the driving events. clearEvents() starts the next trip afresh.
 *
 * Units: speeds in km/h, accelerations in m/s^2, course in degrees, yaw in degrees per second
 * (positive clockwise, as the course grows), lateral acceleration positive to the right. The
 * vehicle frame is x forward, y right, z up.
 */
object Rules {

    const val EVENT_ACCELERATION = "Acceleration"
    const val EVENT_BRAKING = "Deceleration"
    const val EVENT_CORNERING = "Cornering"

    /** Thresholds in m/s^2: an event lasts while the per-fix value stays at or above them. */
    private const val ACCELERATION_THRESHOLD = 2.5
    private const val BRAKING_THRESHOLD = 3.0
    private const val CORNERING_THRESHOLD = 3.0

    private const val EARTH_RADIUS_METERS = 6371008.8
    private const val MID_SPEED_WINDOW = 5
    /** Seconds: a reading moves the gravity estimate by 1 - e^(-elapsed / this) of the way to it. */
    private const val GRAVITY_TIME_CONSTANT_S = 60.0
    private const val GRAVITY_READINGS_NEEDED = 10
    private const val FORWARD_ACCELERATION_MIN = 1.0
    private const val FORWARD_READINGS_NEEDED = 3

    /** The values of one fix that events are built from. */
    private class FixRecord(
        val timeMs: Long,
        val latitude: Double,
        val longitude: Double,
        val speedKmh: Double,
        val accuracy: Double,
        val direct: Double,
        val lateral: Double,
        val vertical: Double
    )

    private class OpenEvent(val start: FixRecord) {
        val fixes = ArrayList<FixRecord>()
    }

    private var previous: InputModel? = null
    private var previousRecord: FixRecord? = null
    private var totalMeters = 0.0
    private val lastSpeeds = ArrayDeque<Double>()

    /** Learnt from the fixes' readings; the HF log learns its own, so it cannot change the samples. */
    private var trip = Orientation()
    private var hf = Orientation()
    private var hfSpeed = 0f
    private var hfSpeedTime = 0.0

    private val events = ArrayList<Event>()
    private val openEvents = HashMap<String, OpenEvent>()

    @Synchronized
    fun work(inputModel: InputModel, withSensors: Boolean): OutputModel {
        val prev = previous
        val speedKmh = inputModel.speed * 3.6
        lastSpeeds.addLast(speedKmh)
        if (lastSpeeds.size > MID_SPEED_WINDOW) lastSpeeds.removeFirst()
        val midSpeed = lastSpeeds.average()

        val dt = if (prev != null) (inputModel.timestamp - prev.timestamp) / 1000.0 else 0.0
        if (prev != null) {
            totalMeters += distanceMeters(prev.latitude, prev.longitude, inputModel.latitude, inputModel.longitude)
        }

        // From the fixes: change of speed and of course since the previous fix.
        var direct = 0.0
        var lateral = 0.0
        var yaw = 0.0
        var vertical = 0.0
        if (prev != null && dt > 0.0) {
            direct = (inputModel.speed - prev.speed) / dt
            yaw = courseChange(prev.course, inputModel.course) / dt
            lateral = inputModel.speed * Math.toRadians(yaw)
        }

        var rotatedAcc = Vector()
        var rotatedGyro = Vector()
        val acc = inputModel.accVector
        if (withSensors && !isEmpty(acc)) {
            val reading = Vector(acc.x, acc.y, acc.z)
            val linear = trip.linear(reading)
            if (dt > 0.0 && abs(direct) >= FORWARD_ACCELERATION_MIN) trip.learnForward(linear, direct)
            if (trip.isKnown()) {
                rotatedAcc = trip.rotate(linear)
                val gyro = inputModel.gyroVector
                rotatedGyro = trip.rotate(Vector(gyro.x, gyro.y, gyro.z))
                direct = rotatedAcc.x
                lateral = rotatedAcc.y
                vertical = rotatedAcc.z
                // The gyroscope turns counter-clockwise about z; the course grows clockwise.
                if (!isEmpty(gyro)) yaw = -Math.toDegrees(rotatedGyro.z)
            }
            trip.learnGravity(reading, inputModel.timestamp.toDouble())
        }

        val record = FixRecord(
            inputModel.timestamp, inputModel.latitude, inputModel.longitude,
            speedKmh, inputModel.accuracy, direct, lateral, vertical
        )
        if (prev != null && dt > 0.0) {
            detect(EVENT_ACCELERATION, direct >= ACCELERATION_THRESHOLD, record)
            detect(EVENT_BRAKING, -direct >= BRAKING_THRESHOLD, record)
            detect(EVENT_CORNERING, abs(lateral) >= CORNERING_THRESHOLD, record)
        }

        val output = OutputModel(
            latitude = inputModel.latitude,
            longitude = inputModel.longitude,
            timestamp = inputModel.timestamp / 1000,
            startDate = (prev?.timestamp ?: inputModel.timestamp).toString(),
            endDate = inputModel.timestamp.toString(),
            speedKmh = speedKmh,
            midSpeed = midSpeed,
            course = inputModel.course,
            height = inputModel.altitude.roundToInt(),
            acceleration = if (direct > 0.0) direct else 0.0,
            deceleration = if (direct < 0.0) -direct else 0.0,
            lateral = lateral,
            yaw = yaw,
            totalMeters = totalMeters,
            establishedIndexA = trip.gravityReadings >= GRAVITY_READINGS_NEEDED,
            establishedIndexB = trip.forwardReadings >= FORWARD_READINGS_NEEDED,
            accelerationX = rotatedAcc.x,
            accelerationY = rotatedAcc.y,
            accelerationZ = rotatedAcc.z,
            gyroscopeX = rotatedGyro.x,
            gyroscopeY = rotatedGyro.y,
            gyroscopeZ = rotatedGyro.z
        )
        previous = inputModel
        previousRecord = record
        return output
    }

    /**
     * Builds a sample from the latest output model; without full sensors the sensor columns stay
     * zero.
     */
    fun doSample(outputModels: List<OutputModel>, fullSensors: Boolean, aV: VectorEvent, gV: VectorEvent): TrackSample {
        val output = outputModels.last()
        val sample = TrackSample()
        sample.latitude = output.latitude
        sample.longitude = output.longitude
        sample.timestamp = output.timestamp
        sample.startDate = output.startDate
        sample.endDate = output.endDate
        sample.speedKmh = output.speedKmh
        sample.midSpeed = output.midSpeed
        sample.course = output.course
        sample.height = output.height
        sample.acceleration = output.acceleration
        sample.deceleration = output.deceleration
        sample.lateral = output.lateral
        sample.yaw = output.yaw
        sample.totalMeters = output.totalMeters
        sample.establishedIndexA = output.establishedIndexA
        sample.establishedIndexB = output.establishedIndexB
        if (fullSensors) {
            sample.accelerationX = output.accelerationX
            sample.accelerationY = output.accelerationY
            sample.accelerationZ = output.accelerationZ
            sample.gyroscopeX = output.gyroscopeX
            sample.gyroscopeY = output.gyroscopeY
            sample.gyroscopeZ = output.gyroscopeZ
            sample.accelerationXOrigin = aV.x
            sample.accelerationYOrigin = aV.y
            sample.accelerationZOrigin = aV.z
            sample.gyroscopeXOrigin = gV.x
            sample.gyroscopeYOrigin = gV.y
            sample.gyroscopeZOrigin = gV.z
        }
        return sample
    }

    /**
     * The device-frame acceleration [aV] (gravity included) at [timestamp] ms without gravity, in
     * the vehicle frame. Each reading refines the HF log's own gravity estimate, and each change of
     * the fix [speed] (m/s) its forward axis; zeros until that orientation is known.
     */
    @Synchronized
    fun rotateAxisJNI(aV: Vector, lat: Double, lon: Double, speed: Float, accuracy: Float, timestamp: Double): Vector {
        if (aV.x == 0.0 && aV.y == 0.0 && aV.z == 0.0) return Vector()
        val linear = hf.linear(aV)
        if (speed != hfSpeed) {
            val dt = (timestamp - hfSpeedTime) / 1000.0
            val direct = (speed - hfSpeed) / dt
            if (hfSpeedTime > 0.0 && dt > 0.0 && abs(direct) >= FORWARD_ACCELERATION_MIN) hf.learnForward(linear, direct)
            hfSpeed = speed
            hfSpeedTime = timestamp
        }
        val rotated = if (hf.isKnown()) hf.rotate(linear) else Vector()
        hf.learnGravity(aV, timestamp)
        return rotated
    }

    /** The events of the trip so far, those still in progress included up to the latest fix. */
    @Synchronized
    fun getEventsJNI(): Array<Event>? {
        val all = ArrayList(events)
        openEvents.forEach { (type, open) -> all.add(buildEvent(type, open)) }
        return all.toTypedArray()
    }

    /** Empties the events and the trip state. */
    @Synchronized
    fun clearEvents() {
        events.clear()
        openEvents.clear()
        previous = null
        previousRecord = null
        totalMeters = 0.0
        lastSpeeds.clear()
        trip = Orientation()
        hf = Orientation()
        hfSpeed = 0f
        hfSpeedTime = 0.0
    }

    private fun detect(type: String, over: Boolean, record: FixRecord) {
        val open = openEvents[type]
        if (over) {
            val event = open ?: OpenEvent(previousRecord ?: record).also { openEvents[type] = it }
            event.fixes.add(record)
        } else if (open != null) {
            events.add(buildEvent(type, open))
            openEvents.remove(type)
        }
    }

    /**
     * The event runs from the fix before the first one over the threshold to the last one over
     * it; the accelerations and ranges are those of the fixes over the threshold.
     */
    private fun buildEvent(type: String, open: OpenEvent): Event {
        val first = open.fixes.first()
        val last = open.fixes.last()
        val duration = (last.timeMs - open.start.timeMs) / 1000.0
        val rangeSpeed = range(open.fixes.map { it.speedKmh })
        return Event(
            type = type,
            timeStart = open.start.timeMs / 1000.0,
            duration = duration,
            pureDuration = duration,
            speedStart = open.start.speedKmh,
            speedStop = last.speedKmh,
            speedMedian = rangeSpeed.median,
            prevEventSpeed = open.start.speedKmh,
            accelerationDirect = first.direct,
            accelerationLateral = first.lateral,
            accelerationVertical = first.vertical,
            accelerationDirectEnd = last.direct,
            accelerationLateralEnd = last.lateral,
            accelerationVerticalEnd = last.vertical,
            pointStart = PointStart(open.start.latitude, open.start.longitude),
            pointEnd = PointEnd(last.latitude, last.longitude),
            rangeDirect = range(open.fixes.map { it.direct }),
            rangeLateral = range(open.fixes.map { it.lateral }),
            rangeVertical = range(open.fixes.map { it.vertical }),
            rangeAccuracy = range(open.fixes.map { it.accuracy }),
            rangeSpeed = rangeSpeed
        )
    }

    private fun range(values: List<Double>): RangeValue {
        val sorted = values.sorted()
        return RangeValue(
            max = sorted.last(),
            quantile_95 = quantile(sorted, 0.95),
            median = quantile(sorted, 0.5),
            quantile_05 = quantile(sorted, 0.05),
            min = sorted.first()
        )
    }

    /** Linear interpolation between the closest ranks of the sorted values. */
    private fun quantile(sorted: List<Double>, q: Double): Double {
        val pos = q * (sorted.size - 1)
        val lower = pos.toInt()
        val upper = minOf(lower + 1, sorted.size - 1)
        return sorted[lower] + (sorted[upper] - sorted[lower]) * (pos - lower)
    }

    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_METERS * atan2(sqrt(a), sqrt(1 - a))
    }

    /** The change from course [from] to [to] in degrees, within -180..180. */
    private fun courseChange(from: Double, to: Double): Double {
        var d = (to - from) % 360.0
        if (d > 180.0) d -= 360.0
        if (d < -180.0) d += 360.0
        return d
    }

    private fun isEmpty(v: VectorEvent) = v.x == 0.0 && v.y == 0.0 && v.z == 0.0

    /**
     * Gravity (a low-pass of the readings over elapsed time) and the forward axis of the device.
     * A reading's linear acceleration is taken against the estimate from before that reading.
     */
    private class Orientation {
        var gravity = Vector()
        var gravityReadings = 0
        var gravityTimeMs = 0.0
        var forwardSum = Vector()
        var forwardReadings = 0

        fun learnGravity(a: Vector, timeMs: Double) {
            val share = if (gravityReadings == 0) 1.0
            else 1.0 - exp(-maxOf(timeMs - gravityTimeMs, 0.0) / 1000.0 / GRAVITY_TIME_CONSTANT_S)
            gravity = Vector(
                gravity.x + share * (a.x - gravity.x),
                gravity.y + share * (a.y - gravity.y),
                gravity.z + share * (a.z - gravity.z)
            )
            gravityTimeMs = timeMs
            gravityReadings++
        }

        /**
         * The horizontal part of the [linear] acceleration, signed by the acceleration the fixes
         * show, points forward; summing them gives the forward axis.
         */
        fun learnForward(linear: Vector, direct: Double) {
            if (gravityReadings < GRAVITY_READINGS_NEEDED) return
            val h = horizontal(linear) ?: return
            val sign = if (direct > 0.0) 1.0 else -1.0
            forwardSum = Vector(forwardSum.x + sign * h.x, forwardSum.y + sign * h.y, forwardSum.z + sign * h.z)
            forwardReadings++
        }

        fun isKnown() =
            gravityReadings >= GRAVITY_READINGS_NEEDED && forwardReadings >= FORWARD_READINGS_NEEDED &&
                    horizontal(forwardSum) != null

        fun linear(a: Vector) = Vector(a.x - gravity.x, a.y - gravity.y, a.z - gravity.z)

        private fun up(): Vector? = normalize(gravity)

        /** [v] without its part along gravity, as a unit vector; null when nothing is left. */
        private fun horizontal(v: Vector): Vector? {
            val u = up() ?: return null
            val d = dot(v, u)
            return normalize(Vector(v.x - d * u.x, v.y - d * u.y, v.z - d * u.z))
        }

        /** [v] in the vehicle frame: forward, right, up. */
        fun rotate(v: Vector): Vector {
            val u = up() ?: return Vector()
            val f = horizontal(forwardSum) ?: return Vector()
            val r = Vector(f.y * u.z - f.z * u.y, f.z * u.x - f.x * u.z, f.x * u.y - f.y * u.x)
            return Vector(dot(v, f), dot(v, r), dot(v, u))
        }
    }

    private fun dot(a: Vector, b: Vector) = a.x * b.x + a.y * b.y + a.z * b.z

    private fun normalize(v: Vector): Vector? {
        val n = sqrt(dot(v, v))
        if (n < 1e-6) return null
        return Vector(v.x / n, v.y / n, v.z / n)
    }
}
