package com.branotra.smartcontrollerapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque
import java.util.UUID

/**
 * The GATT client for one device address.
 *
 * Connect connects over GATT and discovers the services, reporting status 1 (connecting),
 * 2 (discovering services) and 3 (connected) through core_stat_changed; a connection that drops
 * or fails reports 4, after which the owner builds a new core. Disconnect ends the connection
 * without a report. setNotification enables the characteristic's notifications and writes its
 * CCCD; send_data writes a characteristic. Notifications reach core_data_received and RSSI reads
 * core_rssi_received.
 *
 * The methods may be called from any thread. GATT allows one operation at a time, so writes and
 * RSSI reads wait in a queue for the previous one to finish. Every callback is delivered on the
 * main thread, and no data or RSSI after Disconnect.
 */
class BLEConnCore(addr: String, context: Context?) {

    open class BLEConnCoreCallback {
        open fun core_stat_changed(gstat: Int) {}
        open fun core_rssi_received(rssi: Int) {}
        open fun core_data_received(data: ByteArray?) {}
    }

    companion object {
        private const val Log_TAG = "BLEConnCore"
        const val STAT_CONNECTING = 1
        const val STAT_DISCOVERING = 2
        const val STAT_CONNECTED = 3
        const val STAT_RETRY = 4
    }

    private val device_addr = addr
    private val appcontext = context
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mCallback: BLEConnCoreCallback? = null
    private var mGatt: BluetoothGatt? = null
    private var closed = false

    // GATT operations waiting for the one in progress; each returns false when it cannot start
    private val operations = ArrayDeque<() -> Boolean>()
    private var busy = false

    fun setCallback(callback: BLEConnCoreCallback) {
        mCallback = callback
    }

    /**
     * A request that cannot even start (no adapter, a bad address, no GATT client) stays at
     * status 1, and the owner's connection timeout gives up on it.
     */
    fun Connect() {
        closed = false
        report(STAT_CONNECTING)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(device_addr)) return
        val device = adapter.getRemoteDevice(device_addr)
        val gatt = device.connectGatt(appcontext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        synchronized(this) { mGatt = gatt }
    }

    fun Disconnect() {
        val gatt: BluetoothGatt?
        synchronized(this) {
            closed = true
            gatt = mGatt
            mGatt = null
            operations.clear()
            busy = false
        }
        if (gatt != null) {
            gatt.disconnect()
            gatt.close()
        }
    }

    fun requestRSSI() {
        enqueue { gatt -> gatt.readRemoteRssi() }
    }

    fun setNotification(serviceuuid: UUID, characteristicuuid: UUID) {
        enqueue { gatt ->
            val characteristic = gatt.getService(serviceuuid)?.getCharacteristic(characteristicuuid)
            val descriptor = characteristic?.getDescriptor(bpw_defines.BPW_CCCD)
            if (characteristic == null || descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                false
            } else if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }
    }

    fun send_data(data: ByteArray, serviceuuid: UUID, characteristicuuid: UUID) {
        val value = data.copyOf()
        enqueue { gatt ->
            val characteristic = gatt.getService(serviceuuid)?.getCharacteristic(characteristicuuid)
            if (characteristic == null) {
                false
            } else if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(characteristic, value, characteristic.writeType) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.value = value
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(characteristic)
            }
        }
    }

    private fun enqueue(operation: (BluetoothGatt) -> Boolean) {
        synchronized(this) {
            val gatt = mGatt ?: return
            operations.add { operation(gatt) }
        }
        runNext()
    }

    private fun runNext() {
        while (true) {
            val operation: () -> Boolean
            synchronized(this) {
                if (busy || closed) return
                operation = operations.poll() ?: return
                busy = true
            }
            // A GATT stack may answer inside the call; operationDone then starts the next one.
            if (operation()) return
            Log.d(Log_TAG, "GATT operation not started: $device_addr")
            synchronized(this) { busy = false }
        }
    }

    private fun operationDone() {
        synchronized(this) { busy = false }
        runNext()
    }

    private fun report(stat: Int) {
        mainHandler.post { mCallback?.core_stat_changed(stat) }
    }

    private fun isCurrent(gatt: BluetoothGatt): Boolean {
        synchronized(this) { return !closed && gatt === mGatt }
    }

    private fun dropConnection(gatt: BluetoothGatt) {
        synchronized(this) {
            mGatt = null
            closed = true
            operations.clear()
        }
        gatt.close()
        report(STAT_RETRY)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (!isCurrent(gatt)) return
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                report(STAT_DISCOVERING)
                if (!gatt.discoverServices()) dropConnection(gatt)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                dropConnection(gatt)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (!isCurrent(gatt)) return
            if (status == BluetoothGatt.GATT_SUCCESS) report(STAT_CONNECTED) else dropConnection(gatt)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (isCurrent(gatt)) operationDone()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (isCurrent(gatt)) operationDone()
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            if (!isCurrent(gatt)) return
            if (status == BluetoothGatt.GATT_SUCCESS) mainHandler.post { if (isCurrent(gatt)) mCallback?.core_rssi_received(rssi) }
            operationDone()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (!isCurrent(gatt)) return
            val data = value.copyOf()
            // nothing reaches the owner once it has disconnected, even if it was already on its way
            mainHandler.post { if (isCurrent(gatt)) mCallback?.core_data_received(data) }
        }

        @Deprecated("Android before 13 delivers notifications here")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < 33) onCharacteristicChanged(gatt, characteristic, characteristic.value ?: return)
        }
    }
}
