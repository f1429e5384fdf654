/*
 * Runs PermissionsWizardActivity under Robolectric from its start intent and walks its pages as a
 * user would. Each test sets grants, GPS and battery exemption on shadows and starts the wizard.
 * It then checks which page codes the adapter keeps, the pager position, the step label and the
 * request or activity each tap starts. Answers arrive through onRequestPermissionsResult, through
 * answer() for permission requests, or through receiveResult on the activity a page started. setUp
 * resets and reinitialises the shared TrackingApi instance before each test.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.widget.Button
import android.widget.TextView
import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.utils.GpsPermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsWizardActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val foreground = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    private val location = arrayOf(*foreground, background)
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun setUp() {
        // The reset must come before initialize, so each test starts from a fresh initialisation
        // of the shared instance rather than one left by an earlier test.
        TrackingApi.getInstance().resetInitialization()
        TrackingApi.getInstance().initialize(app)
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    private fun gps(on: Boolean) =
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    private fun batteryExempt(exempt: Boolean) =
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, exempt)

    /**
     * Both flags travel in the start intent. The last test shows the difference: page mode keeps
     * the user on a cancelled page, while plain aggressive mode moves on and returns to page 0 at
     * the end.
     */
    private fun start(aggressive: Boolean = false, aggressivePage: Boolean = false): PermissionsWizardActivity =
        Robolectric.buildActivity(
            PermissionsWizardActivity::class.java,
            PermissionsWizardActivity.getStartWizardIntent(app, aggressive, aggressivePage)
        ).setup().get()

    private fun PermissionsWizardActivity.pager() = findViewById<NoScrollViewPager>(R.id.permissionsWizardPager)
    private fun PermissionsWizardActivity.step() = findViewById<TextView>(R.id.permissionsWizardPagerStep).text.toString()
    private fun PermissionsWizardActivity.tap() = findViewById<Button>(R.id.permissionsWizardShowBtn).performClick()
    /**
     * One PERMISSION_GRANTED per requested permission, so n must match the length of the request
     * being answered.
     */
    private fun granted(n: Int) = IntArray(n) { PackageManager.PERMISSION_GRANTED }

    /** Answers the pending permission request as the system does, through its activity result. */
    private fun PermissionsWizardActivity.answer(results: IntArray) {
        // The permission request appears as the next activity started for result, so each call
        // consumes one pending request. Two calls answer two requests in order, echoing their
        // names back with the given results.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    @Test
    fun wizardWalksMissingPagesAndFinishesAllGranted() {
        grant(*storage)
        gps(false)
        batteryExempt(true)
        val wizard = start()

        // Storage is granted, the app is battery-exempt and GPS is off, so three pages remain. The
        // requests below show that 10002 asks for location, 10003 for activity recognition and
        // 10004 starts the GPS screen.
        assertEquals(listOf(10002, 10003, 10004), (wizard.pager().adapter as PermissionsWizardAdapter).permsNotGrantedCodes)
        assertEquals(0, wizard.pager().currentItem)
        assertEquals(app.getString(R.string.wizard_telematics_step, "1", "3"), wizard.step())
        val appName = app.getString(R.string.app_name)
        // The first description on page 0 places the app name between two string resources, joined
        // by single spaces.
        val title = wizard.pager().getChildAt(0).findViewById<TextView>(R.id.permissionsDialogDescFirst).text.toString()
        assertEquals(
            "${app.getString(R.string.wizard_telematics_attention_title_location_before)} $appName " +
                    app.getString(R.string.wizard_telematics_attention_title_location_after), title
        )

        // From R on background location is asked alone, right after foreground location.
        wizard.tap()
        // The request code equals the page's code in the adapter list.
        val request = shadowOf(wizard).lastRequestedPermission
        assertEquals(10002, request.requestCode)
        assertEquals(foreground.toList(), request.requestedPermissions.toList())
        grant(*foreground)
        wizard.answer(granted(2))
        assertEquals(listOf(background), shadowOf(wizard).lastRequestedPermission.requestedPermissions.toList())
        // Between the foreground answer and the background answer the pager stays on page 0; only
        // the background grant moves it on.
        assertEquals(0, wizard.pager().currentItem)
        grant(background)
        wizard.answer(granted(1))
        assertEquals(1, wizard.pager().currentItem)
        assertEquals(app.getString(R.string.wizard_telematics_step, "2", "3"), wizard.step())

        wizard.tap()
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), shadowOf(wizard).lastRequestedPermission.requestedPermissions.toList())
        grant(Manifest.permission.ACTIVITY_RECOGNITION)
        // This page is answered by calling onRequestPermissionsResult directly rather than through
        // answer(); the pager moves on either way.
        wizard.onRequestPermissionsResult(10003, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), granted(1))
        assertEquals(2, wizard.pager().currentItem)

        wizard.tap()
        val gpsRequest = shadowOf(wizard).nextStartedActivityForResult
        // GPS is switched on before the result arrives, so the wizard's recheck finds the last
        // page done.
        gps(true)
        shadowOf(wizard).receiveResult(gpsRequest.intent, Activity.RESULT_OK, null)
        assertTrue(wizard.isFinishing)
        // With no page left, the wizard finishes and reports WIZARD_RESULT_ALL_GRANTED as its
        // result.
        assertEquals(PermissionsWizardActivity.WIZARD_RESULT_ALL_GRANTED, shadowOf(wizard).resultCode)
    }

    @Test
    fun gpsPageStartsGpsActivityAndItsOkMovesOn() {
        grant(*location, *storage, Manifest.permission.ACTIVITY_RECOGNITION)
        gps(false)
        batteryExempt(false)
        val wizard = start()
        // Everything is granted except GPS and battery exemption, so exactly those two pages
        // remain.
        assertEquals(listOf(10004, 10005), (wizard.pager().adapter as PermissionsWizardAdapter).permsNotGrantedCodes)

        wizard.tap()
        val started = shadowOf(wizard).nextStartedActivityForResult
        assertEquals(10004, started.requestCode)
        assertEquals(GpsPermissionActivity::class.java.name, started.intent.component!!.className)

        // The GPS screen opens the system location settings; the user turns location on there.
        val gpsScreen = Robolectric.buildActivity(GpsPermissionActivity::class.java, started.intent).setup().get()
        val settings = shadowOf(gpsScreen).nextStartedActivityForResult
        gps(true)
        // The settings screen returns RESULT_CANCELED, yet GpsPermissionActivity answers
        // RESULT_OK, because GPS is now on.
        shadowOf(gpsScreen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_OK, shadowOf(gpsScreen).resultCode)

        // That code is handed back under the wizard's original request, which moves it to step 2
        // of 2 without finishing.
        shadowOf(wizard).receiveResult(started.intent, shadowOf(gpsScreen).resultCode, null)
        assertEquals(1, wizard.pager().currentItem)
        assertEquals(app.getString(R.string.wizard_telematics_step, "2", "2"), wizard.step())
        assertFalse(wizard.isFinishing)
    }

    @Test
    fun permanentDenialOffersSettingsAndNotNowMovesOn() {
        grant(*storage, Manifest.permission.ACTIVITY_RECOGNITION)
        gps(false)
        batteryExempt(true)
        val wizard = start()

        wizard.tap()
        grant(*foreground)
        wizard.answer(granted(2))
        // The background location request is denied. Instead of moving on, the wizard stays on
        // page 0 and shows the permission-denied dialog.
        wizard.answer(intArrayOf(PackageManager.PERMISSION_DENIED))

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.dialog_telematics_permission_denied), shadowOf(dialog).title.toString())
        assertEquals(0, wizard.pager().currentItem)
        // The dialog's negative button leads to the next page once the looper has run its posted
        // work.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, wizard.pager().currentItem)
    }

    @Test
    fun aggressiveWizardKeepsUserOnPageAndRestartsUntilAllGranted() {
        grant(*location, *storage, Manifest.permission.ACTIVITY_RECOGNITION)
        gps(false)
        batteryExempt(false)
        // In page mode, cancelling the GPS screen leaves the pager on the GPS page.
        val pageMode = start(aggressive = true, aggressivePage = true)
        pageMode.tap()
        shadowOf(pageMode).receiveResult(shadowOf(pageMode).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, pageMode.pager().currentItem)

        // Without page mode, a cancelled GPS page moves on to battery. Cancelling battery, the
        // last page, shows the please-grant toast and returns to page 0 instead of finishing.
        val wizard = start(aggressive = true)
        wizard.tap()
        shadowOf(wizard).receiveResult(shadowOf(wizard).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, wizard.pager().currentItem)
        wizard.tap()
        val battery = shadowOf(wizard).nextStartedActivityForResult
        assertEquals(10005, battery.requestCode)
        shadowOf(wizard).receiveResult(battery.intent, Activity.RESULT_CANCELED, null)
        assertFalse(wizard.isFinishing)
        assertEquals(app.getString(R.string.wizard_telematics_please_grant), ShadowToast.getTextOfLatestToast())
        assertEquals(0, wizard.pager().currentItem)

        // Back does not finish the aggressive wizard while pages are still missing.
        wizard.onBackPressed()
        assertFalse(wizard.isFinishing)
    }
}
