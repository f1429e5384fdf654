/*
 * Builds the pages of a swipeable permission wizard, one page for each outstanding request code.
 * Each page explains in formatted text what the user should tap and shows a picture of the
 * matching system dialog or settings screen. A ViewPager calls getCount to size the wizard, then
 * calls instantiateItem for each position it needs. That call inflates one shared page layout,
 * fills and toggles its sections according to the code at that position, adds the page to the
 * container and returns the page as its own key; destroyItem removes it again. Vendor settings
 * pages also ask DevicesManager for the current device to pick an image.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.pelnorix.android.tracking.R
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

/**
 * The order of permsNotGrantedCodes is the page order. Every entry must be one of the eight
 * request codes handled in instantiateItem, because any other value throws when its page is built.
 * Duplicates just yield identical pages. The constructor context is used only to load the vendor
 * settings images; other resources come from the page's or container's own context.
 */
class PermissionsWizardAdapter(val permsNotGrantedCodes : List<Int>, val context: Context) : PagerAdapter() {

    /**
     * instantiateItem returns the inflated page itself as the key object, so a page matches a key
     * exactly when the two are equal.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj == view
    }

    /**
     * One page per code; an empty list gives a wizard with no pages.
     */
    override fun getCount(): Int {
        return permsNotGrantedCodes.size
    }

    /**
     * The key handed back is the View that instantiateItem added, so the cast holds and removing
     * it undoes that add.
     */
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    /**
     * Each call inflates a fresh page and nothing is cached between positions, so returning to a
     * page rebuilds it from scratch. Within each branch the usual order is: fill the title line
     * (permissionsDialogDescFirst), choose which mock dialog block is visible and fill it, compose
     * the two-part description (permissionsDialogDescSecond), then add the page to the container.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        Log.d("TAG", "PermissionsWizardAdapter - instantiateItem position $position")
        // attachToRoot is false, so the page gets the container's layout params but is not
        // attached yet; each branch attaches it with addView once it is filled.
        val itemView: View = LayoutInflater.from(container.context)
                .inflate(R.layout.layout_telematics_wizard_page, container, false)
        // The app name is the bold centrepiece of most titles and descriptions below.
        var appName = itemView.context.getString(R.string.app_name)
        // A position outside 0 until getCount would throw IndexOutOfBoundsException here.
        when(permsNotGrantedCodes[position]) {
            // storage
            REQUEST_CODE_ASK_STORAGE_PERMISSIONS -> {
                val descFirst = itemView.findViewById<TextView>(R.id.permissionsDialogDescFirst)
                val before = itemView.context.getString(R.string.wizard_telematics_attention_title_storage_before)
                val after = itemView.context.getString(R.string.wizard_telematics_attention_title_storage_after)
                // The title reads "<before> <app name> <after>" with the app name bold.
                setTextWithSpan(descFirst, before, appName, after)

                val sbBefore = itemView.context.getString(R.string.wizard_telematics_attention_desc_storage_before)
                val allowText = itemView.context.getString(R.string.wizard_telematics_allow)
                val sbMiddle = itemView.context.getString(R.string.wizard_telematics_attention_desc_storage_middle)
                // The first half of the description bolds the label of the button the user must
                // tap. For example, before "Tap", allow "Allow" and middle "so" give "Tap Allow
                // so" with "Allow" bold.
                val sb = getTextWithSpan(sbBefore, allowText, sbMiddle)

                val sbAfterStorage = itemView.context.getString(R.string.wizard_telematics_attention_desc_storage_after)
                // With an empty first part, the result starts with a space, as in " <app name>
                // <after>". That leading space is what separates it from the first half once
                // appended.
                val sbAfter = getTextWithSpan("", appName, sbAfterStorage)

                val descSecond = itemView.findViewById<TextView>(R.id.permissionsDialogDescSecond)
                // append copies the second builder's bold span, so the final text carries two bold
                // runs: the button label and the app name.
                descSecond.text = sb.append(sbAfter)

                // Q is API 29. From that release on, the page shows the Android 10 style mock
                // dialog; older releases show the Android 9 one. Exactly one of the two blocks is
                // made visible in either case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.VISIBLE
                    // The storage dialog on Android 10 has no extra "while" line, unlike the
                    // location page, so that line is hidden.
                    itemView.findViewById<TextView>(R.id.permissionsDialogWhileText10).visibility = View.GONE

                    val dialogText10 =    itemView.findViewById<TextView>(R.id.permissionsDialogText10)
                    val dialogBefore = itemView.context.getString(R.string.wizard_telematics_attention_dialog_storage_before)
                    val dialogAfter = itemView.context.getString(R.string.wizard_telematics_attention_dialog_storage_after_10)
                    setTextWithSpan(dialogText10, dialogBefore, appName, dialogAfter)

                    itemView.findViewById<ImageView>(R.id.permissionsDialogImage10).setImageDrawable(container.context.resources.getDrawable(R.drawable.ic_telematics_dialog_storage_10))
                    // The highlighted button label in the mock dialog matches the allow text
                    // bolded in the description above.
                    itemView.findViewById<TextView>(R.id.permissionsDialogAllowText10).text = itemView.context.getString(R.string.wizard_telematics_allow)
                } else {
                    itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.GONE
                    val dialogText =    itemView.findViewById<TextView>(R.id.permissionsDialogText)
                    val dialogBefore = itemView.context.getString(R.string.wizard_telematics_attention_dialog_storage_before)
                    val dialogAfter = itemView.context.getString(R.string.wizard_telematics_attention_dialog_storage_after)
                    setTextWithSpan(dialogText, dialogBefore, appName, dialogAfter)
                    // The older mock dialog keeps its own button labels from the layout; only its
                    // text and picture are set here.
                    itemView.findViewById<ImageView>(R.id.permissionsDialogImage).setImageDrawable(container.context.resources.getDrawable(R.drawable.ic_telematics_dialog_storage_9))
                }
                container.addView(itemView)
            }
            // location
            REQUEST_CODE_ASK_LOCATION_PERMISSIONS -> {
                val descFirst = itemView.findViewById<TextView>(R.id.permissionsDialogDescFirst)
                val before = itemView.context.getString(R.string.wizard_telematics_attention_title_location_before)
                val after = itemView.context.getString(R.string.wizard_telematics_attention_title_location_after)
                setTextWithSpan(descFirst, before, appName, after)
                // Unlike the storage page, the location description is built separately in each
                // branch, because the button label to tap differs by release.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.VISIBLE
                    // The Android 10 location dialog shows the extra while-in-use line, so it is
                    // made visible here; the storage and activity recognition pages hide it.
                    itemView.findViewById<TextView>(R.id.permissionsDialogWhileText10).visibility = View.VISIBLE

                    val dialogText10 =    itemView.findViewById<TextView>(R.id.permissionsDialogText10)
                    val dialogBefore = itemView.context.getString(R.string.wizard_telematics_attention_dialog_location_before)
                    val dialogAfter = itemView.context.getString(R.string.wizard_telematics_attention_dialog_location_after_10)
                    setTextWithSpan(dialogText10, dialogBefore, appName, dialogAfter)

                    itemView.findViewById<ImageView>(R.id.permissionsDialogImage10).setImageDrawable(container.context.resources.getDrawable(R.drawable.ic_telematics_dialog_location_10))
                    // On API 29 and later, the mock highlights the "allow all the time" label, and
                    // the description below bolds the same string, so text and picture agree.
                    itemView.findViewById<TextView>(R.id.permissionsDialogAllowText10).text = itemView.context.getString(R.string.wizard_telematics_allow_all_time)

                    val sbBefore = itemView.context.getString(R.string.wizard_telematics_attention_desc_location_before)
                    val allowText = itemView.context.getString(R.string.wizard_telematics_allow_all_time)
                    val sbMiddle = itemView.context.getString(R.string.wizard_telematics_attention_desc_location_middle)
                    val sb = getTextWithSpan(sbBefore, allowText, sbMiddle)

                    val sbAfterLoc = itemView.context.getString(R.string.wizard_telematics_attention_desc_location_after)
                    val sbAfter = getTextWithSpan("", appName, sbAfterLoc)

                    val descSecond = itemView.findViewById<TextView>(R.id.permissionsDialogDescSecond)
                    descSecond.text = sb.append(sbAfter)
                } else {
                    itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.GONE

                    val dialogText =    itemView.findViewById<TextView>(R.id.permissionsDialogText)
                    val dialogBefore = itemView.context.getString(R.string.wizard_telematics_attention_dialog_location_before)
                    val dialogAfter = itemView.context.getString(R.string.wizard_telematics_attention_dialog_location_after)
                    setTextWithSpan(dialogText, dialogBefore, appName, dialogAfter)

                    itemView.findViewById<ImageView>(R.id.permissionsDialogImage).setImageDrawable(container.context.resources.getDrawable(R.drawable.ic_telematics_dialog_location_9))

                    val sbBefore = itemView.context.getString(R.string.wizard_telematics_attention_desc_location_before)
                    // Before Q, the description bolds the plain allow label instead, matching the
                    // single allow button of the older dialog.
                    val allowText = itemView.context.getString(R.string.wizard_telematics_allow)
                    val sbMiddle = itemView.context.getString(R.string.wizard_telematics_attention_desc_location_middle)
                    val sb = getTextWithSpan(sbBefore, allowText, sbMiddle)

                    val sbAfterLoc = itemView.context.getString(R.string.wizard_telematics_attention_desc_location_after)
                    val sbAfter = getTextWithSpan("",appName, sbAfterLoc)

                    val descSecond = itemView.findViewById<TextView>(R.id.permissionsDialogDescSecond)
                    descSecond.text = sb.append(sbAfter)
                }
                container.addView(itemView)
            }
            // activity recognition
            REQUEST_CODE_ASK_ACTIVITY_RECOGNITION_PERMISSIONS -> {
                // There is no SDK check in this branch: the Android 10 style block is always
                // shown, whatever release is running.
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.VISIBLE

                val descFirst = itemView.findViewById<TextView>(R.id.permissionsDialogDescFirst)
                val before = itemView.context.getString(R.string.wizard_telematics_attention_title_activity_recognition_before)
                val after = itemView.context.getString(R.string.wizard_telematics_attention_title_activity_recognition_after)
                setTextWithSpan(descFirst, before, appName, after)

                val dialogText10 =    itemView.findViewById<TextView>(R.id.permissionsDialogText10)
                val dialogBefore = itemView.context.getString(R.string.wizard_telematics_attention_dialog_activity_recognition_before)
                val dialogAfter = itemView.context.getString(R.string.wizard_telematics_attention_dialog_activity_recognition_after_10)
                setTextWithSpan(dialogText10, dialogBefore, appName, dialogAfter)
                itemView.findViewById<ImageView>(R.id.permissionsDialogImage10).setImageDrawable(container.context.resources.getDrawable(R.drawable.ic_telematics_dialog_activity_10))
                // Hidden as on the storage page; only the location page shows this line.
                itemView.findViewById<TextView>(R.id.permissionsDialogWhileText10).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.permissionsDialogAllowText10).text = itemView.context.getString(R.string.wizard_telematics_allow)

                val sbBefore = itemView.context.getString(R.string.wizard_telematics_attention_desc_activity_recognition_before)
                val allowText = itemView.context.getString(R.string.wizard_telematics_allow)
                val sbMiddle = itemView.context.getString(R.string.wizard_telematics_attention_desc_activity_recognition_middle)
                val sb = getTextWithSpan(sbBefore, allowText, sbMiddle)

                val sbAfterActivity = itemView.context.getString(R.string.wizard_telematics_attention_desc_activity_recognition_after)
                val sbAfter = getTextWithSpan("", appName, sbAfterActivity)

                val descSecond = itemView.findViewById<TextView>(R.id.permissionsDialogDescSecond)
                descSecond.text = sb.append(sbAfter)

                container.addView(itemView)
            }
            // Google location accuracy
            REQUEST_CODE_ASK_GPS_GOOGLE_SENSOR -> {
                // The Google location accuracy and battery pages always use the Android 9 style
                // block. Its picture is hidden and its two buttons are relabelled, so the block
                // reduces to a text-only dialog.
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.GONE

                val descFirst = itemView.findViewById<TextView>(R.id.permissionsDialogDescFirst)
                val before = itemView.context.getString(R.string.wizard_telematics_attention_title_gps_google_before)
                val after = itemView.context.getString(R.string.wizard_telematics_attention_title_gps_google_after)
                setTextWithSpan(descFirst, before, appName, after)

                // Set as plain text, so no part of this dialog text is bold.
                itemView.findViewById<TextView>(R.id.permissionsDialogText).text = itemView.context.getString(R.string.wizard_telematics_attention_dialog_gps_google)
                itemView.findViewById<ImageView>(R.id.permissionsDialogImage).visibility = View.GONE

                // The relabelled allow button text reappears in bold at the end of the
                // description, so the user sees which button the text refers to.
                itemView.findViewById<TextView>(R.id.permissionsDialogAllowBtn).text = itemView.context.getString(R.string.dialog_telematics_attention_dialog_gps_google_ok)
                itemView.findViewById<TextView>(R.id.permissionsDialogDenyBtn).text = itemView.context.getString(R.string.dialog_telematics_attention_dialog_gps_google_no)

                val sbBefore = itemView.context.getString(R.string.wizard_telematics_attention_desc_gps_google_before)
                val sbMiddle = itemView.context.getString(R.string.wizard_telematics_attention_desc_gps_google_middle)
                // Here the bold middle part is the app name, not a button label.
                val sb = getTextWithSpan(sbBefore, appName, sbMiddle)

                val sbAfterText = itemView.context.getString(R.string.dialog_telematics_attention_dialog_gps_google_ok)
                // Both outer parts are empty, giving " <ok label> " with a leading and a trailing
                // space; the leading one separates it from sb once appended. For example, a label
                // "OK" gives " OK " with the bold span from 1 to 3.
                val sbAfter = getTextWithSpan("", sbAfterText, "")

                val descSecond = itemView.findViewById<TextView>(R.id.permissionsDialogDescSecond)
                descSecond.text = sb.append(sbAfter)

                container.addView(itemView)
            }
            // battery optimizations
            REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS -> {
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.GONE

                val descFirst = itemView.findViewById<TextView>(R.id.permissionsDialogDescFirst)
                val before = itemView.context.getString(R.string.wizard_telematics_attention_title_battery_before)
                val after = itemView.context.getString(R.string.wizard_telematics_attention_title_battery_after)
                setTextWithSpan(descFirst, before, appName, after)

                // The dialog string takes the app name as a format argument, so getString
                // substitutes it as plain text instead of bolding it.
                itemView.findViewById<TextView>(R.id.permissionsDialogText).text = itemView.context.getString(R.string.wizard_telematics_attention_dialog_battery, appName)
                itemView.findViewById<ImageView>(R.id.permissionsDialogImage).visibility = View.GONE

                itemView.findViewById<TextView>(R.id.permissionsDialogAllowBtn).text = itemView.context.getString(R.string.dialog_telematics_attention_dialog_battery_ok)
                itemView.findViewById<TextView>(R.id.permissionsDialogDenyBtn).text = itemView.context.getString(R.string.dialog_telematics_attention_dialog_battery_no)

                val sbBefore = itemView.context.getString(R.string.wizard_telematics_attention_desc_battery_before)
                val sbMiddle = itemView.context.getString(R.string.wizard_telematics_attention_desc_battery_middle)
                val sb = getTextWithSpan(sbBefore, appName, sbMiddle)

                val sbAfterText = itemView.context.getString(R.string.dialog_telematics_attention_dialog_battery_ok)
                val sbAfter = getTextWithSpan("", sbAfterText, "")

                val descSecond = itemView.findViewById<TextView>(R.id.permissionsDialogDescSecond)
                descSecond.text = sb.append(sbAfter)

                container.addView(itemView)
            }
            // vendor power management settings
            REQUEST_CODE_ASK_POWER_MANAGMENT -> {
                // The vendor settings pages hide both mock dialogs. Instead they show a single
                // settings picture in permissionsSettingsImageHolder whenever a drawable is
                // chosen.
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.GONE

                // The image is chosen by the type of the device returned by DevicesManager. The
                // instance checks run in order, so a type matched in an earlier group takes that
                // group's image.
                var drawable: Drawable? = null
                val device = DevicesManager.getDevice()
                if (device is Asus
                    || device is Letv
                    || device is Meizu
                    || device is OnePlus
                    || device is HTC
                    || device is Samsung
                    || device is ZTE
                    || device is Huawei) {
                     drawable = context.resources.getDrawable(R.drawable.ic_wizard_default_dev_battery_settings)
                } else if (device is Xiaomi) {
                    drawable = context.resources.getDrawable(R.drawable.ic_wizard_power_management_xiaomi)
                }
                else {
                    drawable = context.resources.getDrawable(R.drawable.ic_wizard_default_dev_battery_settings)
                }

                // Runs in every case here because each branch assigns an image; the same construct
                // in the autostart branch can skip.
                drawable?.let {
                    itemView.findViewById<ImageView>(R.id.permissionsSettingsImage).setImageDrawable(drawable)
                    itemView.findViewById<LinearLayout>(R.id.permissionsSettingsImageHolder).visibility = View.VISIBLE
                }

                val descFirst = itemView.findViewById<TextView>(R.id.permissionsDialogDescFirst)
                // The three vendor pages share this title prefix and the extra description parts.
                // They differ only in their after and properly strings.
                val before = itemView.context.getString(R.string.wizard_telematics_attention_title_extra_settings)
                val after = itemView.context.getString(R.string.wizard_telematics_attention_title_extra_power_management_after)
                setTextWithSpan(descFirst, before, appName, after)


                val sbBefore = itemView.context.getString(R.string.wizard_telematics_attention_desc_extra_before)
                val sbMiddle = itemView.context.getString(R.string.wizard_telematics_attention_desc_extra_middle)
                val sb = getTextWithSpan(sbBefore, appName, sbMiddle)

                // The bold tail names what must be set up properly. It is built like the button
                // label tails on the battery and Google accuracy pages.
                val sbAfterText = itemView.context.getString(R.string.wizard_telematics_attention_title_extra_power_management_properly)
                val sbAfter = getTextWithSpan("", sbAfterText, "")

                val descSecond = itemView.findViewById<TextView>(R.id.permissionsDialogDescSecond)
                descSecond.text = sb.append(sbAfter)

                container.addView(itemView)
            }
            // vendor autostart settings
            REQUEST_CODE_ASK_AUTOSTART_SETTINGS -> {
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.GONE

                var drawable: Drawable? = null
                val device = DevicesManager.getDevice()
                if (device is Asus
                    || device is Letv
                    || device is Meizu
                    || device is OnePlus
                    || device is HTC
                    || device is Samsung
                    || device is ZTE) {
                    // For these brands no image is set, so the let below skips and the image
                    // holder keeps whatever visibility the layout gives it.
                    drawable = null
                } else if (device is Huawei) {
                    // Huawei and Xiaomi get their own autostart pictures. Any device not in the
                    // listed groups gets the default autostart image.
                    drawable = context.resources.getDrawable(R.drawable.ic_wizard_automanage_huawei)
                }
                else if (device is Xiaomi) {
                    drawable = context.resources.getDrawable(R.drawable.ic_wizard_autostart_xiaomi_white)
                }
                else {
                    drawable = context.resources.getDrawable(R.drawable.ic_wizard_default_app_autostart_white)
                }

                drawable?.let {
                    itemView.findViewById<ImageView>(R.id.permissionsSettingsImage).setImageDrawable(drawable)
                    itemView.findViewById<LinearLayout>(R.id.permissionsSettingsImageHolder).visibility = View.VISIBLE
                }



                val descFirst = itemView.findViewById<TextView>(R.id.permissionsDialogDescFirst)
                val before = itemView.context.getString(R.string.wizard_telematics_attention_title_extra_settings)
                val after = itemView.context.getString(R.string.wizard_telematics_attention_title_extra_autostart_after)
                setTextWithSpan(descFirst, before, appName, after)


                val sbBefore = itemView.context.getString(R.string.wizard_telematics_attention_desc_extra_before)
                val sbMiddle = itemView.context.getString(R.string.wizard_telematics_attention_desc_extra_middle)
                val sb = getTextWithSpan(sbBefore, appName, sbMiddle)

                val sbAfterText = itemView.context.getString(R.string.wizard_telematics_attention_title_extra_autostart_properly)
                val sbAfter = getTextWithSpan("", sbAfterText, "")

                val descSecond = itemView.findViewById<TextView>(R.id.permissionsDialogDescSecond)
                descSecond.text = sb.append(sbAfter)

                container.addView(itemView)
            }
            // vendor notification settings
            REQUEST_CODE_ASK_NOTIFICATION_SETTINGS -> {
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid9).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.permissionsDialogAndroid10).visibility = View.GONE

                var drawable: Drawable? = null
                val device = DevicesManager.getDevice()
                if (device is Asus
                    || device is Letv
                    || device is Meizu
                    || device is OnePlus
                    || device is HTC
                    || device is Samsung
                    || device is ZTE
                    || device is Huawei
                    || device is Xiaomi) {
                    // Both branches load the same drawable, so every device gets the default
                    // notification image and the holder is always shown.
                    drawable = context.resources.getDrawable(R.drawable.ic_wizard_default_app_notification)
                } else {
                    drawable = context.resources.getDrawable(R.drawable.ic_wizard_default_app_notification)
                }

                drawable?.let {
                    itemView.findViewById<ImageView>(R.id.permissionsSettingsImage).setImageDrawable(drawable)
                    itemView.findViewById<LinearLayout>(R.id.permissionsSettingsImageHolder).visibility = View.VISIBLE
                }


                val descFirst = itemView.findViewById<TextView>(R.id.permissionsDialogDescFirst)
                val before = itemView.context.getString(R.string.wizard_telematics_attention_title_extra_settings)
                val after = itemView.context.getString(R.string.wizard_telematics_attention_title_extra_notification_after)
                setTextWithSpan(descFirst, before, appName, after)


                val sbBefore = itemView.context.getString(R.string.wizard_telematics_attention_desc_extra_before)
                val sbMiddle = itemView.context.getString(R.string.wizard_telematics_attention_desc_extra_middle)
                val sb = getTextWithSpan(sbBefore, appName, sbMiddle)

                val sbAfterText = itemView.context.getString(R.string.wizard_telematics_attention_title_extra_notification_properly)
                val sbAfter = getTextWithSpan("", sbAfterText, "")

                val descSecond = itemView.findViewById<TextView>(R.id.permissionsDialogDescSecond)
                descSecond.text = sb.append(sbAfter)

                container.addView(itemView)
            }
            else -> {
                // Thrown after inflation but before addView, so the container is left unchanged
                // and the exception propagates to the caller of instantiateItem.
                throw RuntimeException("Unknown Page for position = $position")
            }
        }
        // This same object is the key later passed to isViewFromObject and destroyItem.
        return itemView
    }

    /**
     * Builds the same bold-middle text as getTextWithSpan and sets it straight on the given
     * TextView; it is used for titles and mock dialog lines.
     */
    private fun setTextWithSpan(textView: TextView, textBefore: String, spanText: String, textAfter: String) {
        // The parts are always joined with single spaces, even when one is empty, so an empty
        // before and after around "x" yield " x ".
        val text = "$textBefore $spanText $textAfter"
        val spanBuilder = SpannableStringBuilder(text)
        // indexOf finds the first match in the whole joined string, which is not necessarily the
        // copy after textBefore. For example, "Let", "App" and "run" give "Let App run", with
        // start 4 and end 7. An empty spanText gives start 0 and an empty span.
        val start = text.indexOf(spanText)
        val end = start + spanText.length
        // Because the joined text always has at least the space after the span, text appended
        // later never lands on the span's edge. Such text stays unbolded unless it carries its own
        // span.
        spanBuilder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        textView.text = spanBuilder
    }

    /**
     * Returns the builder instead of setting it, so callers can append a second bolded piece and
     * get descriptions with two bold runs.
     */
    private fun getTextWithSpan(textBefore: String, spanText: String, textAfter: String): SpannableStringBuilder {
        val text = "$textBefore $spanText $textAfter"
        val spanBuilder = SpannableStringBuilder(text)
        val start = text.indexOf(spanText)
        val end = start + spanText.length
        spanBuilder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return spanBuilder
    }
}
