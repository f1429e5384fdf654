/*
 * A checklist dialog for the tracking requirements: GPS on, location, storage, activity
 * recognition and exemption from battery optimization. Each requirement has a button that starts a
 * runtime permission request or a system screen, and an icon on that button shows whether it is
 * met. All results flow back into checkPermissions, which reads the current state fresh, refreshes
 * every icon, reports one combined flag to the listener and may dismiss the dialog. It runs when
 * the view is created, on GPS state broadcasts, after permission results and after activity
 * results. The listener comes from the parent fragment or host activity at attach, unless one was
 * set explicitly first.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.utils.BatteryUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.GpsPermissionActivity
import com.pelnorix.v2.sdk.utils.LocationUtils

/**
 * Configuration is kept only in the arguments bundle, which the framework restores when it
 * recreates the fragment; the getters below read it back on each access.
 */
class PermissionsDialogFragment: DialogFragment() {

    private val TAG = "PermissionsDialog"
    /**
     * Gets the combined result of every checkPermissions run, and nobody is told while it is null.
     * It is cleared on cancel and just before auto-dismiss so no callbacks follow those events.
     */
    private var permissionsGrantedListener: PermissionsGrantedListener? = null

    /**
     * Kept so the same receiver instance can be unregistered later; null while none is registered.
     */
    private var gpsStateChangedReceiver: BroadcastReceiver? = null

    companion object {
        private const val TITLE = "title"
        private const val DESC = "desc"
        private const val DISMISS = "dismiss"
        const val PERMISSION_FRAGMENT_TAG = "telematics_permission_tag"

        // Request codes for permission requests and started activities
        private const val PERMISSION_CODE_STORAGE = 10001
        private const val PERMISSION_CODE_LOCATION = 10002
        private const val PERMISSION_CODE_ACTIVITY_RECOGNITION = 10003
        /**
         * The GPS and battery codes return through onActivityResult; the other three return
         * through onRequestPermissionsResult.
         */
        private const val GPS_ENABLE_REQUEST = 10004
        private const val BATTERY_OPTIMIZATION_REQUEST = 10005

        /**
         * A null title or desc leaves the layout's own text in place, because onCreateView only
         * sets these texts when they are non-null.
         */
        fun newInstants(
            title: String? = null,
            desc: String? = null,
            dismissIfAllGranted: Boolean = false
        ): PermissionsDialogFragment = PermissionsDialogFragment().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(DESC, desc)
                putBoolean(DISMISS, dismissIfAllGranted)
            }
        }
    }

    interface PermissionsGrantedListener {
        fun onGrantedStatus(allPermsGranted: Boolean)
    }

    private val title: String? get() {
        return arguments?.getString(TITLE)
    }

    private val desc: String? get() {
        return arguments?.getString(DESC)
    }

    private val dismissIfAllGranted: Boolean get() {
        // Falls back to false when the fragment has no arguments, so auto-dismiss stays off unless
        // it is asked for.
        return arguments?.getBoolean(DISMISS)?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val parent: ViewGroup? = activity?.findViewById(android.R.id.content)
        // The first child of the activity's content view serves only as the parent for layout
        // params; the false below keeps the layout from being attached to it.
        val root = (parent as ViewGroup).getChildAt(0)

        val view = inflater.inflate(R.layout.layout_telematics_dialog, root as ViewGroup, false)

        title?.let {
            view?.findViewById<TextView?>(R.id.telematicsDialogTitle)?.text = it
        }
        desc?.let { view?.findViewById<TextView?>(R.id.telematicsDialogDescription)?.text = it }

        // ACTIVITY_RECOGNITION is a runtime permission only from Q, the first level above P, so
        // the button is shown there. Below Q the button keeps its layout visibility and
        // checkPermissions counts the permission as held.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            view?.findViewById<Button?>(R.id.telematicsDialogButtonActivityRecognition)?.visibility = View.VISIBLE
            view?.findViewById<Button?>(R.id.telematicsDialogButtonActivityRecognition)?.setOnClickListener {
                showPermissionsDialog(PERMISSION_CODE_ACTIVITY_RECOGNITION, Manifest.permission.ACTIVITY_RECOGNITION)
            }
        }

        view?.findViewById<Button?>(R.id.telematicsDialogButtonGPS)?.setOnClickListener {
            // With GPS already on the click does nothing; otherwise a helper activity is started
            // and its outcome arrives under GPS_ENABLE_REQUEST.
            val intent = if (LocationUtils.isGpsAvailable(context!!)) {
                null
            } else {
                Intent(context, GpsPermissionActivity::class.java)
            }
            intent?.let {
                startActivityForResult(intent, GPS_ENABLE_REQUEST)
            }
        }

        view?.findViewById<Button?>(R.id.telematicsDialogButtonStorage)?.setOnClickListener {
            showPermissionsDialog(
                PERMISSION_CODE_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // Background location is requested only on Q and up, where that permission exists. From R
        // on the system ignores it asked together with foreground location, so there it is asked
        // alone once fine location is held, and foreground location alone before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view!!.findViewById<Button>(R.id.telematicsDialogButtonLocation).setOnClickListener {
                if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    showPermissionsDialog(PERMISSION_CODE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                } else {
                    showPermissionsDialog(
                        PERMISSION_CODE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                }
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            view!!.findViewById<Button>(R.id.telematicsDialogButtonLocation).setOnClickListener {
                showPermissionsDialog(
                    PERMISSION_CODE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            }
        } else {
            view?.findViewById<Button?>(R.id.telematicsDialogButtonLocation)?.setOnClickListener {
                showPermissionsDialog(
                    PERMISSION_CODE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }
        }

        // Opens the system prompt that exempts this package from battery optimization. Below M the
        // click does nothing; the outcome comes back under BATTERY_OPTIMIZATION_REQUEST.
        view.findViewById<Button?>(R.id.telematicsDialogButtonBattery)?.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val allowOptimize = Intent()
                allowOptimize.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                allowOptimize.data = Uri.parse("package:${context?.packageName}")
                startActivityForResult(allowOptimize, BATTERY_OPTIMIZATION_REQUEST)
            }
        }

        // Registered each time a view is created, so it pairs with the unregister in
        // onDestroyView.
        registerGpsStateChanged()
        Log.d(TAG, "onCreateView ${getView()}")
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate ${getView()}")
        // Being cancelable lets the user close the dialog, which leads to onCancel; the no-frame
        // style leaves all visible chrome to the inflated layout.
        setCancelable(true)
        setStyle(STYLE_NO_FRAME, R.style.TelematicsDialogTheme)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated $view")
        // The first check runs here, not in onCreateView, because the update helpers find buttons
        // through view, which is still null until onCreateView returns.
        checkPermissions()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only fills an empty listener, so one passed to setPermissionsGrantedListener before
        // attach is kept. A parent fragment is preferred over the activity, and if neither
        // implements the interface the listener stays null.
        if (permissionsGrantedListener == null) {
            val fragment = parentFragment
            val activity = activity
            permissionsGrantedListener = when {
                fragment is PermissionsGrantedListener -> fragment
                activity is PermissionsGrantedListener -> activity
                else -> null
            }
        }
    }

    private fun registerGpsStateChanged() {
        // Any GPS state change reruns the full check. Registration happens on every view creation,
        // and onDestroyView unregisters, as do onCancel and the auto-dismiss path.
        gpsStateChangedReceiver = ContextUtils.registerGpsChangeReceiver(context!!) {
            checkPermissions()
        }
    }

    /**
     * Once the field is null a further call does nothing, so the cancel, auto-dismiss and
     * destroy-view paths may all call it in any order.
     */
    private fun unregisterGpsStateChanged() {
        gpsStateChangedReceiver?.apply {
            ContextUtils.unregisterReceivers(context!!, this)
        }
        gpsStateChangedReceiver = null
    }

    /**
     * Nothing is cached, so each trigger sees the real state. Example: on API 28 with GPS on,
     * fine, coarse and both storage permissions granted and no battery optimization, background
     * location and activity recognition default to true and allGranted is true.
     */
    private fun checkPermissions() {
        val context = context!!

        val gpsEnable = LocationUtils.isGpsAvailable(context)
        val fineLocation: Boolean = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocation: Boolean = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val readExtStorage: Boolean = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        val writeExtStorage: Boolean = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        // These permissions do not exist below Q, so they count as granted there and never block
        // allGranted.
        val backgroundLocation: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        val activityRecognition: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        // True means the app is still under battery optimization, so it enters allGranted negated
        // and shows the battery icon instead of ok.
        val batteryOptimized = BatteryUtils.checkBatteryOptimized(context)

        Log.d(TAG, "gpsEnable " + gpsEnable)
        Log.d(TAG, "fineLocation " + fineLocation)
        Log.d(TAG, "coarseLocation " + coarseLocation)
        Log.d(TAG, "readExtStorage " + readExtStorage)
        Log.d(TAG, "writeExtStorage " + writeExtStorage)
        Log.d(TAG, "backgroundLocation " + backgroundLocation)
        Log.d(TAG, "activityRecognition " + activityRecognition)
        Log.d(TAG, "batteryOptimized " + batteryOptimized)

        val allGranted = fineLocation && coarseLocation && readExtStorage && writeExtStorage &&
                backgroundLocation && activityRecognition && gpsEnable && !batteryOptimized
        updateGpsSensorStatus(gpsEnable)
        updateLocationPermissionsStatus(fineLocation, coarseLocation, backgroundLocation)
        updateStoragePermissionsStatus(readExtStorage, writeExtStorage)
        updateActRecognitionPermissionsStatus(activityRecognition)
        updateBatteryPermissionsStatus(batteryOptimized)

        // The listener is told on every run, whether all are granted or not, including the run
        // just before an auto-dismiss.
        permissionsGrantedListener?.onGrantedStatus(allPermsGranted = allGranted)

        if (allGranted) {
            Log.d(TAG, "allGranted")
            if (dismissIfAllGranted) {
                // The listener and receiver are dropped before dismissing, so broadcasts arriving
                // during teardown trigger no further checks or callbacks.
                permissionsGrantedListener = null
                unregisterGpsStateChanged()
                dismissAllowingStateLoss()
            }
        } else {
            Log.d(TAG, "!allGranted")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        unregisterGpsStateChanged()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        Log.d(TAG, "onCancel removeListeners()")
        removeListeners()
        unregisterGpsStateChanged()
    }

    private fun removeListeners() {
        permissionsGrantedListener = null
    }

    /**
     * Each update helper finds its button through view and sets only the end drawable: the ok icon
     * when the requirement is met, otherwise an icon for that requirement. With no view, the call
     * does nothing.
     */
    private fun updateGpsSensorStatus(gpsEnable: Boolean) = view?.findViewById<Button?>(
        R.id.telematicsDialogButtonGPS)?.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            if (gpsEnable) R.drawable.ic_telematics_ok else R.drawable.ic_telematics_map_geo,
            0
        )

    /**
     * Ok only when all three hold; below Q background counts as held, so fine and coarse decide.
     */
    private fun updateLocationPermissionsStatus(
        fineLocation: Boolean,
        coarseLocation: Boolean,
        backgroundLocation: Boolean,
    ) = view?.findViewById<Button?>(R.id.telematicsDialogButtonLocation)?.setCompoundDrawablesWithIntrinsicBounds(
        0,
        0,
        if (fineLocation && coarseLocation && backgroundLocation) R.drawable.ic_telematics_ok else R.drawable.ic_telematics_map_geo,
        0
    )

    private fun updateStoragePermissionsStatus(readExtStorage: Boolean, writeExtStorage: Boolean) = view?.findViewById<Button?>(
        R.id.telematicsDialogButtonStorage)?.setCompoundDrawablesWithIntrinsicBounds(
        0,
        0,
        if (readExtStorage && writeExtStorage) R.drawable.ic_telematics_ok else R.drawable.ic_telematics_storage,
        0
    )

    private fun updateActRecognitionPermissionsStatus(activityRecognition: Boolean) = view?.findViewById<Button?>(
        R.id.telematicsDialogButtonActivityRecognition)?.setCompoundDrawablesWithIntrinsicBounds(
        0,
        0,
        if (activityRecognition) R.drawable.ic_telematics_ok else R.drawable.ic_telematics_motion,
        0
    )

    private fun updateBatteryPermissionsStatus(batteryOptimized: Boolean) = view?.findViewById<Button?>(
        R.id.telematicsDialogButtonBattery)?.setCompoundDrawablesWithIntrinsicBounds(
        0,
        0,
        if (!batteryOptimized) R.drawable.ic_telematics_ok else R.drawable.ic_telematics_background_tracking,
        0
    )

    /**
     * The result arrives in onRequestPermissionsResult under the same code.
     */
    private fun showPermissionsDialog(code: Int, vararg requiredPermissions: String) {
        requestPermissions(requiredPermissions, code)
    }

    /**
     * Walks the results from last to first and returns at the first denial met that way. If a
     * rationale may be shown the denial is only logged; otherwise a dialog offers app settings.
     * Each granted entry met before that reruns checkPermissions. Example: fine and coarse
     * requested, coarse granted, fine denied: index 1 runs the check, index 0 opens the path for
     * the denial and returns. Empty arrays skip the loop, so nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        var i = permissions.size
        while (--i >= 0) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "checkPermissions - permissions DENIED")
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    Log.d(TAG, "checkPermissions - permissions DENIED but not permanently")
                } else {
                    Log.d("TAG", "checkPermissions - permissions DENIED " +
                            "user has denied permission permanently!")

                    val alertDialogBuilder = AlertDialog.Builder(context!!)
                    alertDialogBuilder.setMessage(R.string.dialog_telematics_instructions_permission)
                        .setTitle(R.string.dialog_telematics_permission_denied)
                        .setPositiveButton(getString(R.string.dialog_telematics_settings)) { _, _ ->
                            openAppSettings()
                        }
                        .setNegativeButton(getString(R.string.dialog_telematics_not_now), null)
                    alertDialogBuilder.create().show()

                }

                return
            } else {
                Log.d(TAG, "checkPermissions - permissions were granted")

                // Requesting three permissions that are all granted runs the check three times,
                // once per entry.
                when (requestCode) {
                    PERMISSION_CODE_LOCATION -> checkPermissions()
                    PERMISSION_CODE_STORAGE -> checkPermissions()
                    PERMISSION_CODE_ACTIVITY_RECOGNITION -> checkPermissions()
                    else -> {}
                }
            }
        }
    }

    /**
     * The GPS result reruns the check for either result code, since the check reads GPS state
     * fresh anyway. The battery result reruns it only on RESULT_OK, so after a cancel the icons
     * stay as they were until the next trigger.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            GPS_ENABLE_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                Log.d("TAG", "onActivityResult GPS Google sensors - RESULT_OK " +
                        "permissions were granted")
                checkPermissions()
            } else {
                Log.d("TAG", "onActivityResult GPS Google sensors - RESULT_CANCELED " +
                        "permissions were NOT granted")
                checkPermissions()
            }
            BATTERY_OPTIMIZATION_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                Log.d("TAG", "onActivityResult Battery not optimize - RESULT_OK " +
                        "permissions were granted")
                Log.d("TAG", "onActivityResult Battery not optimize - data: $data, ${data?.dataString}")
                // Only logs each extra and does not affect the check.
                data?.extras?.keySet()?.forEach {
                    Log.d("TAG", "onActivityResult Battery not optimize - key: $it, data = ${data.extras!![it]}")
                }
                checkPermissions()
            } else {
                Log.d("TAG", "onActivityResult Battery not optimize - RESULT_CANCELED " +
                        "permissions were NOT granted")
            }
        }
    }

    /**
     * Opens this app's page in system settings, where a permission can still be granted after the
     * in-app request has been denied. The intent is started with FLAG_ACTIVITY_NEW_TASK.
     */
    private fun openAppSettings() {
        val packageUri: Uri = Uri.fromParts("package", context?.packageName, null)
        val applicationDetailsSettingsIntent = Intent()
        applicationDetailsSettingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        applicationDetailsSettingsIntent.data = packageUri
        applicationDetailsSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(applicationDetailsSettingsIntent)
    }

    /**
     * Replaces any listener found at attach. If it is called before attach, onAttach leaves it in
     * place.
     */
    fun setPermissionsGrantedListener(permissionsGrantedListener: PermissionsGrantedListener) {
        this.permissionsGrantedListener = permissionsGrantedListener
    }

}
