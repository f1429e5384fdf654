/*
 * Holds one Bluetooth device with its signal strength, connection flag, name and MAC address, and
 * makes it Parcelable so it can be passed through a Parcel. Equality and hashing use only the MAC
 * address, so two instances with the same address count as the same device even if rssi or state
 * differ.
 */
package com.pelnorix.v2.sdk.services.main.elm

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

class ElmDevice() : Parcelable {
    var device: BluetoothDevice? = null
    var rssi: Int = 0
    var connectedState = false
    var deviceName: String? = null
    var deviceMacAddress: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        device = parcel.readParcelable(BluetoothDevice::class.java.classLoader)
        rssi = parcel.readInt()
        connectedState = parcel.readByte() != 0.toByte()
        deviceName = parcel.readString()
        deviceMacAddress = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(device, flags)
        parcel.writeInt(rssi)
        // The boolean is carried as one byte, 1 for true and 0 for false, which the constructor
        // turns back by testing against zero.
        parcel.writeByte(if (connectedState) 1 else 0)
        parcel.writeString(deviceName)
        parcel.writeString(deviceMacAddress)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ElmDevice

        // Two devices whose MAC addresses are both null also compare equal.
        if (deviceMacAddress != other.deviceMacAddress) return false

        return true
    }

    override fun hashCode(): Int {
        return deviceMacAddress?.hashCode() ?: 0
    }


    companion object CREATOR : Parcelable.Creator<ElmDevice> {
        override fun createFromParcel(parcel: Parcel): ElmDevice {
            return ElmDevice(parcel)
        }

        override fun newArray(size: Int): Array<ElmDevice?> {
            return arrayOfNulls(size)
        }
    }
}
