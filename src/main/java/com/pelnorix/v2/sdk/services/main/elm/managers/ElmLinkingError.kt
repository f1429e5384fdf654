/*
 * Lists the failures reported while scanning and linking, each with an integer key grouped by
 * range: 1–7 for scanning, 11–12 for server errors, 21 and above for vehicle and device setup.
 */
package com.pelnorix.v2.sdk.services.main.elm.managers

enum class ElmLinkingError(val key: Int) {
    // scanning errors
    SCAN_ERROR_ELM_NOT_FOUND(1),
    SCAN_ERROR_UNKNOWN(2),
    SCAN_ERROR_BLE_API(3),
    SCAN_ERROR_BLUETOOTH_OFF(4),
    SCAN_ERROR_ALREADY_SCANNING(5),
    SCAN_ERROR_ALREADY_STOPPED(6),
    SCAN_ERROR_NO_MASKS(7),

    // server errors
    SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE(11),
    SERVER_ERROR_UNKNOWN(12),

    VEHICLE_NOT_SUPPORTED(21),
    VEHICLE_PIDS_NOT_DETECTED(23),
    DEVICE_INITIALIZE_FAILED(31);

    companion object {
        /**
         * Searches all values in turn and returns null for a key with no entry, such as 22.
         */
        fun fromKey(key: Int): ElmLinkingError? {
            for (value in values()) {
                if (value.key == key) return value
            }
            return null
        }
    }
}
