/*
 * Exposes the tracking singleton to React Native as the module TelematicsSDK. start checks the
 * token and the SDK's initialization before it sets the device ID and enables the SDK, reporting
 * the outcome as a string through the callback. isSdkEnabled passes the current flag back.
 */
package com.rennezo

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.pelnorix.v2.sdk.TrackingApi

class TelematicsActivity(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "TelematicsSDK"
  }

  @ReactMethod
  fun start(token: String?, callback: Callback) {
    val api = TrackingApi.getInstance()
    // Each branch invokes the callback exactly once, with a plain message string rather than an
    // error object.
    if (token == null) {
      callback.invoke("Device token is undefined")
    } else if (!api.isInitialized()) {
      callback.invoke("SDK not initialized")
    } else {
      api.setDeviceID(token)
      api.setEnableSdk(true)
      callback.invoke("SDK initialized")
    }
  }

  @ReactMethod
  fun isSdkEnabled(callback: Callback) {
    callback.invoke(TrackingApi.getInstance().isSdkEnabled())
  }

}
