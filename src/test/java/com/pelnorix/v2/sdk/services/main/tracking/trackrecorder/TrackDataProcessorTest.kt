/*
 * Feeds TrackDataProcessor a synthetic drive of GPS locations and accelerometer vectors and checks
 * the samples and events it produces. Each helper call moves the shared time and latitude forward,
 * converts the location and vectors with TrackModelAdapter, runs proceed and wraps the output with
 * createSample. Events build up inside TrackDataProcessor across calls, so setUp and some tests
 * call clearEvents to start fresh. rotateAxis also keeps what it has learnt between calls, which
 * the orientation tests rely on.
 */
package com.pelnorix.v2.sdk.services.main.tracking.trackrecorder

import android.location.Location
import com.pelnorix.android.tracking.base.interactors.Rules
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.RangeValue
import com.pelnorix.android.tracking.data.sensors.models.Vector
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.track.TrackModelAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackDataProcessorTest {

    /**
     * Shared clock and position that every helper call moves forward.
     */
    private val startMs = 1_700_000_000_000L
    private var lat = 50.0
    private var lon = 30.0
    private var timeMs = startMs

    @Before
    fun setUp() {
        TrackDataProcessor.clearEvents()
    }

    /** One fix [seconds] after the previous one, having moved north at [speed] m/s since then. */
    private fun fix(speed: Float, bearing: Float = 0f, aV: VectorEvent = VectorEvent(), seconds: Int = 1,
                    fullSensors: Boolean = false): TrackSample {
        timeMs += seconds * 1000L
        // About 111195 m per degree of latitude, so 20 m/s for 1 s adds about 0.00018 degrees and
        // the distance between points matches the speed.
        lat += speed * seconds / 111_195.0
        val location = Location("gps").apply {
            latitude = lat
            longitude = lon
            this.speed = speed
            this.bearing = bearing
            accuracy = 5f
            time = timeMs
        }
        val input = TrackModelAdapter.toInputModel(location, aV, VectorEvent())
        val output = TrackDataProcessor.proceed(inputModel = input, isFullSensors = fullSensors)
        return TrackDataProcessor.createSample(outputList = listOf(output), isFullSensors = fullSensors, aV = aV, gV = VectorEvent())
    }

    private fun assertOrdered(r: RangeValue) {
        assertTrue(r.toString(), r.max >= r.quantile_95 && r.quantile_95 >= r.median &&
                r.median >= r.quantile_05 && r.quantile_05 >= r.min)
    }

    @Test
    fun tripGivesSamplesAndOneBrakingEvent() {
        val steady = (1..10).map { fix(20f) }
        // A steady 20 m/s gives no events.
        assertEquals(0, TrackDataProcessor.getEvents()!!.size)
        steady.zipWithNext().forEach { (a, b) -> assertTrue(b.totalMeters > a.totalMeters) }
        // Ten points are nine one-second steps at 20 m/s, so 180 m, with the first sample at 0.
        assertEquals(20.0 * 9, steady.last().totalMeters, 0.5)
        // 20 m/s times 3.6 is 72 km/h.
        assertEquals(72.0, steady.last().speedKmh, 1e-3)
        // Sample timestamps are in seconds.
        assertEquals(timeMs / 1000, steady.last().timestamp)

        val beforeBraking = lat
        val braking = listOf(14f, 8f, 2f).map { fix(it, aV = VectorEvent(1.0, 2.0, 3.0)) }
        // From 20 to 14 m/s in 1 s is a deceleration of 6 m/s^2.
        assertEquals(6.0, braking[0].deceleration, 1e-6)
        // Expected to stay 0 even though the reading passed in aV is not zero.
        assertEquals(0.0, braking[0].accelerationXOrigin, 0.0)
        val afterBraking = lat
        (1..3).forEach { fix(2f) }

        val events: Array<Event> = TrackDataProcessor.getEvents()!!
        assertEquals(1, events.size)
        val e = events[0]
        assertEquals(Rules.EVENT_BRAKING, e.type)
        // The event starts at the last steady point, 10 s after the start, and lasts the three
        // braking seconds.
        assertEquals((startMs + 10_000) / 1000.0, e.timeStart, 0.0)
        assertEquals(3.0, e.duration, 1e-9)
        assertEquals(72.0, e.speedStart, 1e-3)
        // It ends at 2 m/s, which is 7.2 km/h.
        assertEquals(7.2, e.speedStop, 1e-3)
        assertEquals(beforeBraking, e.pointStart!!.latitude, 1e-9)
        assertEquals(afterBraking, e.pointEnd!!.latitude, 1e-9)
        listOf(e.rangeDirect!!, e.rangeLateral!!, e.rangeVertical!!, e.rangeAccuracy!!, e.rangeSpeed!!)
            .forEach { assertOrdered(it) }
        // Braking gives negative direct values; every step drops 6 m/s in 1 s, so the max is -6.
        assertEquals(-6.0, e.rangeDirect!!.max, 1e-6)
        // The speed range covers the braking points only, so its max is 14 m/s, or 50.4 km/h, not
        // the 72 of speedStart.
        assertEquals(50.4, e.rangeSpeed!!.max, 1e-3)

        TrackDataProcessor.clearEvents()
        assertEquals(0, TrackDataProcessor.getEvents()!!.size)
        // After clearEvents the distance starts again: the first sample is 0 and the next one 20
        // m.
        assertEquals(0.0, fix(20f).totalMeters, 0.0)
        assertEquals(20.0, fix(20f).totalMeters, 0.5)
    }

    @Test
    fun sharpTurnGivesCorneringEvent() {
        fix(15f, bearing = 0f)
        fix(15f, bearing = 0f)
        // 20 degrees a second at 15 m/s: 15 * 0.349 = 5.2 m/s^2 to the right.
        val turn = fix(15f, bearing = 20f)
        fix(15f, bearing = 20f)
        // yaw equals the 20-degree bearing change over the one-second step.
        assertEquals(20.0, turn.yaw, 1e-6)
        assertTrue(turn.lateral > 5.0)
        val events = TrackDataProcessor.getEvents()!!
        // Only cornering; the constant speed gives no braking or acceleration event.
        assertEquals(listOf(Rules.EVENT_CORNERING), events.map { it.type })
    }

    @Test
    fun rotateAxisGivesZerosUntilTheOrientationIsKnown() {
        // Upright phone: gravity along device y, the car's forward along device -z.
        val atRest = Vector(0.0, 9.81, 0.0)
        var t = startMs
        // Twenty readings at rest with no speed leave the forward axis unknown, so each result is
        // all zeros.
        repeat(20) {
            t += 100
            assertEquals(Vector(), TrackDataProcessor.rotateAxis(atRest, lat, lon, 0f, 5f, t))
        }
        val accelerating = Vector(0.0, 9.81, -2.0)
        // Speed rising 2 m/s each second while the reading leans toward -z lets the forward axis
        // be learnt.
        listOf(2f, 4f, 6f, 8f).forEach { speed ->
            t += 1000
            TrackDataProcessor.rotateAxis(accelerating, lat, lon, speed, 5f, t)
        }
        val rotated = TrackDataProcessor.rotateAxis(accelerating, lat, lon, 8f, 5f, t + 100)
        // The acceleration along device -z comes out positive on x in the rotated frame, with y
        // near zero.
        assertTrue(rotated.toString(), rotated.x > 0.8 && Math.abs(rotated.y) < 0.1)
    }

    /**
     * The phone lies flat, its y axis forward: a fix every 2 s whose speed changed by 2a, with the
     * reading (0, a, 9.81). Gravity is learnt from ten steady fixes and the forward axis from three
     * at 1.5 m/s^2; then steady, 8 s at 3, steady, 4 s at -4, steady. With HF on, the HF log
     * rotates ten readings between fixes, as TrackRecorderController does.
     */
    @Test
    fun sensorAccelerationsHoldThroughManoeuvresAtAnyReadingRate() {
        // Per-step acceleration in m/s^2; each step lasts 2 s, so the speed changes by 2a per
        // step.
        val plan = List(10) { 0.0 } + List(3) { 1.5 } + List(5) { 0.0 } + List(4) { 3.0 } + List(3) { 0.0 } +
                List(2) { -4.0 } + List(3) { 0.0 }
        // One run with readings only at the points and one with ten extra readings between points;
        // both must agree.
        val runs = listOf(1, 10).map { readingsPerFix ->
            TrackDataProcessor.clearEvents()
            var speed = 10f
            val values = plan.map { a ->
                val reading = Vector(0.0, a, 9.81)
                // Readings are spread evenly over the 2 s before the next point, every 200 ms for
                // ten of them.
                if (readingsPerFix > 1) repeat(readingsPerFix) { i ->
                    TrackDataProcessor.rotateAxis(reading, lat, lon, speed, 5f, timeMs + (i + 1) * 2000L / readingsPerFix)
                }
                speed += (2 * a).toFloat()
                val sample = fix(speed, aV = VectorEvent(0.0, a, 9.81), seconds = 2, fullSensors = true)
                // Net forward acceleration: positive when speeding up, negative when braking.
                sample.acceleration - sample.deceleration
            }
            values to TrackDataProcessor.getEvents()!!.map { it.type to it.duration }
        }
        val (values, events) = runs[0]
        // The first 13 steps only teach gravity and the forward axis, so they are not checked.
        plan.zip(values).drop(13).forEach { (a, value) -> assertEquals(a, value, 0.5) }
        // Four 2 s steps at 3 give an 8 s acceleration event and two steps at -4 give a 4 s
        // braking event; the 1.5 steps give none.
        assertEquals(listOf(Rules.EVENT_ACCELERATION to 8.0, Rules.EVENT_BRAKING to 4.0), events)
        // Values and events must not depend on how many readings rotateAxis saw.
        assertEquals(runs[0], runs[1])
    }
}
