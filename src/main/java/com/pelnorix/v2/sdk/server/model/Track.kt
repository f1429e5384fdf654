/*
 * Gson-mapped track holding start and end dates as strings, start and stop reasons, points, last
 * known points and sensor events.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName
import com.pelnorix.android.tracking.data.sensors.models.Event

class Track(
    uniqueId: Long,
    @SerializedName("StartDate") var startDate: String,
    @SerializedName("EndDate") var endDate: String,
    @SerializedName("Points") var points: Array<TrackPoint>,
    @SerializedName("StartReason") var startReason: String,
    @SerializedName("StopReason") var stopReason: String,
    @SerializedName("LastKnownPoints") var lastPoints: Array<TrackLastKnownPoint>,
    @SerializedName("Events") var events: Array<Event>) {

    /**
     * With no SerializedName annotation, Gson writes this field under its own name, uniqueId.
     */
    var uniqueId: Long = uniqueId
}
