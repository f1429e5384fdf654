/*
 * Converts between the server SDK models (Track, TrackPoint, TrackTag, AddressParts and the
 * short-track offset response) and the row models of the stage database, in both directions. Its
 * functions share no state, and the caller supplies deviceId, plus the track token for points and
 * tags, so each row can be stamped with them. Most mappings pass arguments by position, so their
 * order has to follow the constructor of the target class. Null inputs turn into empty arrays or
 * null fields, except for a tag type, which must be present.
 */
package com.pelnorix.v2.sdk.model.databaseStage.adapters

import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataOffsetResponse
import com.pelnorix.v2.sdk.server.model.sdk.AddressParts
import com.pelnorix.v2.sdk.server.model.sdk.Track
import com.pelnorix.v2.sdk.server.model.sdk.TrackPoint
import com.pelnorix.v2.sdk.server.model.sdk.TrackTag

object DbAdapter {

    /**
     * Keeps only the token, renamed to trackId, and dateUpdated from each entry, in response
     * order. For example, three tracks give a three-element array. A null track list gives an
     * empty array, not null.
     */
    fun toShortTracks(responseModel: GetTracksShortDataOffsetResponse): Array<ShortTrackForDb> {
            val tracks = responseModel.tracks
            return if (tracks != null) {
                Array(tracks.size) { i ->
                    ShortTrackForDb (
                            trackId = tracks[i].trackToken,
                            dateUpdated = tracks[i].dateUpdated
                    )
                }
            } else {
                arrayOf()
            }
    }

    /**
     * The arguments follow AddressParts' constructor by position, and the seventh reads district
     * from the row. The finish overload below maps the same fields in the same order.
     */
    fun toAddressParts(addressPartsDb: AddressStartPartsForDb) =
            AddressParts (
                    addressPartsDb.countryCode,
                    addressPartsDb.country,
                    addressPartsDb.county,
                    addressPartsDb.postalCode,
                    addressPartsDb.state,
                    addressPartsDb.city,
                    addressPartsDb.district,
                    addressPartsDb.street,
                    addressPartsDb.house
            )

    fun toAddressParts(addressPartsDb: AddressFinishPartsForDb) =
            AddressParts (
                    addressPartsDb.countryCode,
                    addressPartsDb.country,
                    addressPartsDb.county,
                    addressPartsDb.postalCode,
                    addressPartsDb.state,
                    addressPartsDb.city,
                    addressPartsDb.district,
                    addressPartsDb.street,
                    addressPartsDb.house
            )


    /**
     * deviceId comes first and the track fields follow by position. Reordering TrackForDb's
     * parameters without changing this call would shift values between fields of the same type
     * without any compile error.
     */
    fun toTrackForDb(track: Track, deviceId: String) =
            TrackForDb(
                    deviceId,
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
                    track.ratingTimeOfDay100
            )

    /**
     * The safe calls mean a track without start address parts still produces a row keyed by
     * deviceId and trackId, with every address field null. The seventh slot is filled from the
     * field named distinct.
     */
    fun toAddressStartPartsForDb(track: Track, deviceId: String) =
            AddressStartPartsForDb(
                    deviceId,
                    track.trackId,
                    track.addressStartParts?.countryCode,
                    track.addressStartParts?.country,
                    track.addressStartParts?.county,
                    track.addressStartParts?.postalCode,
                    track.addressStartParts?.state,
                    track.addressStartParts?.city,
                    track.addressStartParts?.distinct,
                    track.addressStartParts?.street,
                    track.addressStartParts?.house
            )

    fun toAddressFinishPartsForDb(track: Track, deviceId: String) =
            AddressFinishPartsForDb(
                    deviceId,
                    track.trackId,
                    track.addressFinishParts?.countryCode,
                    track.addressFinishParts?.country,
                    track.addressFinishParts?.county,
                    track.addressFinishParts?.postalCode,
                    track.addressFinishParts?.state,
                    track.addressFinishParts?.city,
                    track.addressFinishParts?.distinct,
                    track.addressFinishParts?.street,
                    track.addressFinishParts?.house
            )

    /**
     * The caller passes deviceId and token in explicitly, so one pair can be stamped on every
     * point of a batch. The point itself only supplies the remaining values, in constructor order.
     */
    fun toTrackPointForDb(point: TrackPoint, deviceId: String, token: String) =
            TrackPointForDb(
                    0,
                    deviceId,
                    token,
                    point.number,
                    point.totalMeters,
                    point.speed,
                    point.miDSpeed,
                    point.pointDate,
                    point.latitude,
                    point.longitude,
                    point.height,
                    point.course,
                    point.yaw,
                    point.lateral,
                    point.alertType,
                    point.alertValue,
                    point.speedType,
                    point.speedLimit,
                    point.phoneUsage,
                    point.cornering
            )

    /**
     * The !! on type throws NullPointerException when a tag arrives without a type. On the way
     * back, toTrackTags instead drops rows that lack one.
     */
    fun toTrackTagForDb(tag: TrackTag, deviceId: String, token: String) =
            TrackTagForDb(
                    0,
                    deviceId,
                    token,
                    tag.tag,
                    tag.type!!,
                    tag.source
            )


    /**
     * A null array gives an empty array. Rows whose tag or type is null are skipped rather than
     * failing. For example, three rows where one has no type give two TrackTags, in the original
     * order.
     */
    fun toTrackTags(tags: Array<TrackTagForDb>?) =
            if (tags != null) {
                mutableListOf<TrackTag>().also {
                    tags.forEach { db ->
                        if (db.tag != null && db.type != null) {
                            it.add(
                                    TrackTag(
                                            db.tag!!, db.type!!, db.source
                                    )
                            )
                        }
                    }
                }.toTypedArray()
            } else {
                arrayOf()
            }
}
