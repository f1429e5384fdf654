/*
 * Maps each SDK setting to one key in the sdk_settings file and reads or writes it through the
 * typed helpers of BaseSettings. Getters return their stated default only while the key is absent,
 * so a stored value wins even when it equals the default. Each setter commits at once, unless it
 * runs inside executeTransaction, where it joins one editor that is committed at the end. The
 * public key constants let other code, such as a SettingsController, name the same keys to watch
 * for changes.
 */
package com.pelnorix.v2.sdk.model.prefs;

import android.content.Context;

/**
 * The SDK's stored settings. Every instance works on the same preferences file, so a value written
 * through one instance is read by all others. Some values are reached under two names (for example
 * hfFeatureOn and isHfFeatureEnabled); each pair shares one key.
 */
public class SdkSettings extends BaseSettings {

    /**
     * Renaming any of these strings leaves values stored under the old name unread, and the
     * getters fall back to their defaults.
     */
    public static final String KEY_SDK_ENABLED = "sdk_enabled";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_RTT_DISTANCE_METERS = "rtt_distance_meters";
    public static final String KEY_RTT_FREQUENCY_SECONDS = "rtt_frequency_seconds";
    public static final String KEY_RTT_ACCURACY_METERS = "rtt_accuracy_meters";
    public static final String KEY_RTT_ENABLE = "rtt_enable";
    public static final String KEY_TRACKING_ENABLED = "tracking_enabled";
    public static final String KEY_LOGGING_ENABLED = "logging_enabled";
    public static final String KEY_ELM_ENABLED = "elm_enabled";

    /** Period of the keep-alive alarm. */
    public static final long REINIT_SDK_FREQ_IN_MILLIS = 15 * 60 * 1000L;
    /** Fixes less accurate than this are not recorded into a trip. */
    public static final float TRACKING_LOCATION_ACCURACY_METERS = 50f;
    /** Fixes less accurate than this are not sent as real-time locations. */
    public static final float RTT_MIN_ACCURACY_METERS = 50f;

    /**
     * Changing this name opens a new, empty file, so every getter returns its default.
     */
    private static final String PREFERENCES_NAME = "sdk_settings";

    private static final String KEY_ADVERTISING_ID = "advertising_id";
    private static final String KEY_ELM_DEVICE_CONNECTED = "elm_device_connected";
    private static final String KEY_HF_FEATURE_ON = "hf_feature_on";
    private static final String KEY_SENSORS_FULL = "sensors_full";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_STOP_TRACKING_TIMEOUT = "stop_tracking_timeout";
    private static final String KEY_AUTO_START_ON = "auto_start_on";
    private static final String KEY_GPS_INTERVAL_HZ = "gps_interval_hz";
    private static final String KEY_GPS_FASTEST_INTERVAL_HZ = "gps_fastest_interval_hz";
    private static final String KEY_GYRO_RATE_HZ = "gyro_rate_hz";
    private static final String KEY_ACCELEROMETER_RATE_HZ = "accelerometer_rate_hz";
    private static final String KEY_SPEED_LIMIT = "speed_limit";
    private static final String KEY_SPEED_LIMIT_TIMEOUT_MS = "speed_limit_timeout_ms";
    private static final String KEY_POWER_MANAGEMENT_SHOWN = "power_management_settings_shown";
    private static final String KEY_AUTOSTART_SHOWN = "autostart_settings_shown";
    private static final String KEY_NOTIFICATION_SHOWN = "notification_settings_shown";
    private static final String KEY_MOCK_LOCATION = "mock_location";

    /**
     * Context.getSharedPreferences returns one shared object per file name within a process, which
     * is why writes through one instance are seen by all.
     */
    public SdkSettings(Context context) {
        super(context, PREFERENCES_NAME);
    }

    /**
     * False until setSdkEnable(true) is stored, so a fresh install reports the SDK as off.
     */
    public boolean isSdkEnable() {
        return getBoolean(KEY_SDK_ENABLED, false);
    }

    public void setSdkEnable(boolean value) {
        putBoolean(KEY_SDK_ENABLED, value);
    }

    /** Null when unset or cleared. */
    public String getDeviceId() {
        return getString(KEY_DEVICE_ID);
    }

    public void setDeviceId(String value) {
        putString(KEY_DEVICE_ID, value);
    }

    /**
     * Removing the key, rather than storing an empty string, makes getDeviceId return null again.
     */
    public void clearDeviceId() {
        remove(KEY_DEVICE_ID);
    }

    public String getAdvertisingId() {
        return getString(KEY_ADVERTISING_ID);
    }

    public void setAdvertisingId(String value) {
        putString(KEY_ADVERTISING_ID, value);
    }

    public void clearAdvertisingId() {
        remove(KEY_ADVERTISING_ID);
    }

    /** On until a heartbeat answer says otherwise, so an enabled SDK tracks from the start. */
    public boolean isTrackingEnable() {
        return getBoolean(KEY_TRACKING_ENABLED, true);
    }

    /**
     * Alias of isTrackingEnable; both read the same key with the same true default.
     */
    public boolean getTrackingEnable() {
        return isTrackingEnable();
    }

    public void setTrackingEnable(boolean value) {
        putBoolean(KEY_TRACKING_ENABLED, value);
    }

    public boolean isLoggingEnable() {
        return getBoolean(KEY_LOGGING_ENABLED, false);
    }

    /**
     * Alias of isLoggingEnable, with the same key and false default.
     */
    public boolean getLoggingEnable() {
        return isLoggingEnable();
    }

    public void setLoggingEnable(boolean value) {
        putBoolean(KEY_LOGGING_ENABLED, value);
    }

    /**
     * isRttEnabled and getRttEnable share one key with a false default.
     */
    public boolean isRttEnabled() {
        return getBoolean(KEY_RTT_ENABLE, false);
    }

    public boolean getRttEnable() {
        return isRttEnabled();
    }

    public void setRttEnable(boolean value) {
        putBoolean(KEY_RTT_ENABLE, value);
    }

    /**
     * Defaults when the keys are absent: 0 m minimum distance, a 5 s period and the accuracy
     * below.
     */
    public long getRttMinDistanceMeters() {
        return getLong(KEY_RTT_DISTANCE_METERS, 0L);
    }

    public long getRttFrequencySecs() {
        return getLong(KEY_RTT_FREQUENCY_SECONDS, 5L);
    }

    public long getRttAccuracyMeters() {
        // The float constant is cast to long, which drops any fraction: 50f gives 50, and a value
        // such as 50.9f would also give 50.
        return getLong(KEY_RTT_ACCURACY_METERS, (long) RTT_MIN_ACCURACY_METERS);
    }

    public boolean isElmFeatureEnabled() {
        // isElmFeatureEnabled, isElmDeviceConnected and isHfFeatureEnabled all read false until
        // true is stored.
        return getBoolean(KEY_ELM_ENABLED, false);
    }

    public void setElmFeatureEnabled(boolean value) {
        putBoolean(KEY_ELM_ENABLED, value);
    }

    public boolean isElmDeviceConnected() {
        return getBoolean(KEY_ELM_DEVICE_CONNECTED, false);
    }

    public void setElmDeviceConnected(boolean value) {
        putBoolean(KEY_ELM_DEVICE_CONNECTED, value);
    }

    public boolean isHfFeatureEnabled() {
        return getBoolean(KEY_HF_FEATURE_ON, false);
    }

    /**
     * Alias of isHfFeatureEnabled under the name that setHfFeatureOn pairs with.
     */
    public boolean getHfFeatureOn() {
        return isHfFeatureEnabled();
    }

    public void setHfFeatureOn(boolean value) {
        putBoolean(KEY_HF_FEATURE_ON, value);
    }

    /**
     * Defaults to true when never stored.
     */
    public boolean isSensorsFull() {
        return getBoolean(KEY_SENSORS_FULL, true);
    }

    /**
     * Alias of isSensorsFull; setSensorsIsFull writes the same key.
     */
    public boolean getSensorsIsFull() {
        return isSensorsFull();
    }

    public void setSensorsIsFull(boolean value) {
        putBoolean(KEY_SENSORS_FULL, value);
    }

    /**
     * Returns INT_NULL_VALUE (-1) while unset; a stored -1 reads back the same way, so callers
     * cannot tell the two apart.
     */
    public int getAccuracy() {
        return getInt(KEY_ACCURACY, INT_NULL_VALUE);
    }

    public void setAccuracy(int value) {
        putInt(KEY_ACCURACY, value);
    }

    /**
     * Same -1 convention as getAccuracy for an unset timeout.
     */
    public int getStopTrackingTimeout() {
        return getInt(KEY_STOP_TRACKING_TIMEOUT, INT_NULL_VALUE);
    }

    public void setStopTrackingTimeout(int value) {
        putInt(KEY_STOP_TRACKING_TIMEOUT, value);
    }

    /**
     * Defaults to true, like the tracking and sensors-full flags.
     */
    public boolean isAutoStartOn() {
        return getBoolean(KEY_AUTO_START_ON, true);
    }

    public void setAutoStartOn(boolean value) {
        putBoolean(KEY_AUTO_START_ON, value);
    }

    /**
     * Stored as a frequency, not a period: the default 1 Hz means one fix per second, and 2 would
     * mean one every 500 ms.
     */
    public float getGpsIntervalInHz() {
        return getFloat(KEY_GPS_INTERVAL_HZ, 1f);
    }

    public void setGpsIntervalInHz(float value) {
        putFloat(KEY_GPS_INTERVAL_HZ, value);
    }

    public float getGpsFastestIntervalInHz() {
        return getFloat(KEY_GPS_FASTEST_INTERVAL_HZ, 1f);
    }

    public void setGpsFastestIntervalInHz(float value) {
        putFloat(KEY_GPS_FASTEST_INTERVAL_HZ, value);
    }

    /**
     * Both sensor rates default to 50 Hz, one reading about every 20 ms.
     */
    public int getGyroRateInHz() {
        return getInt(KEY_GYRO_RATE_HZ, 50);
    }

    public void setGyroRateInHz(int value) {
        putInt(KEY_GYRO_RATE_HZ, value);
    }

    public int getAccelerometerRateInHz() {
        return getInt(KEY_ACCELEROMETER_RATE_HZ, 50);
    }

    public void setAccelerometerRateInHz(int value) {
        putInt(KEY_ACCELEROMETER_RATE_HZ, value);
    }

    /** km/h; the default passes SpeedLimitController's check, which TrackService runs on every trip. */
    public float getSpeedLimit() {
        return getFloat(KEY_SPEED_LIMIT, 80f);
    }

    public void setSpeedLimit(float value) {
        putFloat(KEY_SPEED_LIMIT, value);
    }

    /**
     * Defaults to 1000 ms when never stored.
     */
    public long getSpeedLimitTimeoutMs() {
        return getLong(KEY_SPEED_LIMIT_TIMEOUT_MS, 1000L);
    }

    public void setSpeedLimitTimeoutMs(long value) {
        putLong(KEY_SPEED_LIMIT_TIMEOUT_MS, value);
    }

    /**
     * Each of the three shown flags reads false until its setter stores true.
     */
    public boolean getPowerManagementSettingsShown() {
        return getBoolean(KEY_POWER_MANAGEMENT_SHOWN, false);
    }

    public void setPowerManagementSettingsShown(boolean value) {
        putBoolean(KEY_POWER_MANAGEMENT_SHOWN, value);
    }

    public boolean getAutostartSettingsShown() {
        return getBoolean(KEY_AUTOSTART_SHOWN, false);
    }

    public void setAutostartSettingsShown(boolean value) {
        putBoolean(KEY_AUTOSTART_SHOWN, value);
    }

    public boolean getNotificationSettingsShown() {
        return getBoolean(KEY_NOTIFICATION_SHOWN, false);
    }

    public void setNotificationSettingsShown(boolean value) {
        putBoolean(KEY_NOTIFICATION_SHOWN, value);
    }

    /**
     * Read-only here; false while the key is absent.
     */
    public boolean isMockLocation() {
        return getBoolean(KEY_MOCK_LOCATION, false);
    }
}
