/*
 * Receives scan results or a scan error, then linking's vehicle token and MAC or a linking error.
 */
package com.pelnorix.v2.sdk.services.main.elm.managers

import com.pelnorix.v2.sdk.services.main.elm.ElmDevice

interface ElmLinkingListener {
    fun onScanningComplete(foundDevices: List<ElmDevice>)
    fun onScanningFailed(error: ElmLinkingError)
    fun onLinkingComplete(vehicleToken: String, elmMAC: String)
    fun onLinkingFailed(error: ElmLinkingError)
}
