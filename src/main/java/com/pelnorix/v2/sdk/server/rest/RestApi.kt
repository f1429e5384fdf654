/*
 * Wraps the Retrofit calls supplied by ApiProvider into Kotlin methods that the SDK calls with a
 * device or vehicle token. Each public method logs the call through LoggingUtils, builds a call
 * from one API group on ApiProvider, and then either enqueues it with EnqueueCallback or runs it
 * synchronously on the calling thread. The synchronous paths use one of four private unwrappers,
 * chosen by the shape of the reply. Some unwrappers check only the HTTP status, while others also
 * check a status, error or result code inside the body. The track-list and trip-origin methods
 * skip these unwrappers: they log under "CACHE" and return null or false instead of throwing. The
 * companion tag is shared by the class and its nested callback.
 */
package com.pelnorix.v2.sdk.server.rest

import android.content.Context
import android.util.Log
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel
import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.server.model.request.LinkElmDeviceRequest
import com.pelnorix.v2.sdk.server.model.request.RealTimeLocationRequest
import com.pelnorix.v2.sdk.server.model.request.RegisterElmDeviceRequest
import com.pelnorix.v2.sdk.server.model.request.TrackTokensRequest
import com.pelnorix.v2.sdk.server.model.request.TracksTagsRequest
import com.pelnorix.v2.sdk.server.model.request.UpdateTrackOriginRequest
import com.pelnorix.v2.sdk.server.model.response.AddTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.ApiResponse
import com.pelnorix.v2.sdk.server.model.response.BaseResult
import com.pelnorix.v2.sdk.server.model.response.CommonApiResponse
import com.pelnorix.v2.sdk.server.model.response.CommonResponse
import com.pelnorix.v2.sdk.server.model.response.DashboardInfoResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingTimeDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackOriginDictionaryResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataOffsetResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.HeartbeatResponse
import com.pelnorix.v2.sdk.server.model.response.MileageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.PhoneUsageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.RemoveTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.SpeedDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.elm.ElmMasksResponse
import com.pelnorix.v2.sdk.server.model.response.elm.FreqSettingsResponse
import com.pelnorix.v2.sdk.server.model.response.elm.VehicleDevicesResponse
import com.pelnorix.v2.sdk.server.model.response.elm.VehicleResponse
import com.pelnorix.v2.sdk.server.rest.api.ApiProvider
import com.pelnorix.v2.sdk.utils.LoggingUtils
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * One instance owns one ApiProvider. The blocking methods call Call.execute(), so they must not
 * run on the main thread.
 */
internal class RestApi(val context: Context) {

    /**
     * Built once from the same context, so every method in this instance shares the same provider.
     */
    private val apiProvider: ApiProvider = ApiProvider(context)

    /**
     * Returns at once. resultBlock runs later, and only when the HTTP status is 2xx and the body
     * is non-null. Transport failures are only logged by EnqueueCallback. Exceptions thrown while
     * building or enqueueing the call are caught and printed, so the caller gets no result and no
     * exception in those cases.
     */
    fun sendHeartbeatsAsync(token: String,
                            heartbeat: HeartbeatRequest,
                            resultBlock: (response: HeartbeatResponse) -> Unit) {
        try {
            LoggingUtils.write(context, tag, "Called sendHeartbeatsAsync($token)")
            val callHeartbeat = apiProvider.getHeartbeatsApi().callHeartbeat(token, heartbeat)
            // The lambda logs the parsed HeartbeatResponse and then passes it to resultBlock
            // unchanged.
            callHeartbeat.enqueue(EnqueueCallback(context) { result ->
                    LoggingUtils.write(context, tag,
                    "sendHeartbeatsAsync sent successfully, $result")
                    resultBlock(result) }
            )
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * Blocking version of sendHeartbeatsAsync. The reply body is itself the BaseResult, with no
     * envelope, so executeApiV2 returns it after the HTTP check. Its code field is not checked.
     */
    fun sendHeartbeats(token: String, heartbeat: HeartbeatRequest): HeartbeatResponse {
        LoggingUtils.write(context, tag, "apiProvider.incomingApi sendHeartbeats($token)")
        return executeApiV2(apiProvider.getHeartbeatsApi().callHeartbeat(token, heartbeat))
    }

    /**
     * Fire-and-forget call with no result returned to the caller. Failures to build or enqueue the
     * call are caught and printed.
     */
    fun sendRealTimeLocation(token: String, location: RealTimeLocationRequest) {
        try {
            LoggingUtils.write(context, tag, "Called sendRealTimeLocation($token, $location)")
            val sendLocation = apiProvider.getRealTimeApi().sendLocation(token, location)
            // result.string() reads the whole ResponseBody into a String for the log, which
            // consumes the body.
            sendLocation.enqueue(EnqueueCallback(context) { result ->
                LoggingUtils.write(context, tag, "sendRealTimeLocation sent successfully, ${result.string()}")
            })
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * The return type is nullable, but executeResult either returns a non-null result or throws.
     */
    fun sendTrack(token: String, body: RequestBody): BaseResult? {
        LoggingUtils.write(context, tag, "Called sendTrack($token)")
        return executeResult(apiProvider.getIncomingApi().uploadCompressedTrack(token, body))
    }

    /**
     * Unlike executeResult, this returns null instead of throwing on a non-2xx status or a missing
     * body. The `return null` inside let exits the whole function. The envelope's error field and
     * result code are not checked, and body.result is returned as is, which may itself be null.
     */
    fun getTracksByIds(token: String, localeName: String, trackTokens: List<String>): GetTracksResponse? {
        LoggingUtils.write(context, tag, "Called getTracksByIds($token, $localeName, " +
                "$trackTokens})")
        return apiProvider.getStageApi().getTracksByIds(
                token, localeName, TrackTokensRequest(trackTokens)).execute().let {
                if (it.isSuccessful) {
                    val body = it.body()
                    if (body == null) {
                        Log.d("CACHE", "getTracksByIds response == null")
                        return null
                    }
                    body.result
                } else {
                    Log.e("CACHE", "getTracksByIds IOException http code==" + it.code())
                    return null
                }
        }
    }

    /**
     * Same null-returning pattern as getTracksByIds, for the short track list of one locale.
     */
    fun getTracksShortData(token: String, localeName: String): GetTracksShortDataResponse? {
        LoggingUtils.write(context, tag, "Called getTracksShortData($token, $localeName)")
        return apiProvider.getStageApi().getTracksShortData(token, localeName).execute().let {
            if (it.isSuccessful) {
                val body = it.body()
                if (body == null) {
                    Log.d("CACHE", "getTracksShortData response == null")
                    return null
                }
                body.result
            } else {
                Log.e("CACHE", "getTracksShortData IOException http code==" + it.code())
                return null
            }
        }
    }

    /**
     * Paged form of getTracksShortData. startDate and endDate default to null, and they are passed
     * to the API together with page and count without any checks. Failures return null, as in
     * getTracksByIds.
     */
    fun getTracksShortDataOffset(token: String, localeName: String, startDate: String? = null, endDate: String? = null, page: Int, count: Int):
            GetTracksShortDataOffsetResponse? {
        LoggingUtils.write(context, tag, "Called getTracksShortDataOffset($token, $localeName" +
                ", $startDate, $endDate, $page, $count)")
        return apiProvider.getStageApi().getTracksShortDataOffset(
                token, localeName, startDate, endDate, page, count).execute().let {
            if (it.isSuccessful) {
                val body = it.body()
                if (body == null) {
                    Log.d("CACHE", "getTracksShortDataOffset response == null")
                    return null
                }
                body.result
            } else {
                Log.e("CACHE", "getTracksShortDataOffset IOException http code==" + it.code())
                return null
            }
        }
    }

    /**
     * Returns the raw ResponseBody from the text API without parsing it. The caller owns the body
     * and has to close it. A non-2xx status throws IOException instead of returning null.
     */
    fun getTracksOffsetText(token: String, localeName: String, startDate: String? = null, endDate: String? = null,
                            offset: Int, count: Int): ResponseBody? {
        LoggingUtils.write(context, tag, "Called getTracksOffset($token, $localeName" +
                ", $startDate, $endDate, $offset, $count})")
        return apiProvider.getStageTextApi().getTracksOffset(token, localeName, startDate, endDate, offset, count).execute().let {
            if (it.isSuccessful) { it.body().ifNull("response is empty") } else { throw IOException("http code==" + it.code()) }
        }
    }

    /**
     * Goes through executeResult, then also requires a track. A reply that passes every envelope
     * check but has no track is reported as TrackingApiException with code 500, whatever HTTP code
     * the server sent. Note that the API call takes localeName before trackId.
     */
    fun getTrackDetails(token: String, trackId: String, localeName: String): GetTrackDetailsResponse {
        LoggingUtils.write(context, tag, "Called getTrackDetails($token, $localeName})")
        val res = executeResult(apiProvider.getStageApi().getTrackById(token, localeName, trackId))
        if (res.track == null) {
            throw TrackingApiException(500, "\"Track\" object is empty")
        } else {
            return res
        }
    }

    /**
     * Raw-text form of getTrackDetails. It does not check for a track, because the body is not
     * parsed.
     */
    fun getTrackDetailsText(token: String, trackId: String, localeName: String): ResponseBody {
        LoggingUtils.write(context, tag, "Called getTrackDetails($token, $localeName})")
        return apiProvider.getStageTextApi().getTrackById(token, localeName, trackId).execute().let {
            if (it.isSuccessful) { it.body().ifNull("response is empty") } else { throw IOException("http code==" + it.code()) }
        }
    }

    /**
     * Uses the standard ApiResponse envelope, so HTTP, error and result-code failures all throw.
     */
    fun getTrackOriginDictionary(token: String, locale: String): GetTrackOriginDictionaryResponse {
        LoggingUtils.write(context, tag, "Called getTrackOriginDictionary($token, $locale})")
        return executeResult(apiProvider.getStageApi().getTrackOriginDict(token, locale))
    }

    /**
     * Returns true whenever the HTTP status is 2xx and a body is present. The body's contents are
     * never inspected, so an error reported inside a 2xx body still gives true. Failures give
     * false and are logged under "CACHE".
     */
    fun setTripOrigin(token: String, request: UpdateTrackOriginRequest): Boolean {
        LoggingUtils.write(context, tag, "Called setTripOrigin($token, ${request.trackToken}, " +
                "${request.trackOriginCode})")
        return apiProvider.getStageApi().changeTrackOrigin(token, request).execute().let {
            if (it.isSuccessful) {
                val body = it.body()
                if (body == null) {
                    Log.d("CACHE", "setTripOrigin response == null")
                    return false
                }
                true
            } else {
                Log.e("CACHE", "setTripOrigin IOException http code==" + it.code())
                return false
            }
        }
    }

    /**
     * Reads the tags of one track through the ApiResponse envelope.
     */
    fun getTrackTags(token: String, trackId: String): GetTracksTagsResponse {
        LoggingUtils.write(context, tag, "Called getTrackTags($token)")
        return executeResult(apiProvider.getStageApi().getTrackTags(token, trackId))
    }

    /**
     * The tags array is wrapped in TracksTagsRequest. The call goes through executeResult, so a
     * non-2xx result code throws.
     */
    fun addTrackTags(token: String, trackId: String, tags: Array<TrackTagServerModel>): AddTracksTagsResponse {
        LoggingUtils.write(context, tag, "Called addTrackTags($token)")
        return executeResult(apiProvider.getStageApi().addTrackTags(token, trackId, TracksTagsRequest(tags)))

    }

    /**
     * Same request wrapper as addTrackTags, sent to the remove endpoint.
     */
    fun removeTrackTags(token: String, trackId: String, tags: Array<TrackTagServerModel>): RemoveTracksTagsResponse {
        LoggingUtils.write(context, tag, "Called removeTrackTags($token)")
        return executeResult(apiProvider.getStageApi().removeTrackTags(token, trackId, TracksTagsRequest(tags)))
    }

    /**
     * trackTag defaults to null and is passed straight to the statistic API.
     */
    fun getDashboardInfo(token: String, trackTag: String? = null): DashboardInfoResponse {
        LoggingUtils.write(context, tag, "Called getDashboardInfo($token)")
        return executeResult(apiProvider.getStatisticApi().getDashboardInfoDetails(token, trackTag))
    }

    /**
     * The four statistic methods below share this form. period and the optional trackTag are
     * forwarded unchanged, and the ApiResponse envelope is unwrapped by executeResult.
     */
    fun getDrivingDetails(token: String, period: String, trackTag: String? = null): DrivingDetailsResponse {
        LoggingUtils.write(context, tag, "Called getDrivingDetails($token, $period)")
        return executeResult(apiProvider.getStatisticApi().getDrivingDetails(
                token, period, trackTag))
    }

    fun getDrivingTimeDetails(token: String, period: String, trackTag: String? = null): DrivingTimeDetailsResponse {
        LoggingUtils.write(context, tag, "Called getDrivingTimeDetails($token, $period)")
        return executeResult(apiProvider.getStatisticApi().getDrivingTimeDetails(
                token, period, trackTag))
    }

    fun getSpeedDetails(token: String, period: String, trackTag: String? = null): SpeedDetailsResponse {
        LoggingUtils.write(context, tag, "Called getSpeedDetails($token, $period)")
        return executeResult(apiProvider.getStatisticApi().getSpeedDetails(
                token, period, trackTag))
    }

    fun getMileageDetails(token: String, period: String, trackTag: String? = null): MileageDetailResponse {
        LoggingUtils.write(context, tag, "Called getMileageDetails($token, $period)")
        return executeResult(apiProvider.getStatisticApi().getMileageDetails(
                token, period, trackTag))
    }

    fun getPhoneUsageDetails(token: String, period: String, trackTag: String? = null): PhoneUsageDetailResponse {
        LoggingUtils.write(context, tag, "Called getPhoneUsageDetails($token, $period)")
        return executeResult(apiProvider.getStatisticApi().getPhoneUsageDetails(
                token, period, trackTag))
    }

    /**
     * The car-service endpoints use the CommonApiResponse envelope, so execute checks its status
     * field rather than a result code.
     */
    fun getElmRequestsFrequencySettings(token: String): FreqSettingsResponse {
        LoggingUtils.write(context, tag, "Called getElmRequestsFrequencySettings($token)")
        return execute(apiProvider.getCarServiceApi().getElmRequestsFrequencySettings(token))
    }

    fun requestElmMasks(token: String): ElmMasksResponse {
        LoggingUtils.write(context, tag, "Called requestElmMasks($token)")
        return execute(apiProvider.getCarServiceApi().requestElmMasks(token))
    }

    fun getVehicles(token: String): VehicleResponse {
        LoggingUtils.write(context, tag, "Called getVehicles($token)")
        return execute(apiProvider.getCarServiceApi().getVehicles(token))
    }

    fun getVehicleDevices(deviceToken: String, vehicleToken: String): VehicleDevicesResponse {
        LoggingUtils.write(context, tag, "Called getVehicleDevices($deviceToken)")
        return execute(apiProvider.getCarServiceApi().getVehicleDevices(deviceToken, vehicleToken))
    }

    /**
     * Every descriptive field is optional and defaults to null. The unwrapped result is cast to
     * Number before toInt(), so a result of 42.0 becomes 42. A result that is not a Number throws
     * ClassCastException.
     */
    fun registerElmDevice(token: String, serialNumber: String? = null, mac: String? = null,
                          name: String? = null, manufacturer: String? = null, model: String? = null,
                          softwareVersion: String? = null): Int {
        LoggingUtils.write(context, tag, "Called registerElmDevice($token)")
        return (execute(apiProvider.getCarServiceApi().registerElmDevice(token, RegisterElmDeviceRequest(
                serialNumber, mac, name, manufacturer, model, softwareVersion))) as Number).toInt()
    }

    /**
     * Returns the whole CommonResponse body. Only the HTTP status is checked, so the caller must
     * inspect any status the body carries.
     */
    fun linkElmDevice(deviceToken: String, elmId: Int, vehicleToken: String):
            CommonResponse {
        LoggingUtils.write(context, tag, "Called linkElmDevice($deviceToken)")
        return executeForCommonResp(apiProvider.getCarServiceApi().linkElmDevice(deviceToken, LinkElmDeviceRequest(elmId, vehicleToken)))
    }

    /**
     * Checks are made in this order: HTTP status (IOException), missing result
     * (IllegalStateException), then body status outside [200, 300) (TrackingApiException). Because
     * result is checked first, an error reply with no result surfaces as IllegalStateException.
     * Example: status 404 with title "Not found" and a result present throws
     * TrackingApiException(404, "Not found").
     */
    private fun <R, T : CommonApiResponse<out R>> execute(call: Call<T>): R = with(call.execute()) {
        if (this.isSuccessful) {
            val response: CommonApiResponse<out R> = this.body().ifNull("response is empty")
            if (response.result == null) {
                throw IllegalStateException("Bad response, result is empty")
            }
            if (response.status < 200 || response.status >= 300) {
                // A null title becomes an empty message.
                throw TrackingApiException(response.status, response.title ?: "")
            }
            // The `!!` cannot fail here, because a null result has already thrown above.
            response.result!!
        } else {
            throw IOException("http code==" + this.code())
        }
    }

    /**
     * Only the HTTP status is checked, and the parsed body is returned whole. The body type has no
     * bound, unlike the other unwrappers.
     */
    private fun <R> executeForCommonResp(call: Call<R>): R = with(call.execute()) {
        if (this.isSuccessful) {
            this.body().ifNull("response is empty")
        } else {
            throw IOException("http code==" + this.code())
        }
    }

    /**
     * Unwraps ApiResponse in three layers: HTTP status, then the error object, then result.code.
     * Example: HTTP 200, error null, result.code 403 and message null throws
     * TrackingApiException(403, ""). HTTP 200 with code 200 returns the result.
     */
    private fun <R : BaseResult, T : ApiResponse<R>> executeResult(call: Call<T>): R =
            with(call.execute()) {
        if (this.isSuccessful) {
            val response: ApiResponse<R> = this.body().ifNull("response is empty")
            // The error object is checked before result. If an error is present, it wins even when
            // a result was also sent, and its code and message become the exception.
            response.error?.let { error ->
                LoggingUtils.write(context, tag, "error: " + error)
                throw TrackingApiException(error.code, "message: " + error.message) }
            if (response.result == null) {
                throw IllegalStateException("Bad response, result is empty")
            }
            // The range 200..299 is the same range as execute's check of status >= 200 and < 300.
            if (response.result!!.code in 200..299) {
                response.result!!
            } else {
                throw TrackingApiException(response.result!!.code, response.result!!.message ?: "")
            }
        } else {
            throw IOException("http code==" + this.code())
        }
    }

    /**
     * For endpoints whose body is itself the BaseResult. Only the HTTP status is checked, and the
     * result's code is not examined.
     */
    private fun <R : BaseResult> executeApiV2(call: Call<R>): R = with(call.execute()) {
        if (this.isSuccessful) {
            this.body().ifNull("response is empty")
        } else {
            throw IOException("http code==" + this.code())
        }
    }

    /**
     * Declared open so it can be subclassed. block receives the parsed body only for a 2xx status
     * with a non-null body. Non-2xx responses and null bodies call neither block nor the logger.
     */
    open class EnqueueCallback<T>(val context: Context, val block: (T) -> Unit) : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            // Logs only the HTTP method of the request, such as POST, together with the
            // throwable's message and cause.
            LoggingUtils.write(context, tag, "Failed to send: ${call.request().method()}, message:" +
                    "${t.message}, cause: ${t.cause}")
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                response.body()?.let { block(it) }
            }
        }

    }

    companion object {
        /**
         * Evaluates to "RestApi". EnqueueCallback also reaches it through the companion, so both
         * log under the same tag.
         */
        val tag: String = RestApi::class.java.simpleName
    }
}
