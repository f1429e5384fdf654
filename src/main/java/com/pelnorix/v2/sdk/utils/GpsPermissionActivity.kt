package com.pelnorix.v2.sdk.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

/**
 * Asks the user to turn location on through the system location settings. Finishes with
 * RESULT_OK when location is on afterwards, else RESULT_CANCELED.
 */
class GpsPermissionActivity : Activity() {

    private val locationSettingsRequest = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LocationUtils.isGpsAvailable(this)) {
            finishWithState()
        } else if (savedInstanceState == null) {
            startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), locationSettingsRequest)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == locationSettingsRequest) finishWithState()
    }

    private fun finishWithState() {
        setResult(if (LocationUtils.isGpsAvailable(this)) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}
