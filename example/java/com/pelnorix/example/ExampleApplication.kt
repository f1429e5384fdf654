package com.pelnorix.example

import android.Manifest
import android.app.Application
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.TrackingStateListener
import com.pelnorix.v2.sdk.server.stub.BackendStubServer
import com.rennezo.TelematicsActivity
import com.rennezo.TelematicsPackage
import org.robolectric.Shadows.shadowOf

/**
 * The example host app: what an app embedding the SDK does when it starts. It runs under
 * Robolectric (see ExampleRun), so the backend is the stand-in server on loopback and the user's
 * permission grants are given through the shadow application.
 */
class ExampleApplication : Application() {

    val server = BackendStubServer()

    override fun onCreate() {
        super.onCreate()
        // On a device the manifest's androidx.startup provider has done this before onCreate;
        // Robolectric creates no provider up front.
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
        server.start()
        System.setProperty(BackendStubServer.SERVER_PROPERTY, server.baseUrl)
        println("backend stand-in at ${server.baseUrl}")

        val api = TrackingApi.getInstance()
        api.initialize(this, Settings().stopTrackingTimeout(Settings.stopTrackingTimeLow))
        shadowOf(this).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        api.registerCallback(object : TrackingStateListener {
            override fun onStartTracking() = println("TrackingStateListener.onStartTracking()")
            override fun onStopTracking() = println("TrackingStateListener.onStopTracking()")
        })

        // A React Native host registers the package; JS then finds the module by its name.
        val module = TelematicsPackage().createNativeModules(ReactApplicationContext(this))
            .single { it.name == "TelematicsSDK" } as TelematicsActivity
        module.start("example-device", Callback { println("TelematicsSDK.start -> ${it.joinToString()}") })
        module.isSdkEnabled(Callback { println("TelematicsSDK.isSdkEnabled -> ${it.joinToString()}") })
    }
}
