/*
 * Drives PermissionsDialogFragment inside a Robolectric host activity and checks what its buttons
 * show and what they request. show() marks the app as battery-exempt, starts HostActivity, shows
 * the dialog under its tag and idles the main looper so the view exists. The tests read each
 * button's end drawable colour and compare it with the colour of a known state drawable.
 * HostActivity records every granted status the dialog reports. Grants and GPS state are set on
 * Robolectric shadows, and the looper is idled after each change so posted work runs.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.pelnorix.android.tracking.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsDialogFragmentTest {

    /** A host app's screen: content with a first child, listening for the granted status. */
    class HostActivity : FragmentActivity(), PermissionsDialogFragment.PermissionsGrantedListener {
        /**
         * Each onGrantedStatus call appends here in order, and the tests compare the whole list,
         * so one extra or missing report fails them.
         */
        val statuses = mutableListOf<Boolean>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this))
        }

        override fun onGrantedStatus(allPermsGranted: Boolean) {
            statuses.add(allPermsGranted)
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun gps(on: Boolean) =
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    private fun show(dismissIfAllGranted: Boolean): Pair<HostActivity, View> {
        // Battery exemption is set before every show, so the battery button reads as done in each
        // test; the other states come from each test itself.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val dialog = PermissionsDialogFragment.newInstants("Needed", null, dismissIfAllGranted)
        dialog.show(host.supportFragmentManager, PermissionsDialogFragment.PERMISSION_FRAGMENT_TAG)
        // Idling runs the fragment transaction that show() only posts; without it requireView()
        // would throw because the view does not exist yet.
        shadowOf(Looper.getMainLooper()).idle()
        return host to dialog.requireView()
    }

    /**
     * Index 2 of compoundDrawables is the right-hand drawable. It must be a GradientDrawable with
     * a colour list, or the cast or the !! throws.
     */
    private fun View.endColor(id: Int) =
        (findViewById<Button>(id).compoundDrawables[2] as GradientDrawable).color!!.defaultColor

    /**
     * Gives the colour of a state drawable, so a button's state is matched against a resource
     * rather than a hard-coded colour value.
     */
    private fun color(drawable: Int) = (app.getDrawable(drawable) as GradientDrawable).color!!.defaultColor

    @Test
    fun buttonsShowStateAndLastGrantDismisses() {
        // Every permission except storage is granted and GPS is on, so storage is the only missing
        // item and the first report is false.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION
        )
        gps(true)
        val (host, view) = show(dismissIfAllGranted = true)

        assertEquals("Needed", view.findViewById<TextView>(R.id.telematicsDialogTitle).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<Button>(R.id.telematicsDialogButtonActivityRecognition).visibility)
        val ok = color(R.drawable.ic_telematics_ok)
        assertEquals(ok, view.endColor(R.id.telematicsDialogButtonLocation))
        assertEquals(ok, view.endColor(R.id.telematicsDialogButtonGPS))
        assertEquals(ok, view.endColor(R.id.telematicsDialogButtonBattery))
        assertEquals(color(R.drawable.ic_telematics_storage), view.endColor(R.id.telematicsDialogButtonStorage))
        // Fails if the storage and ok drawables share a colour, which would make the previous
        // check pass either way.
        assertNotEquals(ok, view.endColor(R.id.telematicsDialogButtonStorage))
        // The dialog reports once while being shown, before any click.
        assertEquals(listOf(false), host.statuses)

        view.findViewById<Button>(R.id.telematicsDialogButtonStorage).performClick()
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(storage.toList(), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*storage)
        // The result goes through the host as the system would deliver it. The shadow grant comes
        // first so the dialog's recheck sees the permissions held.
        host.onRequestPermissionsResult(request.requestCode, storage, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(false, true), host.statuses)
        // With dismissIfAllGranted true, the true report is followed by the dialog removing itself
        // from the fragment manager.
        assertNull(host.supportFragmentManager.findFragmentByTag(PermissionsDialogFragment.PERMISSION_FRAGMENT_TAG))
    }

    @Test
    fun gpsSwitchedOnIsShownThroughTheBroadcast() {
        // GPS is off and no location permission is granted, so both the GPS button and the
        // location button show the map drawable's colour.
        gps(false)
        val (host, view) = show(dismissIfAllGranted = false)
        assertEquals(color(R.drawable.ic_telematics_map_geo), view.endColor(R.id.telematicsDialogButtonGPS))
        assertEquals(color(R.drawable.ic_telematics_map_geo), view.endColor(R.id.telematicsDialogButtonLocation))

        gps(true) // the system broadcasts the provider change
        // The provider change reaches the dialog only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(color(R.drawable.ic_telematics_ok), view.endColor(R.id.telematicsDialogButtonGPS))
        // There is one report on show and one on the GPS change; both are false because no
        // permission has been granted.
        assertEquals(listOf(false, false), host.statuses)

        // Dismissed by the host: a later GPS change no longer reaches the detached dialog.
        (host.supportFragmentManager.findFragmentByTag(PermissionsDialogFragment.PERMISSION_FRAGMENT_TAG) as PermissionsDialogFragment).dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        gps(false)
        shadowOf(Looper.getMainLooper()).idle()
        // The list is unchanged, so the dismissed dialog no longer reports GPS changes.
        assertEquals(listOf(false, false), host.statuses)
    }

    @Test
    fun locationButtonAsksBackgroundLocationAloneOnceForegroundIsHeld() {
        // The first click asks for both foreground permissions together; once they are held, the
        // same button asks for background location alone.
        val foreground = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val (host, view) = show(dismissIfAllGranted = false)
        view.findViewById<Button>(R.id.telematicsDialogButtonLocation).performClick()
        assertEquals(foreground, shadowOf(host).lastRequestedPermission.requestedPermissions.toList())

        // Only the shadow grant is made and no result is delivered; that is enough for the second
        // click to find foreground location held.
        shadowOf(app).grantPermissions(*foreground.toTypedArray())
        view.findViewById<Button>(R.id.telematicsDialogButtonLocation).performClick()
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(host).lastRequestedPermission.requestedPermissions.toList())
    }
}
