/*
 * Registers the bridge with React Native. It supplies no view managers and one native module, a
 * TelematicsActivity built on the given context, which JavaScript reaches under the name
 * TelematicsSDK.
 */
package com.rennezo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class TelematicsPackage : ReactPackage {

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val mods = ArrayList<NativeModule>()
    mods.add(TelematicsActivity(reactContext))
    return mods
  }
}
