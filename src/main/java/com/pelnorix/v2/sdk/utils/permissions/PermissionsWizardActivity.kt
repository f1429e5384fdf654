/*
 * Runs a one-page-at-a-time wizard that takes the user through missing runtime permissions, the
 * GPS setting, vendor power, autostart and notification screens, and the battery optimization
 * exemption, then returns a result code to whoever started it. onCreate reads the two mode flags
 * and calls initWizard. initWizard checks the current grants, builds the ordered list of page
 * codes, hands that list to the pager adapter and wires the single action button. Each button
 * press starts a permission request or a settings activity for the current page.
 * onRequestPermissionsResult and onActivityResult turn the outcome into manageWizardPage(granted),
 * which moves the non-swipeable pager on or calls finishWizard. SdkSettings keeps shown flags
 * across launches, so autostart and notification pages the user has already visited are not
 * offered again.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.BatteryUtils
import com.pelnorix.v2.sdk.utils.GpsPermissionActivity
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.permissions.PermissionsCodes.REQUEST_CODE_ASK_STORAGE_PERMISSIONS
import com.pelnorix.v2.sdk.utils.permissions.PermissionsCodes.REQUEST_CODE_ASK_LOCATION_PERMISSIONS
import com.pelnorix.v2.sdk.utils.permissions.PermissionsCodes.REQUEST_CODE_ASK_ACTIVITY_RECOGNITION_PERMISSIONS
import com.pelnorix.v2.sdk.utils.permissions.PermissionsCodes.REQUEST_CODE_ASK_GPS_GOOGLE_SENSOR
import com.pelnorix.v2.sdk.utils.permissions.PermissionsCodes.REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS
import com.pelnorix.v2.sdk.utils.permissions.PermissionsCodes.REQUEST_CODE_ASK_POWER_MANAGMENT
import com.pelnorix.v2.sdk.utils.permissions.PermissionsCodes.REQUEST_CODE_ASK_AUTOSTART_SETTINGS
import com.pelnorix.v2.sdk.utils.permissions.PermissionsCodes.REQUEST_CODE_ASK_NOTIFICATION_SETTINGS
import com.velrenix.appkillermanager.devices.Asus
import com.velrenix.appkillermanager.devices.HTC
import com.velrenix.appkillermanager.devices.Huawei
import com.velrenix.appkillermanager.devices.Letv
import com.velrenix.appkillermanager.devices.Meizu
import com.velrenix.appkillermanager.devices.OnePlus
import com.velrenix.appkillermanager.devices.Samsung
import com.velrenix.appkillermanager.devices.Xiaomi
import com.velrenix.appkillermanager.devices.ZTE
import com.velrenix.appkillermanager.managers.DevicesManager
import com.velrenix.appkillermanager.managers.KillerManager
import com.velrenix.appkillermanager.managers.KillerManager.Actions
import java.util.ArrayList

/**
 * Expects the layout to hold permissionsWizardPager as a NoScrollViewPager, plus
 * permissionsWizardPagerStep and permissionsWizardShowBtn. Every view access is a findViewById on
 * those ids, so the current page lives in the pager view and not in a field.
 */
class PermissionsWizardActivity : Activity() {

    companion object {

        private const val TAG = "TAG"

        const val WIZARD_PERMISSIONS_CODE = 50005

        private const val WIZARD_AGGRESSIVE_MODE = "wizard_aggressive_mode"
        private const val WIZARD_AGGRESSIVE_PAGE_MODE = "wizard_aggressive_page_mode"

        /**
         * Result codes passed to setResult. Canceled is sent on a back press outside aggressive
         * mode. All-granted is sent when TrackingApi reports every required permission and sensor
         * granted at the end. Not-all-granted is sent when the wizard ends without that.
         */
        const val WIZARD_RESULT_CANCELED = Activity.RESULT_CANCELED
        const val WIZARD_RESULT_ALL_GRANTED = Activity.RESULT_OK
        const val WIZARD_RESULT_NOT_ALL_GRANTED = Activity.RESULT_FIRST_USER

        /**
         * Builds the launch intent. The two booleans are stored as extras and read only in
         * onCreate. Aggressive mode keeps the user from leaving until everything is granted.
         * Aggressive page mode keeps the user on a page after a denial instead of moving on.
         * SINGLE_TOP makes a launch onto an instance already at the top reuse it rather than stack
         * a second wizard.
         */
        fun getStartWizardIntent(context: Context, enableAggressivePermissionsWizard: Boolean, enableAggressivePermissionsWizardPage: Boolean): Intent {
            val intent = Intent(context, PermissionsWizardActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra(WIZARD_AGGRESSIVE_MODE, enableAggressivePermissionsWizard)
            intent.putExtra(WIZARD_AGGRESSIVE_PAGE_MODE, enableAggressivePermissionsWizardPage)
            return intent
        }
    }

    private val ARG_EXTRA_STATE = "arg_extra_state"

    private val layoutRes = R.layout.activity_permissions_wizard

    /**
     * Created in initWizard from screensToShow. Its count decides in manageWizardPage when the
     * last page is reached. It must exist before any button press or result callback, because
     * those read it with !!.
     */
    private var adapterForWizard: PermissionsWizardAdapter? = null
    private var currentPageIndex = 0

    private var enabledAggressivePermissionsWizard = false
    private var enabledAggressivePermissionsWizardPage = false
    /**
     * Assigned in initWizard before any callback can run. The shown flags are changed only inside
     * executeTransaction blocks on it.
     */
    private var sdkSettings: SdkSettings? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_EXTRA_STATE, 0)
    }

    /**
     * BatteryLife is suppressed because the button handler can launch
     * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS directly.
     */
    @SuppressLint("BatteryLife")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before initWizard, which looks up the pager, the button and the
        // step text by id.
        setContentView(layoutRes)
        currentPageIndex = savedInstanceState?.getInt(ARG_EXTRA_STATE) ?: 0
        // A missing intent or a missing extra leaves both modes off.
        enabledAggressivePermissionsWizard = intent?.getBooleanExtra(WIZARD_AGGRESSIVE_MODE, false) ?: false
        enabledAggressivePermissionsWizardPage = intent?.getBooleanExtra(WIZARD_AGGRESSIVE_PAGE_MODE, false) ?: false
        initWizard()
    }

    /*
     * Wizard page types (also used as request codes):
     * 10001 storage, 10002 location, 10003 activity recognition, 10004 GPS settings,
     * 10005 battery optimizations, 10006 power management, 10007 autostart, 10008 notifications
     */
    private fun initWizard() {
        val context = this
        val gpsSettingsEnabled = LocationUtils.isGpsAvailable(context)
        val isLocationGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val isCoarseLocationGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val isStorageReadGranted = (
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
        val isStorageWriteGranted = (
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
        // Checked once here. It decides both whether the power management page is offered again
        // and whether the exemption page is added.
        val isBatteryOptimizationsApp = BatteryUtils.checkBatteryOptimized(context)
        // Background location and activity recognition exist as separate permissions only from Q.
        // On older releases they count as granted and never add a page on their own.
        val isBackgroundLocationPermissionGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
        else true
        val isActivityRecognitionPermissionGranted =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED)
        else true

        // Page codes in display order. The button handler indexes this list with the pager's
        // current item, so pager position i must show screensToShow[i]. For example, missing
        // location and GPS with nothing else gives [location, GPS], so position 1 is the GPS page.
        val screensToShow = mutableListOf<Int>()

        // One location page covers fine, coarse and background location. Which of them are
        // actually requested is decided when the button is pressed.
        if (!isLocationGranted || !isCoarseLocationGranted || !isBackgroundLocationPermissionGranted) {
            screensToShow.add(REQUEST_CODE_ASK_LOCATION_PERMISSIONS)
        }

        if (!isStorageReadGranted || !isStorageWriteGranted) {
            screensToShow.add(REQUEST_CODE_ASK_STORAGE_PERMISSIONS)
        }

        if (!isActivityRecognitionPermissionGranted) {
            screensToShow.add(REQUEST_CODE_ASK_ACTIVITY_RECOGNITION_PERMISSIONS)
        }

        if (!gpsSettingsEnabled) {
            screensToShow.add(REQUEST_CODE_ASK_GPS_GOOGLE_SENSOR)
        }

        // Shown flags persist between launches, so vendor pages the user has already been through
        // can be dropped from later runs.
        sdkSettings = SdkSettings(context)
        var isBatteryManagerSettingsShown = sdkSettings!!.getPowerManagementSettingsShown()
        var isAutoStartSettingsShown = sdkSettings!!.getAutostartSettingsShown()
        var isNotificationsSettingsShown = sdkSettings!!.getNotificationSettingsShown()

        // Resolved once per wizard start and captured by the button handler below. Null means no
        // matching vendor screen.
        val powerManagerIntent = KillerManager.getIntentFromAction(context, Actions.ACTION_POWERSAVING)
        val autoStartIntent = KillerManager.getIntentFromAction(context, Actions.ACTION_AUTOSTART)
        val notificationSettingsIntent = KillerManager.getIntentFromAction(context, Actions.ACTION_NOTIFICATIONS)

        // Power management is offered when the vendor action exists and resolved to an intent, and
        // either it was never shown or the app is still battery-optimized. For example, a page
        // shown before while the app is still optimized gives true, so the page returns.
        var isBatteryManagerSettingsAvailable =
            (KillerManager.isActionAvailable(context, Actions.ACTION_POWERSAVING) && powerManagerIntent != null &&
                    (!isBatteryManagerSettingsShown || isBatteryOptimizationsApp))
        // Unlike power management, the autostart and notification pages are offered only once: an
        // earlier shown flag drops them for good.
        var isAutoStartSettingsAvailable =
            KillerManager.isActionAvailable(context, Actions.ACTION_AUTOSTART) && autoStartIntent != null && !isAutoStartSettingsShown
        var isNotificationsSettingsAvailable =
            (KillerManager.isActionAvailable(context, Actions.ACTION_NOTIFICATIONS) && notificationSettingsIntent != null && !isNotificationsSettingsShown)

        // Logs the detected device, the resolved intents and each availability decision. These are
        // the lines to check when a vendor page unexpectedly does not appear.
        LoggingUtils.write(context, "PermissionsWizardActivity", "device = ${DevicesManager.getDevice()}")

        LoggingUtils.write(context, "PermissionsWizardActivity", "powerSavingSettingsIntent = $powerManagerIntent")
        LoggingUtils.write(context, "PermissionsWizardActivity", "autoStartSettingsIntent = $autoStartIntent")
        LoggingUtils.write(context, "PermissionsWizardActivity", "notificationSettingsIntent = $notificationSettingsIntent")

        LoggingUtils.write(context, "PermissionsWizardActivity", "powerSavingSettingsAvailable = $isBatteryManagerSettingsAvailable")
        LoggingUtils.write(context, "PermissionsWizardActivity", "autoStartSettingsAvailable = $isAutoStartSettingsAvailable")
        LoggingUtils.write(context, "PermissionsWizardActivity", "notificationSettingsAvailable = $isNotificationsSettingsAvailable")

        if (isBatteryManagerSettingsAvailable) {
            screensToShow.add(REQUEST_CODE_ASK_POWER_MANAGMENT)
        }

        if (isAutoStartSettingsAvailable) {
            screensToShow.add(REQUEST_CODE_ASK_AUTOSTART_SETTINGS)
        }

        if (isNotificationsSettingsAvailable) {
            screensToShow.add(REQUEST_CODE_ASK_NOTIFICATION_SETTINGS)
        }

        // Unavailable vendor pages are marked shown, so they count as handled. The last check
        // clears the power management flag when that page is being offered again because the app
        // is still battery-optimized.
        sdkSettings?.executeTransaction {
            if (!isBatteryManagerSettingsAvailable) sdkSettings?.setPowerManagementSettingsShown(true)
            if (!isAutoStartSettingsAvailable) sdkSettings?.setAutostartSettingsShown(true)
            if (!isNotificationsSettingsAvailable) sdkSettings?.setNotificationSettingsShown(true)
            if (isBatteryManagerSettingsAvailable && isBatteryOptimizationsApp) sdkSettings?.setPowerManagementSettingsShown(false)
            Log.w(TAG, "initWizard sdkSettings.executeTransaction settings isShown set true for unavailable settings")
        }

        // Added after the vendor pages, so whenever the exemption request is needed it is the last
        // page.
        if (isBatteryOptimizationsApp) {
            screensToShow.add(REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS)
        }

        // The page code is read from the pager at press time. The vendor intents used are the ones
        // resolved when the wizard was built.
        findViewById<Button>(R.id.permissionsWizardShowBtn).setOnClickListener {
            // Above P, that is from Q on, background location and activity recognition can be
            // requested. At P and below the activity recognition page is never added, because its
            // check defaults to granted, so that branch has no case for it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                when (screensToShow[findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem]) {
                    REQUEST_CODE_ASK_STORAGE_PERMISSIONS -> {
                        showPermissionsDialog(REQUEST_CODE_ASK_STORAGE_PERMISSIONS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                    REQUEST_CODE_ASK_LOCATION_PERMISSIONS -> {
                        // From R on the system ignores background location asked together with
                        // foreground location, so there it is asked alone once fine location is held.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            // Q falls in this branch, so fine, coarse and background location are
                            // asked in one request.
                            showPermissionsDialog(REQUEST_CODE_ASK_LOCATION_PERMISSIONS,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Fine location is already held, so only background is asked. Its
                            // granted result then advances the page.
                            showPermissionsDialog(REQUEST_CODE_ASK_LOCATION_PERMISSIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        } else {
                            // Fine location is missing, so foreground is asked first. Once it is
                            // granted, onRequestPermissionsResult follows up with the background
                            // request.
                            showPermissionsDialog(REQUEST_CODE_ASK_LOCATION_PERMISSIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        }
                    }
                    REQUEST_CODE_ASK_GPS_GOOGLE_SENSOR -> {
                        startActivityForResult(Intent(this, GpsPermissionActivity::class.java), REQUEST_CODE_ASK_GPS_GOOGLE_SENSOR)
                    }
                    REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val intent = Intent()
                            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                            // If the exemption was granted outside the wizard after the page list
                            // was built, no dialog is needed and the page advances as granted.
                            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                                intent.data = Uri.parse("package:$packageName")
                                startActivityForResult(intent, REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS)
                            } else {
                                manageWizardPage(true)
                            }
                        }
                    }
                    REQUEST_CODE_ASK_POWER_MANAGMENT -> {
                        // The intent was already checked non-null when this page was added; the
                        // let only satisfies the nullable type.
                        powerManagerIntent?.let {
                            startActivityForResult(it, REQUEST_CODE_ASK_POWER_MANAGMENT)
                        }
                    }
                    REQUEST_CODE_ASK_AUTOSTART_SETTINGS -> {
                        autoStartIntent?.let {
                            startActivityForResult(it, REQUEST_CODE_ASK_AUTOSTART_SETTINGS)
                        }
                    }
                    REQUEST_CODE_ASK_NOTIFICATION_SETTINGS -> {
                        notificationSettingsIntent?.let {
                            startActivityForResult(it, REQUEST_CODE_ASK_NOTIFICATION_SETTINGS)
                        }
                    }
                    REQUEST_CODE_ASK_ACTIVITY_RECOGNITION_PERMISSIONS -> {
                        showPermissionsDialog(REQUEST_CODE_ASK_ACTIVITY_RECOGNITION_PERMISSIONS, Manifest.permission.ACTIVITY_RECOGNITION)
                    }
                }
            } else {
                when (screensToShow[findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem]) {
                    REQUEST_CODE_ASK_STORAGE_PERMISSIONS -> {
                        showPermissionsDialog(REQUEST_CODE_ASK_STORAGE_PERMISSIONS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                    REQUEST_CODE_ASK_LOCATION_PERMISSIONS -> {
                        // At P and below background location needs no separate grant, so only
                        // foreground location is asked.
                        showPermissionsDialog(REQUEST_CODE_ASK_LOCATION_PERMISSIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    }
                    REQUEST_CODE_ASK_GPS_GOOGLE_SENSOR -> {
                        startActivityForResult(Intent(this, GpsPermissionActivity::class.java), REQUEST_CODE_ASK_GPS_GOOGLE_SENSOR)
                    }
                    REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val intent = Intent()
                            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                                intent.data = Uri.parse("package:$packageName")
                                startActivityForResult(intent, REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS)
                            } else {
                                manageWizardPage(true)
                            }
                        }
                    }
                    REQUEST_CODE_ASK_POWER_MANAGMENT -> {
                        powerManagerIntent?.let {
                            startActivityForResult(it, REQUEST_CODE_ASK_POWER_MANAGMENT)
                        }
                    }
                    REQUEST_CODE_ASK_AUTOSTART_SETTINGS -> {
                        autoStartIntent?.let {
                            startActivityForResult(it, REQUEST_CODE_ASK_AUTOSTART_SETTINGS)
                        }
                    }
                    REQUEST_CODE_ASK_NOTIFICATION_SETTINGS -> {
                        notificationSettingsIntent?.let {
                            startActivityForResult(it, REQUEST_CODE_ASK_NOTIFICATION_SETTINGS)
                        }
                    }
                }
            }
        }

        if (adapterForWizard == null) {
            // The adapter gets the same list the button handler indexes, which keeps page
            // positions and codes aligned.
            adapterForWizard = PermissionsWizardAdapter(screensToShow, context)
        }

        // The step label starts at 1 of the page count, for example 1 of 3. onPageSelected updates
        // it with position + 1.
        findViewById<TextView>(R.id.permissionsWizardPagerStep).text =
            getString(R.string.wizard_telematics_step, "1", adapterForWizard!!.count.toString())

        findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).adapter = adapterForWizard
        // Swiping is off, so pages change only when manageWizardPage or finishWizard sets
        // currentItem.
        findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).setPagingEnabled(false)

        // Keeps every page alive in memory. With 4 pages the limit is 3, so no page is rebuilt
        // when the wizard jumps back to page 0.
        findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).offscreenPageLimit = findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).adapter!!.count - 1

        findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem = currentPageIndex
        findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                findViewById<TextView>(R.id.permissionsWizardPagerStep).text =
                    getString(R.string.wizard_telematics_step, (position + 1).toString(), adapterForWizard!!.count.toString())
            }

        })

    }

    /**
     * Passes the page code as the request code, so onRequestPermissionsResult can tell which page
     * answered. TargetApi only silences the lint check and does not guard the call at runtime.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun showPermissionsDialog(code: Int, vararg requiredPermissions: String) {
        requestPermissions(requiredPermissions, code)
    }

    /**
     * Only checks whether any result is not granted. An empty grantResults, which the platform
     * delivers when a request is interrupted, therefore takes the granted path and advances the
     * page.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val deniedArray = ArrayList<Int>()

        grantResults.forEach {
            if (it != PackageManager.PERMISSION_GRANTED) {
                deniedArray.add(it)
            }
        }

        if (deniedArray.isEmpty()) {
            Log.d(TAG, "checkPermissions - permissions were granted")
            // From R on, granted foreground location is followed by the background location request.
            if (requestCode == REQUEST_CODE_ASK_LOCATION_PERMISSIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Manifest.permission.ACCESS_FINE_LOCATION in permissions) {
                showPermissionsDialog(REQUEST_CODE_ASK_LOCATION_PERMISSIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            } else manageWizardPage(true)
        } else {
            // Walks from the last permission to the first, reacts only to the first denial found,
            // then breaks. A multi-permission request therefore yields exactly one outcome.
            for (i in permissions.size - 1 downTo 0) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "checkPermissions - permissions DENIED")
                    // A true rationale means the user can still be asked, so the denial is passed
                    // on as not granted. False is treated as a permanent denial, and the dialog
                    // offers app settings instead.
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        Log.d(TAG, "checkPermissions - permissions DENIED but not permanently")
                        manageWizardPage(false)
                    } else {
                        Log.d(TAG, "checkPermissions - permissions DENIED user has denied permission permanently!")
                        val builder = AlertDialog.Builder(this)
                        builder
                            .setMessage(R.string.dialog_telematics_instructions_permission)
                            .setTitle(R.string.dialog_telematics_permission_denied)
                            .setPositiveButton(this@PermissionsWizardActivity.getString(R.string.dialog_telematics_settings), DialogInterface.OnClickListener { dialog, which ->
                                openAppSettings()
                            })
                            .setNegativeButton(this@PermissionsWizardActivity.getString(R.string.dialog_telematics_not_now), DialogInterface.OnClickListener { dialog, which ->
                                manageWizardPage(false)
                            })
                        builder.create().show()
                    }
                    break
                }
            }
        }
    }

    /**
     * Each settings activity started by the button reports here, with the page code as
     * requestCode. Every outcome is routed into manageWizardPage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ASK_GPS_GOOGLE_SENSOR) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult GPS Google sensors - RESULT_OK permissions were granted")
                manageWizardPage(true)
            } else {
                Log.d(TAG, "onActivityResult GPS Google sensors - RESULT_CANCELED permissions were NOT granted")
                manageWizardPage(false)
            }
        }

        // For power management, a successful return is judged per device family. Cancel marks the
        // page shown and counts as a denial.
        if (requestCode == REQUEST_CODE_ASK_POWER_MANAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - data: $data, ${data?.dataString}")

                val extrasKeys = data?.extras?.keySet()?.toMutableSet()
                // Extras are only logged here. Apart from the Xiaomi key below, they do not affect
                // the outcome.
                extrasKeys?.forEach {
                    Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - key: $it, data = ${data.extras!!.get(it)}")
                }

                val device = DevicesManager.getDevice()
                // For the listed vendor families, RESULT_OK is taken as done: the page is marked
                // shown and advances.
                when {
                    device is Asus || device is Huawei || device is Letv
                            || device is Meizu || device is OnePlus || device is HTC
                            || device is Samsung || device is ZTE -> {
                        sdkSettings?.executeTransaction {
                            sdkSettings?.setPowerManagementSettingsShown(true)
                            Log.w(TAG, "sdkSettings.executeTransaction setPowerManagementSettingsShown true")
                        }
                        manageWizardPage(true)
                    }
                    device is Xiaomi -> {
                        // On Xiaomi, success depends on the returned user_configure extra. The
                        // value no_restrict marks the page shown and advances; any other value
                        // counts as a denial.
                        if (extrasKeys?.contains("user_configure") == true) {
                            if (data.extras?.get("user_configure") == "no_restrict") {
                                Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - RESULT_OK permissions were granted")
                                sdkSettings?.executeTransaction {
                                    sdkSettings?.setPowerManagementSettingsShown(true)
                                    Log.w(TAG, "sdkSettings.executeTransaction setPowerManagementSettingsShown true for XIAOMI")
                                }
                                manageWizardPage(true)
                            } else {
                                Log.d(
                                    TAG,
                                    "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - RESULT_OK permissions were NOT granted, choosed ${data.extras?.get("user_configure")}"
                                )
                                manageWizardPage(false)
                            }
                        }
                    }
                }
            } else {
                // Leaving power management without RESULT_OK still marks it shown. On later runs
                // the page comes back only while the app stays battery-optimized.
                Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - RESULT_CANCELED permissions were NOT granted")
                sdkSettings?.executeTransaction {
                    sdkSettings?.setPowerManagementSettingsShown(true)
                    Log.w(TAG, "sdkSettings.executeTransaction setPowerManagementSettingsShown true")
                }
                manageWizardPage(false)
            }
        }

        // Autostart settings give no usable answer, so the result code is only logged. The page is
        // marked shown and always counts as granted.
        if (requestCode == REQUEST_CODE_ASK_AUTOSTART_SETTINGS) {
            Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_AUTOSTART_SETTINGS - resultCode = $resultCode")
            Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_AUTOSTART_SETTINGS - data: $data, ${data?.dataString}")

            data?.extras?.keySet()?.toMutableSet()?.forEach {
                Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_AUTOSTART_SETTINGS - key: $it, data = ${data.extras!!.get(it)}")
            }

            sdkSettings?.executeTransaction {
                sdkSettings?.setAutostartSettingsShown(true)
                Log.w(TAG, "sdkSettings.executeTransaction setAutostartSettingsShown true")
            }

            manageWizardPage(true)
        }

        // Notification settings are handled the same way as autostart: the page is marked shown
        // and always counts as granted.
        if (requestCode == REQUEST_CODE_ASK_NOTIFICATION_SETTINGS) {
            Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_NOTIFICATION_SETTINGS - resultCode = $resultCode")
            Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_NOTIFICATION_SETTINGS - data: $data, ${data?.dataString}")

            data?.extras?.keySet()?.toMutableSet()?.forEach {
                Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_NOTIFICATION_SETTINGS - key: $it, data = ${data.extras!!.get(it)}")
            }

            sdkSettings?.executeTransaction {
                sdkSettings?.setNotificationSettingsShown(true)
                Log.w(TAG, "sdkSettings.executeTransaction setNotificationSettingsShown true")
            }

            manageWizardPage(true)
        }

        // The exemption dialog reports RESULT_OK when the user allows it; anything else counts as
        // a denial.
        if (requestCode == REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS - RESULT_OK permissions were granted")
                Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS - data: $data, ${data?.dataString}")

                manageWizardPage(true)
            } else {
                Log.d(TAG, "onActivityResult REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS - RESULT_CANCELED permissions were NOT granted")
                manageWizardPage(false)
            }
        }
    }

    /**
     * Moves the wizard on after a page's outcome. When granted, the last page finishes and any
     * other page advances by one. When not granted, aggressive page mode keeps the user on the
     * page to try again; otherwise it behaves like granted. Example: with 3 pages at position 2,
     * count - 1 == 2, so finishWizard runs.
     */
    private fun manageWizardPage(isRequestedPermissionGranted: Boolean) {
        if (isRequestedPermissionGranted) {
            if (adapterForWizard!!.count - 1 == findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem) {
                finishWizard()
            } else {
                findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem = findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem + 1
            }
        } else {
            if (adapterForWizard!!.count - 1 == findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem) {
                if (!enabledAggressivePermissionsWizardPage) finishWizard()
            } else {
                if (!enabledAggressivePermissionsWizardPage) findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem = findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem + 1
            }
        }
    }

    /**
     * Decides the outcome from TrackingApi's full check, not from which pages passed, so a
     * permission granted outside the wizard still counts. In aggressive mode an incomplete result
     * shows a toast and restarts from page 0 instead of finishing.
     */
    private fun finishWizard() {
        val isAllRequiredPermissionsAndSensorsGranted = TrackingApi.getInstance().isAllRequiredPermissionsAndSensorsGranted()
        if (isAllRequiredPermissionsAndSensorsGranted) {
            Log.d(TAG, "checkPermissions - sendAllPermissionsGrantedResult WIZARD_RESULT_ALL_GRANTED, enabledAggressivePermissionsWizard $enabledAggressivePermissionsWizard")
            setResult(WIZARD_RESULT_ALL_GRANTED)
            finish()
        } else {
            if (enabledAggressivePermissionsWizard) {
                Toast.makeText(this, getString(R.string.wizard_telematics_please_grant), Toast.LENGTH_SHORT).show()
                findViewById<NoScrollViewPager>(R.id.permissionsWizardPager).currentItem = 0
            } else {
                Log.d(TAG, "checkPermissions - sendAllPermissionsGrantedResult WIZARD_RESULT_NOT_ALL_GRANTED, enabledAggressivePermissionsWizard $enabledAggressivePermissionsWizard")
                setResult(WIZARD_RESULT_NOT_ALL_GRANTED)
                finish()
            }
        }
    }

    /**
     * In aggressive mode back is swallowed and only a toast is shown, so the wizard can end only
     * through finishWizard. Otherwise the caller receives WIZARD_RESULT_CANCELED.
     */
    override fun onBackPressed() {
        if (enabledAggressivePermissionsWizard) {
            Log.d(TAG, "onBackPressed enabledAggressivePermissionsWizard true - do not call super.onBackPressed()")
            Toast.makeText(this, getString(R.string.wizard_telematics_please_grant), Toast.LENGTH_SHORT).show()
        } else {
            setResult(WIZARD_RESULT_CANCELED)
            super.onBackPressed()
        }
    }

    /**
     * Opens this app's details screen in system settings, where permanently denied permissions can
     * still be turned on.
     */
    private fun openAppSettings() {
        val packageUri = Uri.fromParts("package", packageName, null)
        val applicationDetailsSettingsIntent = Intent()
        applicationDetailsSettingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        applicationDetailsSettingsIntent.data = packageUri
        applicationDetailsSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this@PermissionsWizardActivity.startActivity(applicationDetailsSettingsIntent)
    }
}
