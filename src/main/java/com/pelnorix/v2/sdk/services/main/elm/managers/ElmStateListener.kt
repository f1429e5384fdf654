/*
 * Receives an ElmDevice when it is restored or its connection state changes.
 */
package com.pelnorix.v2.sdk.services.main.elm.managers

import com.pelnorix.v2.sdk.services.main.elm.ElmDevice

interface ElmStateListener {

    fun onElmRestored(elmDevice: ElmDevice)

    fun onConnectionStateChange(elmDevice: ElmDevice)
}
