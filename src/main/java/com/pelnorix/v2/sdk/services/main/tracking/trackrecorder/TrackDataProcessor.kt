/*
 * Passes track processing straight to Rules. Each method forwards its arguments unchanged and
 * returns Rules' result. The only change is in rotateAxis, which widens the Long timestamp to a
 * Double for the native call.
 */
package com.pelnorix.v2.sdk.services.main.tracking.trackrecorder

import com.pelnorix.android.tracking.base.interactors.Rules
import com.pelnorix.android.tracking.data.db.models.InputModel
import com.pelnorix.android.tracking.data.db.models.OutputModel
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.Vector
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.v2.sdk.model.database.models.TrackSample

object TrackDataProcessor {

  fun proceed(inputModel: InputModel, isFullSensors: Boolean): OutputModel {
    return Rules.work(inputModel, isFullSensors)
  }

  fun createSample(outputList: List<OutputModel>, isFullSensors: Boolean, aV: VectorEvent, gV: VectorEvent): TrackSample {
    return Rules.doSample(outputList, isFullSensors, aV, gV)
  }

  fun rotateAxis(aV: Vector, lat: Double, lon: Double, speed: Float, accuracy: Float, timestamp: Long): Vector {
    return Rules.rotateAxisJNI(aV, lat, lon, speed, accuracy, timestamp.toDouble())
  }

  /**
   * Returns whatever Rules gives back, including null, and does not clear the events. clearEvents
   * does that.
   */
  fun getEvents(): Array<Event>? {
    return Rules.getEventsJNI()
  }

  fun clearEvents() {
    Rules.clearEvents()
  }
}
