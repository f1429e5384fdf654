/*
 * Public entry point of a tracking SDK, kept as a lazily created singleton. After getInstance,
 * initialize must run first: it stores the application context and builds a TrackingDelegate, and
 * most other methods call checkInitialized and then forward to that delegate, logging through
 * LoggingUtils. Calls must follow an order: initialize, then setEnableSdk (which checks runtime
 * permissions), then the feature switches and startTracking or stopTracking. Shared state is the
 * isInitialized flag, the context and the delegate, and many methods are @Synchronized on the
 * instance so their checks and their actions do not interleave.
 */
package com.pelnorix.v2.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresPermission

import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.Locale
import com.pelnorix.v2.sdk.server.model.StatisticPeriod
import com.pelnorix.v2.sdk.server.model.sdk.DashboardInfo
import com.pelnorix.v2.sdk.server.model.sdk.DrivingDetails
import com.pelnorix.v2.sdk.server.model.sdk.DrivingTimeDetails
import com.pelnorix.v2.sdk.server.model.sdk.MileageDetails
import com.pelnorix.v2.sdk.server.model.sdk.PhoneDetails
import com.pelnorix.v2.sdk.server.model.sdk.SpeedDetails
import com.pelnorix.v2.sdk.server.model.sdk.Track
import com.pelnorix.v2.sdk.server.model.sdk.TrackDetails
import com.pelnorix.v2.sdk.server.model.sdk.TrackOriginDictionary
import com.pelnorix.v2.sdk.server.model.sdk.TrackTag
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.services.main.elm.managers.VehicleElmManager
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils

/**
 * The private constructor routes all access through getInstance, so the companion holds at most
 * one instance until resetInitialization clears it.
 */
class TrackingApi private constructor() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: TrackingApi? = null
        @JvmStatic
        fun getInstance(): TrackingApi {
            // The first null check takes no lock. The second check, inside the lock, stops two
            // threads that both saw null from each building an instance.
            return instance ?: synchronized(TrackingApi::class.java) {
                instance ?: TrackingApi().also { instance = it }
            }
        }
        private val tag = TrackingApi::class.java.simpleName
    }

    /**
     * Both lateinit fields are assigned only in initialize, and reading them earlier throws
     * UninitializedPropertyAccessException. The checkInitialized guard in most methods turns that
     * into a clearer IllegalStateException.
     */
    private lateinit var context: Context
    private lateinit var delegate: TrackingDelegate
    private var isInitialized = false

    /**
     * A repeated call only logs and returns, so settings passed to a second call are ignored.
     * Settings are validated before any field is assigned, so invalid settings leave the instance
     * uninitialized.
     */
    @Synchronized
    fun initialize(context: Context, settings: Settings?) {
        checkNotNullContext(context)
        // Only the application context is kept, so the singleton never holds an Activity.
        val appContext = context.applicationContext

        if (isInitialized) {
            LoggingUtils.write(appContext, tag, "call initialize(), already initialized")
            return
        }

        // A null settings object skips validation and is handed to the delegate as null.
        settings?.run { checkSettings(this) }

        LoggingUtils.write(appContext, tag, "call initialize(), $settings")
        this.context = appContext

        delegate = TrackingDelegate()
        delegate.initialize(appContext, settings)
        // The flag is set last, so if delegate.initialize throws, the instance stays uninitialized
        // and the call can be retried.
        isInitialized = true
    }

    @Synchronized
    fun initialize(context: Context) =
        initialize(context, null)

    @Synchronized
    fun isInitialized(): Boolean =
        isInitialized

    /** if deviceId is not valid - IllegalArgumentException thrown */
    @Synchronized
    fun setDeviceID(deviceId: String) {
        checkInitialized()
        LoggingUtils.write(context, tag, "call setDeviceID($deviceId)")

        if (deviceId.isBlank()) {
            throw IllegalArgumentException("deviceId must not be null or empty")
        }

        if (deviceId.length > 60) {
            throw IllegalArgumentException("deviceId is too long")
        }

        delegate.setDeviceID(deviceId)
    }

    @Synchronized
    fun isDeviceIdEmpty(): Boolean {
        checkInitialized()
        LoggingUtils.write(context, tag, "isDeviceIdEmpty")

        return delegate.isDeviceIdEmpty()
    }

    /**
     * Each call builds a new SdkSettings over the stored context and reads the persisted value
     * directly, without going through the delegate.
     */
    fun getDeviceId(): String? =
        SdkSettings(context).deviceId


    @Synchronized
    fun clearDeviceID() {
        checkInitialized()
        LoggingUtils.write(context, tag, "called clearDeviceID()")
        delegate.clearDeviceID()
    }

    fun setAdvertisingId(advertisingId: String) {
        checkInitialized()
        LoggingUtils.write(context, tag, "called setAdvertisingId($advertisingId)")

        if (advertisingId.isBlank()) {
            throw IllegalArgumentException("deviceId must must not be null or empty")
        }

        if (advertisingId.length > 60) {
            throw IllegalArgumentException("deviceId is too long")
        }

        delegate.setAdvertisingId(advertisingId)
    }

    fun clearAdvertisingId() {
        checkInitialized()
        LoggingUtils.write(context, tag, "called clearAdvertisingId()")
        delegate.clearAdvertisingId()
    }

    /**
     * Requires both initialize and setEnableSdk(true) first, otherwise it throws
     * IllegalStateException before anything is logged.
     */
    fun setHfRecordingEnabled(enabled: Boolean) {
        checkInitialized()
        if (!isSdkEnabled()) {
            throw IllegalStateException("SDK is not enabled. You need to call setEnableSdk(enable: Boolean) method before")
        }

        LoggingUtils.write(context, tag, "called setHfRecordingEnabled($enabled)")
        delegate.setHfEnabled(enabled)
    }

    fun setElmDevicesEnabled(enabled: Boolean) {
        checkInitialized()
        if (!isSdkEnabled()) {
            throw IllegalStateException("SDK is not enabled. You need to call setEnableSdk(enable: Boolean) method before")
        }

        LoggingUtils.write(context, tag, "called setElmDevicesEnabled($enabled)")
        delegate.setElmEnabled(enabled)
    }

    /**
     * Reads the persisted flag from a fresh SdkSettings rather than asking the delegate.
     */
    fun isHfRecordingOn(): Boolean {
        return SdkSettings(context).isHfFeatureEnabled()
    }

    @Synchronized
    @RequiresPermission(
        anyOf = [
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE])
    /**
     * The permission check runs for both values of enable, so even disabling throws when a
     * required permission is missing.
     */
    fun setEnableSdk(enable: Boolean) {
        checkInitialized()
        LoggingUtils.write(context, tag, "called setEnableSdk($enable)")


        checkGrantedPermissions()

        // The delegate is only called on a real state change, so repeating the current value just
        // logs.
        if (isSdkEnabled() != enable)
            delegate.setEnableSdk(enable)

        // Logs the state read back from the delegate after the call, not the requested value.
        LoggingUtils.write(context, tag, "called isSdkEnabled() return ${isSdkEnabled()}")
    }

    fun isSdkEnabled() =
        delegate.isSdkEnable


    /**
     * Throws IllegalStateException that names every permission not granted, and returns normally
     * when all are granted.
     */
    private fun checkGrantedPermissions() {
        val permissions = arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // On API levels above P (29 and up), background location and activity recognition are also
        // required.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            permissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }

        // checkPermissions returns pairs, used here as permission name in first and granted flag
        // in second, and only the not-granted pairs are kept.
        val notGrantedPermissions = ContextUtils
            .checkPermissions(context, *permissions.toTypedArray())
            .filter { !it.second }
        if (notGrantedPermissions.isNotEmpty()) {
            with(StringBuilder()) {
                append("Runtime permissions must be granted: ")
                // Entries are joined with ", " and the last one gets ".". For example, two missing
                // permissions A and B give "Runtime permissions must be granted: A, B."
                for (leftNotGrantedPermission in notGrantedPermissions) {
                    append(leftNotGrantedPermission.first)
                    if (notGrantedPermissions.lastIndexOf(leftNotGrantedPermission) < notGrantedPermissions.size - 1)
                        append(", ")
                    else
                        append(".")
                }
                throw IllegalStateException(this.toString())
            }
        }
    }

    fun isManufactureSettingsNeedToBeShown(): Boolean {
        checkInitialized()
        return delegate.isManufactureSettingsNeedToBeShown
    }

    fun isAllRequiredPermissionsAndSensorsGranted(): Boolean {
        checkInitialized()
        return delegate.isAllRequiredPermissionsAndSensorsGranted()
    }

    fun isAllRequiredPermissionsGranted(): Boolean {
        checkInitialized()
        return delegate.isAllRequiredPermissionsGranted()
    }

    @Synchronized
    fun isTracking(): Boolean {
        return delegate.isTracking
    }

    @Synchronized
    fun startTracking(): Boolean {
        checkInitialized()
        LoggingUtils.write(context, tag, "called startTracking()")

        val isSdkEnable = isSdkEnabled()
        val isCurrentlyTracking = isTracking()

        if (isSdkEnable && !isCurrentlyTracking) {
            delegate.startTracking()
            return true
        }

        LoggingUtils.write(context, tag, "called startTracking() " +
                "ignored (isSdkEnabled=$isSdkEnable, isCurrentlyTracking=$isCurrentlyTracking)")
        return false
    }


    /**
     * The reverse of startTracking: it stops only when enabled and currently tracking, and returns
     * true just in that case.
     */
    @Synchronized
    fun stopTracking(): Boolean {
        checkInitialized()
        LoggingUtils.write(context, tag, "called stopTracking()")

        val isSdkEnable = isSdkEnabled()
        val isCurrentlyTracking = isTracking()
        if (isSdkEnable && isCurrentlyTracking) {
            delegate.stopTracking()
            return true
        }

        LoggingUtils.write(context, tag, "called stopTracking() " +
                "ignored (isSdkEnabled=$isSdkEnable, isCurrentlyTracking=$isCurrentlyTracking)")
        return false
    }

    /**
     * Returns null whenever tracking is off, whatever start date the delegate still holds.
     */
    @Synchronized
    fun getTrackStartDate(): Long? =
        if (!isTracking()) null
        else delegate.trackStartDate


    /**
     * startDate and endDate default to null, and offset and count are passed unchanged to the
     * delegate's cached track query.
     */
    fun getTracks(
        locale: Locale,
        startDate: String? = null,
        endDate: String? = null,
        offset: Int,
        count: Int
    ): Array<Track> {
        checkInitialized()

        return delegate.getTracksCached(locale, startDate, endDate, offset, count)
    }

    fun getTrackDetails(trackId: String, locale: Locale): TrackDetails {
        checkInitialized()
        return delegate.getTrackDetails(trackId, locale)
    }

    fun getTrackTags(trackId: String): Array<TrackTag> {
        checkInitialized()
        return delegate.getTrackTags(trackId)
    }

    fun addTrackTags(trackId: String, tags: Array<TrackTag>): Array<TrackTag> {
        checkInitialized()
        return delegate.addTrackTags(trackId, tags)
    }

    fun removeTrackTags(trackId: String, tags: Array<TrackTag>): Array<TrackTag> {
        checkInitialized()
        return delegate.removeTrackTags(trackId, tags)
    }

    /**
     * Returns the server-side Track model, which the fully qualified name separates from the sdk
     * Track returned by getTracks.
     */
    fun getUnsentTracks(): Array<com.pelnorix.v2.sdk.server.model.Track> {
        checkInitialized()

        return delegate.getUnsentTracks()
    }

    fun getTrackOriginDict(dictionaryLocale: Locale): Array<TrackOriginDictionary> {
        checkInitialized()
        return delegate.getTrackOriginDict(dictionaryLocale)
    }

    fun changeTrackOrigin(trackToken: String, newCode: String) {
        checkInitialized()
        delegate.changeTrackOrigin(trackToken, newCode)
    }

    /**
     * A null trackTag, the default here and in the statistics methods below, is forwarded
     * unchanged to the delegate.
     */
    fun getDashboardInfo(trackTag: String? = null): DashboardInfo {
        checkInitialized()
        return delegate.getDashboardInfo(trackTag)
    }

    fun getDrivingDetailsStatistics(
        period: StatisticPeriod,
        trackTag: String? = null
    ): DrivingDetails {
        checkInitialized()
        return delegate.getDrivingDetailsStatistics(period, trackTag)
    }

    fun getDrivingTimeDetailsStatistics(
        period: StatisticPeriod,
        trackTag: String? = null
    ): DrivingTimeDetails {
        checkInitialized()
        return delegate.getDrivingTimeDetailsStatistics(period, trackTag)
    }

    fun getSpeedDetailStatistics(
        period: StatisticPeriod,
        trackTag: String? = null
    ): SpeedDetails {
        checkInitialized()
        return delegate.getSpeedDetailsStatistics(period, trackTag)
    }

    fun getMileageDetailsStatistics(period: StatisticPeriod, trackTag: String? = null): MileageDetails {
        checkInitialized()
        return delegate.getMileageDetailsStatistics(period, trackTag)
    }

    fun getPhoneDetailStatistics(
        period: StatisticPeriod,
        trackTag: String? = null
    ): PhoneDetails {
        checkInitialized()
        return delegate.getPhoneUsageDetailsStatistics(period, trackTag)
    }

    /**
     * No initialization check here, so the delegate must already exist.
     */
    @Synchronized
    fun registerCallback(listener: TrackingStateListener): Boolean {
        return delegate.registerCallback(listener)
    }

    @Synchronized
    fun unregisterCallback(listener: TrackingStateListener): Boolean {
        return delegate.unregisterCallback(listener)
    }

    @Synchronized
    fun registerSpeedViolations(
        speedLimitKmH: Float,
        speedLimitTimeoutMs: Long,
        listener: SpeedViolationsListener
    ): Boolean {
        // Limits below 1 km/h, such as 0.5, are rejected. The timeout must be at least 1000 ms, so
        // 999 throws and 1000 passes.
        if (speedLimitKmH < 1) throw IllegalArgumentException("speedLimitKmH($speedLimitKmH) must be > 0")
        if (speedLimitTimeoutMs < 1000) throw IllegalArgumentException("speedLimitTimeoutMs($speedLimitTimeoutMs) must be >= 1000")
        return delegate.registerSpeedViolationsCallback(listener, speedLimitKmH, speedLimitTimeoutMs)
    }

    @Synchronized
    fun unregisterSpeedViolations(): Boolean {
        return delegate.unregisterSpeedViolationCallback()
    }

    @Synchronized
    fun isSpeedViolationsRegistered(): Boolean {
        return delegate.isSpeedViolationsRegistered
    }

    /**
     * These two getters are neither synchronized nor guarded by checkInitialized.
     */
    fun getSpeedLimit(): Float = delegate.getSpeedLimit()

    fun getTimeouts(): Long = delegate.getTimeout()


    /** Assigns device GPS and sensor update frequencies
     * @param gpsIntervalInHz is GPS update interval frequency
     * @param gpsFastestIntervalInHz is GPS update max possible interval frequency
     * @param gyroRateInHz is gyroscope update frequency
     * @param accelerometerRateInHz is accelerometer update frequency
     * */
    internal fun setFrequencySettingsForSensors(
        gpsIntervalInHz: Float,
        gpsFastestIntervalInHz: Float,
        gyroRateInHz: Int,
        accelerometerRateInHz: Int
    ) {
        // The four rates are forwarded as given, without range checks at this level.
        checkInitialized()
        LoggingUtils.write(context, tag, "called setFrequencySettingsForSensors()")

        return delegate.setFrequencySettingsForSensors(
            gpsIntervalInHz,
            gpsFastestIntervalInHz,
            gyroRateInHz,
            accelerometerRateInHz
        )
    }

    internal fun getFrequencySettingsForSensors(): Triple<Float, Int, Int> {
        return delegate.getFrequencySettingsForSensors()
    }

    /**
     * Every guarded public method depends on this to fail fast before touching the lateinit
     * fields.
     */
    private fun checkInitialized() {
        if (!isInitialized)
            throw IllegalStateException("SDK not initialized. You need to call initialize(Context) method before")
    }

    private fun checkNotNullContext(context: Context?) {
        context?: throw IllegalArgumentException("Context must not be null")
    }

    /**
     * Zero passes and only negative values throw, so an accuracy of -1 is rejected and 0 is
     * accepted.
     */
    private fun checkSettings(settings: Settings) {
        if (settings.getAccuracy() < 0) {
            throw IllegalArgumentException("Settings.accuracy(${settings.getAccuracy()}) must be >= 0")
        }
        if (settings.getStopTrackingTimeout() < 0) {
            throw IllegalArgumentException("Settings.stopTrackingTimeout(${settings.getStopTrackingTimeout()}) must be >= 0")
        }
    }

    /**
     * Callbacks are unregistered only when initialized, because delegate is lateinit and would
     * throw if never assigned. Clearing instance makes the next getInstance build a fresh object.
     */
    internal fun resetInitialization() {
        if (isInitialized) delegate.unregisterCallbacks()
        isInitialized = false
        instance = null
    }

    internal fun getQueue(): SdkHandlerQueue {
        checkInitialized()
        return delegate.queue
    }

    /**
     * The Bluetooth adapter is only checked for presence. Without it the method logs and returns
     * null; otherwise it returns the delegate's manager.
     */
    @Synchronized
    fun getElmManager(): VehicleElmManager? {
        checkInitialized()
        val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context)
        return when (bluetoothAdapter) {
            null -> {
                LoggingUtils.write(context, tag, "Failed to construct a BluetoothAdapter. Returnes null in getElmManager")
                null
            }
            else -> delegate.vehicleElmManager
        }
    }
}
