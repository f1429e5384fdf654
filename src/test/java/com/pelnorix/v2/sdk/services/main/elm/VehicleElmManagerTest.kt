/*
 * Exercises VehicleElmManager and BleConnectionHandler together over a Robolectric GATT connection
 * to a registered vehicle device. Setup registers a vehicle and its device MAC on the
 * BackendStubServer, wires the handler into the manager as the service controller does, registers
 * for Bluetooth state broadcasts and loads the vehicles. It then idles the main looper so the
 * manager opens a GATT connection to that MAC. Tests drive the connection by simulating state
 * changes and characteristic notifications on the shadow GATT, idling the looper after each so the
 * queued work runs. They check the connection flag and notification, and the order and content of
 * ELM commands.
 */
package com.pelnorix.v2.sdk.services.main.elm

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.google.gson.JsonParser
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.server.stub.BackendStubServer
import com.pelnorix.v2.sdk.services.main.elm.managers.VehicleElmManager
import com.pelnorix.v2.sdk.utils.SdkNotificationUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class VehicleElmManagerTest {
    private val mac = "00:11:22:33:44:55"
    private val server = BackendStubServer()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var settings: SdkSettings
    private lateinit var adapter: BluetoothAdapter
    private lateinit var manager: VehicleElmManager
    private lateinit var handler: BleConnectionHandler
    /**
     * Records each value the handler reports through its callback, in order.
     */
    private val connected = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        server.start()
        // Set before any RestApi is created, so the manager's requests go to the local server.
        System.setProperty(BackendStubServer.SERVER_PROPERTY, server.baseUrl)
        server.addVehicle("car-1")
        server.addVehicleDevice("car-1", mac)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BluetoothUtils.mBluetoothAdapter = null
        adapter = BluetoothUtils.getBluetoothAdapter(app)!!
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        settings = SdkSettings(app).apply { setDeviceId("device-1") }
        // wired as SdkServiceController.registerBleConnectionHandler does
        manager = VehicleElmManager(app, Looper.getMainLooper(), settings, RestApi(app))
        handler = BleConnectionHandler(app, settings) { connected += it }
        manager.connectionHandler = handler
        handler.registerBluetoothStateChanged()
        // Loading vehicles and devices from the server is what leads to the GATT connection that
        // gatt() looks up; the idle below runs the queued steps.
        manager.initRegisteredVehiclesAndDevices()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        handler.unregisterBluetoothStateChanged()
        server.stop()
        System.clearProperty(BackendStubServer.SERVER_PROPERTY)
    }

    /**
     * Exactly one GATT connection to the device is expected after setup; single() throws
     * otherwise.
     */
    private fun gatt(): BluetoothGatt = shadowOf(adapter.getRemoteDevice(mac)).bluetoothGatts.single()

    private fun simulate(state: Int) {
        // Reports a successful status with the new state to the GATT callback, then runs whatever
        // the callback queued on the main looper.
        shadowOf(adapter.getRemoteDevice(mac)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bluetoothOffDisconnectsAndShowsNotification() {
        val gatt = gatt()
        simulate(BluetoothProfile.STATE_CONNECTED)
        // The shadow state and the enabled flag are both set before the broadcast, so any check of
        // the adapter in the receiver agrees with EXTRA_STATE.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        shadowOf(adapter).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("STATE_OFF", handler.bluetoothState)
        assertFalse(settings.isElmDeviceConnected)
        // true from the connection above, then false from Bluetooth turning off, with no other
        // reports.
        assertEquals(listOf(true, false), connected)
        assertTrue(shadowOf(gatt).isClosed)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(nm).getNotification(SdkNotificationUtils.SDK_BLUETOOTH_SERVICE_ID))
    }

    @Test
    fun dueRequestsAreSentOneByOneAndRepliesGathered() {
        // Request settings from the server: 010D every 1000 ms and 010C every 5000 ms.
        server.elmRequestSettings = JsonParser.parseString(
            """{"Requests":[{"Command":"010D","IntervalMs":1000},{"Command":"010C","IntervalMs":5000}]}"""
        ).asJsonObject
        val gatt = gatt()
        // A writable, notifying characteristic inside a discoverable service gives the manager a
        // channel for commands and replies.
        val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(),
            BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) })
        simulate(BluetoothProfile.STATE_CONNECTED)
        val requests = manager.dataRequestManager
        // The last bytes written to the GATT, which is the command just sent with its trailing
        // carriage return.
        fun written() = String(shadowOf(gatt).latestWrittenBytes)
        // Sets the characteristic's value and delivers it as a notification, the way an adapter's
        // reply arrives.
        fun reply(text: String) {
            characteristic.value = text.toByteArray()
            @Suppress("DEPRECATION")
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // At time 10000 both commands are due; 010D is written first and 010C waits until its
        // reply is complete.
        requests.requestVehicleData(10_000, 12f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("010D\r", written())
        reply("41 0D 0C\r")
        // A reply can arrive in parts; the next command is written only after the ">" prompt.
        reply("\r>")
        assertEquals("010C\r", written())
        reply("41 0C 1A F8\r\r>")
        // Replies are gathered as command=reply pairs joined by ';', with carriage returns and the
        // prompt removed.
        assertEquals("010D=41 0D 0C;010C=41 0C 1A F8", requests.currentVehicleData)

        requests.clearCurrentVehicleData()
        assertNull(requests.currentVehicleData)
        // At 10500 neither command is due again yet, so nothing new is written and the latest
        // write is still the earlier 010C.
        requests.requestVehicleData(10_500, 12f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("010C\r", written())
        // At 11000, 1000 ms after its last request, 010D is due again while 010C is not.
        requests.requestVehicleData(11_000, 12f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("010D\r", written())
    }
}
