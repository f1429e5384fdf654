/*
 * Checks which result GpsPermissionActivity gives depending on whether the shadow GPS provider is
 * on. With GPS off, the activity is expected to open the location-source settings for a result and
 * finish with RESULT_CANCELED when it comes back still off. With GPS on, it finishes during setup
 * with RESULT_OK.
 */
package com.pelnorix.v2.sdk.utils

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsPermissionActivityTest {

    private val locationManager =
        RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun gps(on: Boolean) = shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    /** Opening the location settings with GPS off and coming back with it still off. */
    @Test
    fun returnsCanceledWhileLocationStaysOff() {
        gps(false)
        val activity = Robolectric.buildActivity(GpsPermissionActivity::class.java).setup().get()
        // The activity is expected to have started the settings screen during setup.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // Delivers the settings screen's result while GPS is still off.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun finishesAtOnceWhenLocationIsAlreadyOn() {
        gps(true)
        val activity = Robolectric.buildActivity(GpsPermissionActivity::class.java).setup().get()
        // No settings screen is needed; the activity finishes within setup.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
