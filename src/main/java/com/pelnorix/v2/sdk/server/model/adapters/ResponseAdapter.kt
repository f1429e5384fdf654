/*
 * Converts parsed server responses into the SDK's public models, plus one reverse conversion of
 * tags for sending. Track lists and track details share the private toTrackDetails builder, which
 * takes an optional points array: details pass points converted by PointsAdapter, and lists pass
 * null. Each statistic conversion copies its scalars and passes each diagram array through
 * DiagramEntryAdapter. Nothing is cached; each call builds new objects.
 */
package com.pelnorix.v2.sdk.server.model.adapters

import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.server.model.AddressPartsServerModel
import com.pelnorix.v2.sdk.server.model.TrackDetails as ServerTrackDetails
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel
import com.pelnorix.v2.sdk.server.model.response.DashboardInfoResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingTimeDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackOriginDictionaryResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataResponse
import com.pelnorix.v2.sdk.server.model.response.MileageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.PhoneUsageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.SpeedDetailsResponse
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

/**
 * Maps server answers to the SDK's models, field by field. Null arrays become empty ones.
 */
internal object ResponseAdapter {

  /**
   * deviceId is left null for the caller to set.
   */
  fun toShortTracks(response: GetTracksShortDataResponse): Array<ShortTrackForDb> {
    // Each item keeps only its trackToken, stored as trackId, and dateUpdated.
    val tracks = response.tracks ?: return arrayOf()
    return tracks.map { ShortTrackForDb(trackId = it.trackToken, dateUpdated = it.dateUpdated) }.toTypedArray()
  }

  /**
   * List items carry no points.
   */
  fun toTracks(response: GetTracksResponse): Array<Track> {
    // The explicit type argument builds an Array<Track> from TrackDetails items; Array is
    // invariant, so an Array<TrackDetails> could not be returned here.
    return response.tracks?.map { toTrackDetails(it, null) }?.toTypedArray<Track>() ?: arrayOf()
  }

  /**
   * RestApi.getTrackDetails has already rejected a response without a track.
   */
  fun toTrackDetails(response: GetTrackDetailsResponse): TrackDetails {
    // The !! throws NullPointerException if that check is ever skipped; track.points is handed to
    // PointsAdapter as it is, null included.
    val track = response.track!!
    return toTrackDetails(track, PointsAdapter.toPoints(track.points))
  }

  /**
   * Every argument is positional, and many neighbours share a type, such as the rating fields, so
   * any change to the parameter order of TrackDetails must be matched here or values land in the
   * wrong fields without a compile error.
   */
  private fun toTrackDetails(it: ServerTrackDetails, points: Array<TrackPoint>?): TrackDetails {
    return TrackDetails(
      it.addressStart, it.addressEnd, it.endDate, it.startDate, it.trackId,
      it.accelerationCount, it.decelerationCount, it.distance, it.duration, it.rating, it.phoneUsage,
      it.originalCode, it.hasOriginChanged, it.midOverSpeedMileage, it.highOverSpeedMileage,
      points,
      it.drivingTips, it.shareType, it.cityStart, it.cityFinish,
      it.ratingCornering, it.ratingAcceleration, it.ratingBraking, it.ratingSpeeding,
      it.ratingPhoneDistraction, it.ratingTimeOfDay, it.rating100, it.ratingCornering100,
      it.ratingAcceleration100, it.ratingBraking100, it.ratingSpeeding100,
      it.ratingPhoneDistraction100, it.ratingTimeOfDay100,
      toAddressParts(it.addressStartParts), toAddressParts(it.addressFinishParts), toTrackTags(it.tags)
    )
  }

  /**
   * Tags without a name or a type are left out, as DbAdapter.toTrackTags does.
   */
  fun toTrackTags(tags: Array<TrackTagServerModel>?): Array<TrackTag> {
    // source is not checked and passes through as it is; for example, three tags where one lacks a
    // type give an array of two.
    return tags?.mapNotNull { tag ->
      if (tag.tag != null && tag.type != null) TrackTag(tag.tag, tag.type, tag.source) else null
    }?.toTypedArray() ?: arrayOf()
  }

  /**
   * No filtering in this direction: one server tag per tag, in the same order.
   */
  fun toTrackServerTags(tags: Array<TrackTag>): Array<TrackTagServerModel> {
    return tags.map { TrackTagServerModel(it.tag, it.type, it.source) }.toTypedArray()
  }

  /**
   * Copies name, code and canBeSelected; a null trackOrigins list gives an empty array.
   */
  fun toTrackOriginDictionary(response: GetTrackOriginDictionaryResponse): Array<TrackOriginDictionary> {
    return response.trackOrigins?.map {
      TrackOriginDictionary(it.name, it.code, it.canBeSelected)
    }?.toTypedArray() ?: arrayOf()
  }

  /**
   * Scalars are copied by position, so their order must follow the constructor of DashboardInfo.
   */
  fun toDashboardInfo(response: DashboardInfoResponse): DashboardInfo {
    return DashboardInfo(response.rating, response.discount, response.drivingLevel, response.speedLevel,
      response.mileageLevel, response.phoneLevel, response.timeOfDayScore)
  }

  /**
   * The two diagrams follow the scalars in the same order, heavy braking before active
   * acceleration.
   */
  fun toDrivingDetails(response: DrivingDetailsResponse): DrivingDetails {
    return DrivingDetails(response.drivingRating, response.heavyBrakingFrequencyFor100Km,
      response.activeAccelerationFrequencyFor100Km, response.heavyBrakingCountForPeriod,
      response.activeAccelerationCountForPeriod,
      DiagramEntryAdapter.toDiagramEntries(response.heavyBrakingDiagram),
      DiagramEntryAdapter.toDiagramEntries(response.activeAccelerationDiagram))
  }

  /**
   * Diagram arguments go night, rush, then day hours, each through DiagramEntryAdapter.
   */
  fun toDrivingTimeDetails(response: DrivingTimeDetailsResponse): DrivingTimeDetails {
    return DrivingTimeDetails(response.dailyAverageDrivingTimeMin, response.nightHours, response.rushHours,
      response.totalDriveTimeHours, response.ratingTimeOfDay,
      DiagramEntryAdapter.toDiagramEntries(response.nightHoursDiagram),
      DiagramEntryAdapter.toDiagramEntries(response.rushHoursDiagram),
      DiagramEntryAdapter.toDiagramEntries(response.dayHoursDiagram))
  }

  /**
   * Both over-speed diagrams go through DiagramEntryAdapter, the plain one before the more-than-20
   * km/h one, matching the scalar order.
   */
  fun toSpeedDetails(response: SpeedDetailsResponse): SpeedDetails {
    return SpeedDetails(response.speedRating, response.drivingOverSpeedLimitFor100Km,
      response.drivingOverSpeedLimitMore20KmFor100Km, response.maximumSpeed, response.averageSpeed,
      DiagramEntryAdapter.toDiagramEntries(response.drivingOverSpeedLimitDiagram),
      DiagramEntryAdapter.toDiagramEntries(response.drivingOverSpeedLimitMore20KmDiagram))
  }

  fun toMileageDetails(response: MileageDetailResponse): MileageDetails {
    return MileageDetails(response.totalMileageKm, response.tripsCount, response.averageTripMileageKm,
      DiagramEntryAdapter.toDiagramEntries(response.mileageDiagram))
  }

  fun toPhoneDetails(response: PhoneUsageDetailResponse): PhoneDetails {
    return PhoneDetails(response.phoneUsageCount, response.phoneUsageFor100Km,
      DiagramEntryAdapter.toDiagramEntries(response.phoneUsageDiagram))
  }

  /**
   * A null parts object gives null, not an empty AddressParts, so a missing start or finish
   * address stays null in TrackDetails.
   */
  private fun toAddressParts(parts: AddressPartsServerModel?): AddressParts? {
    return parts?.let {
      AddressParts(it.countryCode, it.country, it.county, it.postalCode, it.state, it.city,
        it.district, it.street, it.house)
    }
  }
}
