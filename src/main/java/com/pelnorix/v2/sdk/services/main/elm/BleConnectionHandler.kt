package com.pelnorix.v2.sdk.services.main.elm

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.LoggingUtils
import com.pelnorix.v2.sdk.utils.NotificationUtils
import com.pelnorix.v2.sdk.utils.SdkNotificationUtils
import java.util.UUID

/**
 * The link to the vehicle adapters linked to the account, owned by SdkService. The adapter is
 * reached through the characteristics its GATT discovery offers: the first writable one carries the
 * requests, the first notifying one the replies. settings.isElmDeviceConnected follows the link, and
 * onElmConnected is called on each change of it.
 */
@SuppressLint("MissingPermission")
internal class BleConnectionHandler(
    private val context: Context,
    private val settings: SdkSettings,
    private val onElmConnected: (Boolean) -> Unit
) {
    private val tag = BleConnectionHandler::class.java.simpleName

    /** The adapter state by name ("STATE_ON", "STATE_OFF", ...), kept current by the state receiver. */
    @Volatile
    var bluetoothState: String? = null
        private set

    /** Replies of the adapter as text, as they arrive. */
    @Volatile
    var onDataReceived: ((String) -> Unit)? = null

    private var linkedAddresses: List<String> = emptyList()
    private val gatts = mutableMapOf<String, BluetoothGatt>()
    private var connectedGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var stateReceiver: BroadcastReceiver? = null

    init {
        // No link exists yet; a value stored by an earlier process is stale.
        settings.isElmDeviceConnected = false
    }

    fun registerBluetoothStateChanged() {
        stateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onBluetoothState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
            }
        }
        context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        onBluetoothState(BluetoothUtils.getBluetoothAdapter(context)?.state ?: BluetoothAdapter.STATE_OFF)
    }

    fun unregisterBluetoothStateChanged() {
        stateReceiver?.let { context.unregisterReceiver(it) }
        stateReceiver = null
    }

    private fun onBluetoothState(state: Int) {
        bluetoothState = when (state) {
            BluetoothAdapter.STATE_ON -> "STATE_ON"
            BluetoothAdapter.STATE_OFF -> "STATE_OFF"
            BluetoothAdapter.STATE_TURNING_ON -> "STATE_TURNING_ON"
            BluetoothAdapter.STATE_TURNING_OFF -> "STATE_TURNING_OFF"
            else -> null
        }
        LoggingUtils.write(context, tag, "Bluetooth state $bluetoothState")
        if (state == BluetoothAdapter.STATE_ON) {
            NotificationUtils.cancelNotification(context, SdkNotificationUtils.SDK_BLUETOOTH_SERVICE_ID)
            initializeDeviceListeners()
        } else if (state == BluetoothAdapter.STATE_OFF) {
            disconnect()
            close()
            SdkNotificationUtils.createBluetoothNotification(context)
        }
    }

    /** The Bluetooth addresses of the adapters to connect to, from the account's vehicles. */
    fun setLinkedDevices(addresses: List<String>) {
        LoggingUtils.write(context, tag, "linked adapters $addresses")
        synchronized(this) { linkedAddresses = addresses }
        if (bluetoothState == "STATE_ON") initializeDeviceListeners()
    }

    /** Opens a GATT link to each linked adapter not opened yet; it connects once the adapter is in range. */
    @Synchronized
    fun initializeDeviceListeners() {
        val adapter = BluetoothUtils.getBluetoothAdapter(context) ?: return
        for (address in linkedAddresses) {
            if (gatts.containsKey(address)) continue
            try {
                adapter.getRemoteDevice(address).connectGatt(context, true, gattCallback)?.let { gatts[address] = it }
            } catch (e: Exception) {
                LoggingUtils.write(context, tag, "connectGatt($address) failed, e=$e")
            }
        }
    }

    @Synchronized
    fun disconnect() {
        gatts.values.forEach { it.disconnect() }
    }

    /** Releases the links; one still connected counts as disconnected, since a closed link reports nothing more. */
    @Synchronized
    fun close() {
        gatts.values.forEach { it.close() }
        gatts.clear()
        if (connectedGatt != null) onLinkLost()
    }

    /** Writes one request line to the adapter; false when no writable characteristic is known. */
    @Synchronized
    fun send(command: String): Boolean {
        val gatt = connectedGatt ?: return false
        val characteristic = writeCharacteristic ?: return false
        characteristic.value = "$command\r".toByteArray()
        return gatt.writeCharacteristic(characteristic)
    }

    @Synchronized
    private fun onLinkLost() {
        connectedGatt = null
        writeCharacteristic = null
        setConnected(false)
    }

    private fun setConnected(isConnected: Boolean) {
        if (settings.isElmDeviceConnected == isConnected) return
        settings.isElmDeviceConnected = isConnected
        LoggingUtils.write(context, tag, "isElmDeviceConnected = $isConnected")
        onElmConnected(isConnected)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized(this@BleConnectionHandler) { connectedGatt = gatt }
                setConnected(true)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == connectedGatt) {
                onLinkLost()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val characteristics = gatt.services.flatMap { it.characteristics }
            synchronized(this@BleConnectionHandler) {
                writeCharacteristic = characteristics.firstOrNull {
                    it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                }
            }
            val notifying = characteristics.firstOrNull {
                it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            } ?: return
            gatt.setCharacteristicNotification(notifying, true)
            notifying.getDescriptor(CLIENT_CONFIG)?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(it)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            characteristic.value?.let { onDataReceived?.invoke(String(it)) }
        }
    }

    companion object {
        // The standard descriptor that switches a characteristic's notifications on.
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
