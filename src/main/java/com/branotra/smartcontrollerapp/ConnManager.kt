/*
 * Keeps one BLE connection object per device address and forwards connect, disconnect, callback
 * and send requests to the entry whose address matches. A queue of pending connections advances
 * one step per tick in NewConnectionManagerClk. Each entry gets up to three connect attempts, and
 * success or failure is reported through a LocalBroadcastManager. A background AsyncTask ticks
 * about every 100 ms: it broadcasts "CLOCK", drives that queue, and watches the Bluetooth
 * adapter's enabled flag, notifying connections and the scanner when it turns off or back on.
 * Connect dereferences the context with !!, so setApplicationContext must run first; broadcasts
 * are skipped while the manager is null.
 */
package com.branotra.smartcontrollerapp

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.support.v4.content.LocalBroadcastManager

/**
 * The UI and the monitor task both use the connection lists, so each method that searches or
 * indexes them holds this object's lock.
 */
class ConnManager() {
    /**
     * Live connections, at most one per address because Connect checks SearchConnection before
     * adding; this class only touches the list inside synchronized methods.
     */
    val mBLEconnections: MutableList<BPWcommand> = ArrayList()
    val mBLEScanner: BLEScanner = BLEScanner()
    var appcontext: Context? = null
    var mBTAdapterMonitorTask: BluetoothAdapterStatChecker? = null
    var mBroadcastManager: LocalBroadcastManager? = null

    fun setApplicationContext(context: Context?) {
        appcontext = context
        // The !! makes a null context throw here instead of leaving the broadcast manager unset.
        mBroadcastManager = LocalBroadcastManager.getInstance(appcontext!!)
    }

    fun startBTAdapterMonitor() {
        mBTAdapterMonitorTask = BluetoothAdapterStatChecker()
        // Runs on the shared thread pool rather than the default serial executor, so the endless
        // loop in doInBackground does not block other AsyncTasks.
        mBTAdapterMonitorTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun stopBTAdapterMonitor() {
        if (mBTAdapterMonitorTask != null) {
            // cancel(false) does not interrupt the sleep; the loop sees isCancelled within about
            // one 100 ms tick and returns.
            mBTAdapterMonitorTask!!.cancel(false)
        }
    }

    @Synchronized
    fun Connect(devaddr: String) {
        // A duplicate address is ignored; the new entry is only added after its Connect() has been
        // issued.
        if (SearchConnection(devaddr) == -1) {
            val new_bt_con: BPWcommand = BPWcommand(devaddr)
            new_bt_con.setApplicationContext(appcontext!!)
            new_bt_con.Connect()
            this.mBLEconnections.add(new_bt_con)
        }
    }

    @Synchronized
    fun Disconnect(devaddr: String) {
        val found_index: Int = SearchConnection(devaddr)
        if (found_index != -1) {
            // The entry is told to disconnect before it is dropped, so it can still be reached
            // while tearing down.
            mBLEconnections[found_index].Disconnect()
            mBLEconnections.removeAt(found_index)
        }
    }

    @Synchronized
    fun SearchConnection(devaddr: String) : Int {
        // On an empty list the range 0..-1 is empty, so the loop does not run and -1 comes back;
        // the lock is reentrant, so synchronized callers can call this.
        for (searchcnt in 0..this.mBLEconnections.size-1) {
            val item = this.mBLEconnections[searchcnt]
            if (item.addr == devaddr) {
                return searchcnt
            }
        }
        return -1
    }

    @Synchronized
    fun DisconnectAll() {
        // Always takes index 0, so removals never shift an index still to be visited.
        while (this.mBLEconnections.size != 0) {
            this.mBLEconnections[0].Disconnect()
            this.mBLEconnections.removeAt(0)
        }
    }

    @Synchronized
    fun getStatus(devaddr: String) : Int {
        val index = SearchConnection(devaddr)
        // -1 means the address has no connection; otherwise the entry's own state value is
        // returned.
        var status: Int = -1
        if (index != -1) {
            status = this.mBLEconnections[index].state
        }
        return status
    }

    fun setCallBack(callbacktype: Int, callback: Void?) {

    }

    @Synchronized
    fun setCommandCallback(devaddr: String, callback: BPWcommand.CommandReceiverCallback) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].setCommCommandListener(callback)
        }
    }

    @Synchronized
    fun clearCommandCallback(devaddr: String) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].clearCommCommandListener()
        }
    }

    @Synchronized
    fun setRSSICallback(devaddr: String, callback: BPWcommand.RSSIReceiverCallback) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].setRSSIReceiverCallback(callback)
        }
    }

    @Synchronized
    fun clearRSSICallback(devaddr: String) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].clearRSSIReceiverCallback()
        }
    }

    @Synchronized
    fun requestGetRSSI(devaddr: String) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].requestReadRSSI()
        }
    }

    @Synchronized
    fun SendCommand_BPW(devaddr: String, commanddata: ByteArray) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].send_command_bpw(commanddata, commanddata.size)
        }
    }

    @Synchronized
    fun SendCommand_KSB(devaddr: String, commanddata: ByteArray) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].send_command_ksb(commanddata, commanddata.size)
        }
    }

    /**
     * The burst variants call the same send method with the same arguments as SendCommand_BPW and
     * SendCommand_KSB.
     */
    @Synchronized
    fun SendCommand_BPW_Burst(devaddr: String, commanddata: ByteArray) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].send_command_bpw(commanddata, commanddata.size)
        }
    }

    @Synchronized
    fun SendCommand_KSB_Burst(devaddr: String, commanddata: ByteArray) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].send_command_ksb(commanddata, commanddata.size)
        }
    }

    @Synchronized
    fun SendCommand_BPW_NoResponse(devaddr: String, commanddata: ByteArray) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].send_command_bpw(commanddata, commanddata.size, 7)
        }
    }

    @Synchronized
    fun ResetCommandCache(devaddr: String) {
        val index = SearchConnection(devaddr)
        if (index != -1) {
            this.mBLEconnections[index].clear_sendqueue()
        }
    }

    /**
     * The scanner calls below touch no connection list, so they take no lock.
     */
    fun startBLEscanner() {
        mBLEScanner.startLEscan()
    }

    fun stopBLEscanner() {
        mBLEScanner.stopLEscan()
    }

    fun setBLEscannerOptions(automode: Int, randomMode: Int) {
        mBLEScanner.setStatLEScanner(automode, randomMode)
    }

    fun setBLEscannerCallback(callback: BLEScanner.BLEscanResultCallback) {
        mBLEScanner.setScanResultCallback(callback)
    }

    fun clearBLEscannerCallback() {
        mBLEScanner.clearScanResultCallback()
    }

    @Synchronized
    private fun onBTAdapterStatusDisabled() {
        // Every connection is marked adapter-disabled first, then the app and the scanner are
        // told.
        for (std_index in 0..(mBLEconnections.size-1)) {
            mBLEconnections[std_index].setBTAdapterDisable()
        }
        if (mBroadcastManager != null) {
            val local_intent: Intent = Intent()
            local_intent.setAction("BT_ADP_STAT")
            local_intent.putExtra("BT_ADP_STAT", bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_DISABLE)
            mBroadcastManager!!.sendBroadcast(local_intent)
        }
        mBLEScanner.switchBLEAdapterStatus(bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_DISABLE)
    }

    @Synchronized
    private fun onBTAdapterStatusEnabled(s_pos: Int) : Int {
        var std_index : Int = s_pos
        while (std_index <= (mBLEconnections.size-1)) {
            if (mBLEconnections[std_index].stat == BT_Device_Connector_Status.STAT_BT_ADAPTER_DISABLE) {
                mBLEconnections[std_index].setBTAdapterEnable()
                return std_index
            } else if (mBLEconnections[std_index].stat == BT_Device_Connector_Status.STAT_CONNECT_RETRY) {
                mBLEconnections[std_index].setBTAdapterEnable()
                return std_index
            }
            std_index++
        }
        if (mBroadcastManager != null) {
            val local_intent: Intent = Intent()
            local_intent.setAction("BT_ADP_STAT")
            local_intent.putExtra("BT_ADP_STAT", bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_ENABLE)
            mBroadcastManager!!.sendBroadcast(local_intent)
        }
        mBLEScanner.switchBLEAdapterStatus(bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_ENABLE)
        return -1
    }

    @Synchronized
    fun AddnewConnectionItem(devaddr: String, devname: String, mode: Int = 0) {
        val index = SearchConnection(devaddr)
        if (index == -1) {
            if (SearchNewConnectionList(devaddr) == -1) {
                var add_new_item: NewConnection_Structure = NewConnection_Structure(devaddr, devname, NEW_CONNECTION_MANAGER_STAT_WAIT, 0, mode)
                NewConnection_Stack.add(add_new_item)
            }
        }
    }

    @Synchronized
    fun SearchNewConnectionList(devaddr: String) : Int {
        for (searchcnt in 0..(NewConnection_Stack.size -1)) {
            val item = NewConnection_Stack[searchcnt]
            if (item.devaddr == devaddr) {
                return searchcnt
            }
        }
        return -1
    }

    /**
     * Not synchronized, so the size may change right after it is read.
     */
    fun getNewConnectionListItemCount() : Int {
        return this.NewConnection_Stack.size
    }

    @Synchronized
    fun NewConnectionManagerClk() {
        if (NewConnection_Stack.size != 0) {
            val dat: NewConnection_Structure = NewConnection_Stack.get(0)
            var status = getStatus(dat.devaddr)
            // Whatever stage the head is at, a connected state sends it straight to the
            // CONNECTED branch on this same tick.
            if (status == BT_Device_Connector_Status.STAT_CONNECTED) {
                dat.status = NEW_CONNECTION_MANAGER_STAT_CONNECTED
            }
            when(dat.status) {
                NEW_CONNECTION_MANAGER_STAT_WAIT -> {
                    Connect(dat.devaddr)
                    dat.status = NEW_CONNECTION_MANAGER_STAT_CONNECTING_1
                    dat.timeoutCounter = 0
                }
                NEW_CONNECTION_MANAGER_STAT_CONNECTING_1 -> {
                    ++dat.timeoutCounter
                    if (dat.timeoutCounter >= NEW_CONNECTION_MANAGER_COUNT_TIMEOUT) {
                        // Connect skips addresses already in the list, so the old entry must be
                        // removed first or the retry would do nothing.
                        Disconnect(dat.devaddr)
                        Connect(dat.devaddr)
                        dat.status = NEW_CONNECTION_MANAGER_STAT_CONNECTING_2
                        dat.timeoutCounter = 0
                    }
                }
                NEW_CONNECTION_MANAGER_STAT_CONNECTING_2 -> {
                    ++dat.timeoutCounter
                    if (dat.timeoutCounter >= NEW_CONNECTION_MANAGER_COUNT_TIMEOUT) {
                        Disconnect(dat.devaddr)
                        Connect(dat.devaddr)
                        dat.status = NEW_CONNECTION_MANAGER_STAT_CONNECTING_3
                        dat.timeoutCounter = 0
                    }
                }
                NEW_CONNECTION_MANAGER_STAT_CONNECTING_3 -> {
                    ++dat.timeoutCounter
                    if (dat.timeoutCounter >= NEW_CONNECTION_MANAGER_COUNT_TIMEOUT) {
                        // After the third timeout no new attempt is made; the next tick reports
                        // the failure.
                        Disconnect(dat.devaddr)
                        dat.status = NEW_CONNECTION_MANAGER_STAT_ERROR
                    }
                }
                NEW_CONNECTION_MANAGER_STAT_CONNECTED -> {
                    if (mBroadcastManager != null) {
                        var local_intent = Intent()
                        local_intent.setAction("BT_NEW_CON_MANAGER")
                        local_intent.putExtra("BT_DEV_CONNECTED", true)
                        local_intent.putExtra("MAC_ADDR", dat.devaddr)
                        local_intent.putExtra("DEV_NAME", dat.devname)
                        local_intent.putExtra("BT_CONN_MODE", dat.mode)
                        mBroadcastManager!!.sendBroadcast(local_intent)
                    }
                    // Removing the head lets the next queued device start on the following tick.
                    NewConnection_Stack.removeAt(0)
                }
                NEW_CONNECTION_MANAGER_STAT_ERROR -> {
                    if (mBroadcastManager != null) {
                        var local_intent = Intent()
                        local_intent.setAction("BT_NEW_CON_MANAGER")
                        local_intent.putExtra("BT_DEV_CONNECTED", false)
                        local_intent.putExtra("MAC_ADDR", dat.devaddr)
                        local_intent.putExtra("DEV_NAME", dat.devname)
                        mBroadcastManager!!.sendBroadcast(local_intent)
                    }
                    // Disconnect is a no-op when the address is already gone, so this is harmless
                    // after the CONNECTING_3 timeout.
                    Disconnect(dat.devaddr)
                    NewConnection_Stack.removeAt(0)
                }
            }
        }
    }

    /**
     * One pending device: status holds a NEW_CONNECTION_MANAGER_STAT_* value and timeoutCounter
     * counts ticks spent in the current connecting stage.
     */
    inner class NewConnection_Structure constructor(addr: String, name: String, stat: Int, counter: Int, val mode: Int) {
        val devaddr: String = addr
        val devname: String = name
        var status: Int = stat
        var timeoutCounter: Int = counter
    }

    /**
     * Used first-in first-out: items are appended and always taken from index 0.
     */
    val NewConnection_Stack: MutableList<NewConnection_Structure> = ArrayList()
    var rssi_request_timing_counter: Int = 0
    inner class BluetoothAdapterStatChecker : AsyncTask<Void, Int, Void>() {
        /**
         * Zero means idle. An off-to-on change sets it to 1, and the same tick raises it to 2.
         * Re-enabling starts when it reaches 10, eight ticks later, about 0.8 s after the adapter
         * reports enabled.
         */
        var BT_restart_counter: Int = 0
        /**
         * Starts false, so an adapter that is already on when the task starts is treated as just
         * switched on.
         */
        var old_BT_Adapter_Stat: Boolean = false
        /**
         * Index where the next onBTAdapterStatusEnabled call resumes; reset to 0 once a pass
         * finishes.
         */
        var conn_lastpos: Int = 0

        override fun doInBackground(vararg params: Void?) : Void? {
            while (isCancelled() != true) {
                Thread.sleep(100L)
                // Rechecked after the sleep so a task cancelled mid-sleep does not run one more
                // tick.
                if (isCancelled()) {
                    break
                }
                if (mBroadcastManager != null) {
                    var intent: Intent = Intent()
                    intent.setAction("CLOCK")
                    mBroadcastManager!!.sendBroadcast(intent)
                }

                NewConnectionManagerClk()
                if (old_BT_Adapter_Stat != BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    old_BT_Adapter_Stat = BluetoothAdapter.getDefaultAdapter().isEnabled()
                    if (old_BT_Adapter_Stat == true) {
                        BT_restart_counter = 1
                    } else {
                        // Stops any re-enable pass that was still in progress when the adapter
                        // went off again.
                        BT_restart_counter = 0
                        onBTAdapterStatusDisabled()
                    }
                }

                if (BT_restart_counter != 0) {
                    ++BT_restart_counter
                    if (BT_restart_counter >= 10) {
                        conn_lastpos = onBTAdapterStatusEnabled(conn_lastpos)
                        if (conn_lastpos == -1) {
                            conn_lastpos = 0
                            BT_restart_counter = 0
                        }
                    }
                }
            }
            return null
        }

    }

    companion object {
        private const val DEBUG_MODE = false

        const val NEW_CONNECTION_MANAGER_STAT_WAIT : Int = 0
        const val NEW_CONNECTION_MANAGER_STAT_CONNECTING_1: Int = 1
        const val NEW_CONNECTION_MANAGER_STAT_CONNECTING_2: Int = 2
        const val NEW_CONNECTION_MANAGER_STAT_CONNECTING_3: Int = 3
        const val NEW_CONNECTION_MANAGER_STAT_CONNECTED: Int = 11
        const val NEW_CONNECTION_MANAGER_STAT_ERROR: Int = 12

        const val NEW_CONN_MODE_NORMAL: Int = 0
        const val NEW_CONN_MODE_CONFIG: Int = 1

        /**
         * Counted in 100 ms monitor ticks, so 30 ticks is about three seconds per connecting
         * stage.
         */
        const val NEW_CONNECTION_MANAGER_COUNT_TIMEOUT = 30 // about 3.0 - 3.5 sec
    }
}
