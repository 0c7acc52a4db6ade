/*
 * Runs a BLE scan filtered to one service UUID through the Nordic compat scanner and passes each
 * hit's device and RSSI to a registered BLEscanResultCallback. setStatLEScanner picks the mode
 * while the scanner is stopped. startLEscan then either starts one continuous scan or, in auto
 * mode, launches an AsyncTask that periodically stops and restarts it. ble_scanner_running_stat
 * tracks whether the public start/stop pair is active, while ble_scanner_startflag tracks whether
 * a startScan is outstanding. The adapter status passed to switchBLEAdapterStatus stops the
 * scanner when it changes from enabled to disabled.
 */
package com.branotra.smartcontrollerapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.AsyncTask
import android.util.Log
import java.util.Random
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class BLEScanner() {
    private var mBLEscanResultCallback : BLEscanResultCallback?= null
    var ble_scanner_startflag : Boolean = false

    /**
     * Starts as enabled, so the first disabled status passed in stops the scanner.
     */
    var bleadapter_enablestat : Int = bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_ENABLE

////////////////
/// BLE Scan Management
    var ble_scanner_running_stat : Int = 0
    companion object {
        const val BLE_SCANNER_OPTION_AUTOMODE_ENABLE : Int = 1001
        const val BLE_SCANNER_OPTION_AUTOMODE_DISABLE : Int = 1002
        const val BLE_SCANNER_OPTION_RANDOM_RESTART_ENABLE : Int = 1011
        const val BLE_SCANNER_OPTION_RANDOM_RESTART_DISABLE : Int = 1012

        const val BLE_SCANNER_AUTOMODE_MAX_COUNT_DEFAULT : Int = 50

        const val BLE_SCANNER_STAT_STOPPED : Int = 0
        const val BLE_SCANNER_STAT_RUNNING : Int = 1

        const val DEBUG_MODE : Boolean = false

        const val Log_TAG : String = "BLE_Scanner"

    }
    //Stops the scanner when the adapter status changes from enabled to disabled
    fun switchBLEAdapterStatus(stat : Int){
        if((bleadapter_enablestat == bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_ENABLE) && (stat == bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_DISABLE)){
            stopLEScanner()
        }



        bleadapter_enablestat = stat
    }



    var ble_scanner_option_automode : Int = BLE_SCANNER_OPTION_AUTOMODE_DISABLE
    var ble_scanner_option_random_restart : Int = BLE_SCANNER_OPTION_RANDOM_RESTART_DISABLE

    fun setStatLEScanner(automode : Int, random_restart : Int){
        // Option changes are ignored while a scan is running; stop the scan first to switch modes.
        if(ble_scanner_running_stat == BLE_SCANNER_STAT_STOPPED) {
            ble_scanner_option_automode = automode
            ble_scanner_option_random_restart = random_restart
        }


    }
    fun startLEscan(){
        if(ble_scanner_running_stat == BLE_SCANNER_STAT_STOPPED){
            if(ble_scanner_option_automode == BLE_SCANNER_OPTION_AUTOMODE_ENABLE){
                mBLEScannerControllerThread = BLEScannerControllerThread()
                // On the pool executor, the endless loop does not hold up other AsyncTasks that
                // use the default serial executor.
                mBLEScannerControllerThread!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

            }else{
                startLEScanner()
            }
            ble_scanner_running_stat = BLE_SCANNER_STAT_RUNNING
        }

    }

    fun stopLEscan(){
        if(ble_scanner_running_stat == BLE_SCANNER_STAT_RUNNING){
            if(ble_scanner_option_automode == BLE_SCANNER_OPTION_AUTOMODE_ENABLE){
                if (mBLEScannerControllerThread != null) {
                    // cancel(false) does not interrupt the sleep; the loop sees isCancelled after
                    // its current 100 ms tick and exits.
                    mBLEScannerControllerThread!!.cancel(false)
                }
                mBLEScannerControllerThread = null
                // the task only stops restarting it; the scan it started runs until stopped here
                stopLEScanner()
            }else{
                stopLEScanner()
            }
            ble_scanner_running_stat = BLE_SCANNER_STAT_STOPPED
        }

    }


    var mBLEScannerControllerThread : BLEScannerControllerThread? = null
    inner class BLEScannerControllerThread : AsyncTask<Void, Int, Void?>(){
        /**
         * Counts are in 100 ms ticks. With both counts at the default 50, the task stops and
         * restarts the scan on the same tick, about every 5 s, with no gap.
         */
        var next_stop_count : Int = BLE_SCANNER_AUTOMODE_MAX_COUNT_DEFAULT
        var next_start_count : Int = BLE_SCANNER_AUTOMODE_MAX_COUNT_DEFAULT
        /**
         * Keeps stopLEScanner to one call per cycle, because every tick past next_stop_count
         * passes the first check until the restart.
         */
        var stopped_flag : Boolean = false
        var timing_counter : Int = 0
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                startLEScanner()
            }catch(e: Exception){
                Log.d("BLE_SC_Thread", "error:$e")
            }

            Log.d("BLE_SC_Thread", "initial_start_scanner")
            while((!isCancelled)){
                Thread.sleep(100)
                if(isCancelled)break
                timing_counter++

                if(timing_counter >= next_stop_count){
                    if(!stopped_flag){
                        stopLEScanner()
                        Log.d("BLE_SC_Thread", "stop_scanner")
                        stopped_flag = true
                    }
                }
                if(timing_counter >= next_start_count){
                    startLEScanner()
                    Log.d("BLE_SC_Thread", "start_scanner")
                    timing_counter = 0
                    stopped_flag = false

                    if(ble_scanner_option_random_restart == BLE_SCANNER_OPTION_RANDOM_RESTART_ENABLE){
                        // With random restart, each cycle scans for 1–5 s and then stays off for
                        // another 1–5 s. For example, draws of 3 and 2 give a next_stop_count of
                        // 30 and a next_start_count of 50. The first cycle still uses the
                        // defaults.
                        next_stop_count = getNextMaxCountRand()*10
                        next_start_count = next_stop_count+getNextMaxCountRand()*10
                    }

                }


            }

            return null
        }
        fun getNextMaxCountRand() : Int {
            // nextInt()%5 lies in -4..4, so abs gives 0..4 and the result is 1..5.
            var num : Int = Math.abs(Random().nextInt()%5)+1
            return num
        }

    }


    /**
     * This compat callback is the one passed to both startScan and stopScan, so the same instance
     * must be used to stop a scan.
     */
    val ble_scancallback : BLEscanCallBack2 = BLEscanCallBack2()
    inner class BLEscanCallBack : android.bluetooth.le.ScanCallback(){
        override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult?) {
            Log.d(Log_TAG, "onScanResult, result.device=${result!!.getDevice().toString()}, rssi=${result!!.getRssi().toString()}")
            super.onScanResult(callbackType, result)
            discoverNewDevice(result!!.getDevice(), result!!.getRssi())
        }

        override fun onBatchScanResults(results: MutableList<android.bluetooth.le.ScanResult>?) {
            super.onBatchScanResults(results)
        }
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
        }
    }
    inner class BLEscanCallBack2 : ScanCallback(){
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Log.d(Log_TAG, "onScanResult, result.device=${result.getDevice().toString()}, rssi=${result.getRssi().toString()}")
            super.onScanResult(callbackType, result)
            discoverNewDevice(result.getDevice(), result.getRssi())
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
        }
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
        }
    }




    private fun startLEScanner(){
        // When the adapter is off, nothing starts and the start flag stays false.
        if(BluetoothAdapter.getDefaultAdapter().isEnabled() == true){
            var scanfilter : ScanFilter = ScanFilter.Builder().setServiceUuid(bpw_defines.BPW_KSB_SERVICE_UUID).build()
            val scanfilterlist : MutableList<ScanFilter> = mutableListOf()
            scanfilterlist.add(scanfilter)
            // Uses legacy advertising only and low-latency mode, which gives the fastest discovery
            // at a higher power cost.
            val scansettings : ScanSettings = ScanSettings.Builder().setLegacy(true).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            var scanner : BluetoothLeScannerCompat = BluetoothLeScannerCompat.getScanner()
            scanner.startScan(scanfilterlist, scansettings, ble_scancallback)

            ble_scanner_startflag = true
        }

    }
    private fun stopLEScanner(){
        if(BluetoothAdapter.getDefaultAdapter().isEnabled == true){
            // The flag turns a second stop, or a stop with no earlier start, into a no-op.
            if(ble_scanner_startflag) {
                val scanner : BluetoothLeScannerCompat = BluetoothLeScannerCompat.getScanner()
                scanner.stopScan(ble_scancallback)
                ble_scanner_startflag = false
            }
        }

    }

    fun RefreshLEscanCache(){
        // Only non-auto mode restarts here; in auto mode the task already restarts the scan each
        // cycle. If the scanner was stopped, stopLEscan does nothing and startLEscan still starts
        // it.
        if(ble_scanner_option_automode == BLE_SCANNER_OPTION_AUTOMODE_DISABLE) {
            stopLEscan()
            startLEscan()
        }
    }


    interface BLEscanResultCallback{
        fun discoverNewDevice(device : BluetoothDevice, rssi : Int)
    }
    public fun setScanResultCallback(callback: BLEscanResultCallback){
        mBLEscanResultCallback = callback
    }
    public fun clearScanResultCallback(){
        mBLEscanResultCallback  = null
    }
    /**
     * Results are dropped while no callback is registered.
     */
    fun discoverNewDevice(device : BluetoothDevice, rssi : Int){
        if(mBLEscanResultCallback != null) {
            mBLEscanResultCallback!!.discoverNewDevice(device, rssi)
        }

    }






}
