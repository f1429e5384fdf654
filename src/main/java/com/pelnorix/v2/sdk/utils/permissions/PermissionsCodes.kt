/*
 * Holds distinct request codes for permission and system-settings requests, so a result callback
 * can tell which request a result answers; values run consecutively from 10001 to 10008.
 */
package com.pelnorix.v2.sdk.utils.permissions

object PermissionsCodes {

    const val REQUEST_CODE_ASK_STORAGE_PERMISSIONS = 10001
    const val REQUEST_CODE_ASK_LOCATION_PERMISSIONS = 10002
    const val REQUEST_CODE_ASK_ACTIVITY_RECOGNITION_PERMISSIONS = 10003
    const val REQUEST_CODE_ASK_GPS_GOOGLE_SENSOR = 10004
    const val REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS = 10005
    const val REQUEST_CODE_ASK_POWER_MANAGMENT = 10006
    const val REQUEST_CODE_ASK_AUTOSTART_SETTINGS = 10007
    const val REQUEST_CODE_ASK_NOTIFICATION_SETTINGS = 10008

}
