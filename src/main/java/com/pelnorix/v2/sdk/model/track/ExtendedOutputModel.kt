/*
 * Holds one tick's OutputModel together with the accVe and gyroVe vector events and the tick time
 * in seconds.
 */
package com.pelnorix.v2.sdk.model.track

import com.pelnorix.android.tracking.data.db.models.OutputModel
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent

data class ExtendedOutputModel(
    val tickTimestampInSec: Long,
    val outputModel: OutputModel,
    val accVe: VectorEvent,
    val gyroVe: VectorEvent
)
