/*
 * Wraps one BLE device address around a lazily created BLEConnCore and turns the core's callbacks
 * into open hooks that a subclass overrides, plus a local broadcast of each status change.
 * setApplicationContext must run before Connect, because the core is built with appcontext and
 * broadcasts are sent only once the broadcast manager exists. The adapter methods drop the core
 * when Bluetooth turns off and rebuild it through Connect when it turns back on.
 */
package com.branotra.smartcontrollerapp

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import java.util.UUID

open class BLEConnection(devaddr : String) {
    //BLE Connection Core
    var mBLEConnCore : BLEConnCore? = null
    //Device address
    val addr : String get(){ return device_addr}
    val device_addr : String = devaddr
    //Application Context
    var appcontext: Context? = null
    //Broadcasr Manager
    var mBroadcastManager : LocalBroadcastManager? = null
    //BT Status
    var stat : Int = 0
    val state : Int get(){return stat}

    var notify_characteristicuuid : UUID? = null
    var notify_serviceuuid : UUID? = null



    open fun rssi_received(rssi : Int){}
    //Should override in a child class
    open fun data_received(data : ByteArray?){

    }

    open fun stat_changed(stat : Int){

    }

    fun setApplicationContext(context : Context?){
        appcontext = context
        // Because of the !!, a null context throws here, after appcontext has already been set to
        // null.
        mBroadcastManager = LocalBroadcastManager.getInstance(appcontext!!)

    }

    open fun Connect(){
        // Repeated calls do nothing while a core exists; setBTAdapterDisable clears the core so
        // that a later Connect builds a new one.
        if(mBLEConnCore == null) {
            mBLEConnCore = BLEConnCore(device_addr, appcontext)
            mBLEConnCore!!.setCallback(bleConnCoreCallback)
            mBLEConnCore!!.Connect()
        }

    }
    open fun Disconnect(){
        if(mBLEConnCore != null) {
            // The core reference is kept after Disconnect, so a later Connect on this object does
            // nothing unless the core has been cleared.
            mBLEConnCore!!.Disconnect()
        }
    }

    fun requestReadRSSI(){
        if(mBLEConnCore != null){
            mBLEConnCore!!.requestRSSI()
        }
    }


    fun setNotification(serviceuuid: UUID, characteristicuuid: UUID){
        if(mBLEConnCore != null){
            if (notify_characteristicuuid != null){
            }

            notify_serviceuuid = serviceuuid
            notify_characteristicuuid = characteristicuuid
            mBLEConnCore!!.setNotification(serviceuuid, characteristicuuid)
        }
    }


    fun senddata(data: ByteArray, serviceuuid: UUID, characteristicuuid : UUID){
        if(mBLEConnCore != null){
            mBLEConnCore!!.send_data(data, serviceuuid, characteristicuuid)
        }
    }

    /**
     * Only the stored UUIDs are cleared; nothing is sent to the core.
     */
    fun clearNotification(){
        notify_serviceuuid = null
        notify_characteristicuuid =null
    }

    fun setBTAdapterDisable(){
        stat = BT_Device_Connector_Status.STAT_BT_ADAPTER_DISABLE
        if(mBLEConnCore != null){
            mBLEConnCore!!.Disconnect()
            mBLEConnCore = null
        }
        stat_changed(stat)
    }
    fun setBTAdapterEnable(){
        // Reconnects only when the last recorded status is the adapter-disabled one, so a
        // connection in any other state is left alone.
        if(stat == BT_Device_Connector_Status.STAT_BT_ADAPTER_DISABLE){
            Connect()
        }

    }

    /**
     * Built at construction and handed to each new core in Connect, so every core event passes
     * through this object.
     */
    val bleConnCoreCallback : BLEConnCore.BLEConnCoreCallback = object : BLEConnCore.BLEConnCoreCallback(){
        override fun core_stat_changed(gstat: Int) {
            stat = gstat
            // A retry status drops the core and reconnects
            if(stat == BT_Device_Connector_Status.STAT_CONNECT_RETRY) {
                // The core is cleared first because Connect skips when a core exists. stat_changed
                // still reports the retry status after the new Connect has started.
                mBLEConnCore = null
                Connect()
            }
            stat_changed(gstat)
            if(mBroadcastManager != null) {
                val intent: Intent = Intent()
                // Receivers filter by address: for a device at address A the action is "BT_DEV_" +
                // A, and the new status is in the STAT extra.
                intent.action = "BT_DEV_" + device_addr
                intent.putExtra("STAT", stat)
                mBroadcastManager!!.sendBroadcast(intent)
            }
        }

        override fun core_rssi_received(rssi: Int) {
            rssi_received(rssi)
        }

        override fun core_data_received(data: ByteArray?){
            data_received(data)
        }
    }
    /**
     * Reads the characteristic's current value and passes it to the same data_received hook that
     * the core callback uses.
     */
    fun char_received(characteristic : BluetoothGattCharacteristic){
        val rx_value = characteristic.getValue()
        data_received(rx_value)
    }



}
