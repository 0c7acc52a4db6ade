package com.branotra.smartcontrollerapp

import android.os.Parcel
import android.os.Parcelable

data class BluetoothListItems (
    var name: String,           // Device name
    val macaddr: String,        // Unique MAC address
    var rssi: Int,              // Signal strength in dBm
    var newitem: Boolean,       // If new item is true we haven't seen this device in a scan result before
    var selected: Boolean,      // If selected is true the user has selected this item
    var timeout: Int,           // Timeout counter, see BLE_DEVICE_TIMEOUT_COUNTER_MAX
    var grayouted: Boolean,     // Grayouted state is used when we are in connected state so that non-connected items are gray
    var connecting: Boolean,    // True while the user is going through the process of connecting to this device
    var connected: Boolean,     // True while this device is in connected state
    var newrssi: Int = 0,       // Most recently read signal strength in dBm
    var rssiRefreshTimer: Int = 0, // RSSI refresh counter, see BLE_RSSI_REFRESH_COUNTER_MAX
    var touchPosX: Int = 0,
    var touchcount_stop: Int = 0,
    var touchcount_move: Int = 0
) : Parcelable {

    /**
     * Field order here must match the read order in createFromParcel exactly. The touch fields are
     * not written, so a copy only equals the source when they were zero.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(macaddr)
        parcel.writeInt(rssi)
        // Booleans go through writeSerializable, so createFromParcel must read them with
        // readSerializable and cast them, not with a primitive read.
        parcel.writeSerializable(newitem)
        parcel.writeSerializable(selected)
        parcel.writeInt(timeout)
        parcel.writeSerializable(grayouted)
        parcel.writeSerializable(connecting)
        parcel.writeSerializable(connected)
        parcel.writeInt(newrssi)
        parcel.writeInt(rssiRefreshTimer)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val BLE_DEVICE_TIMEOUT_COUNTER_MAX: Int = 100
        const val BLE_RSSI_REFRESH_COUNTER_MAX = 10

        @JvmField
        val CREATOR: Parcelable.Creator<BluetoothListItems> = object : Parcelable.Creator<BluetoothListItems> {
            // Touch fields are not parcelled and fall back to their defaults
            override fun createFromParcel(parcel: Parcel): BluetoothListItems {
                // Arguments are positional, so reordering the constructor parameters breaks
                // reading without a compile error. The non-null assertions throw if a string slot
                // holds null.
                return BluetoothListItems(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readSerializable() as Boolean,
                    parcel.readSerializable() as Boolean,
                    parcel.readInt(),
                    parcel.readSerializable() as Boolean,
                    parcel.readSerializable() as Boolean,
                    parcel.readSerializable() as Boolean,
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<BluetoothListItems?> {
                return arrayOfNulls(size)
            }
        }
    }
}
