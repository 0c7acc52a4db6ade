/*
 * Runs the startup splash: while the logo shows, a background task ticks about every 50 ms and
 * steps through Bluetooth checks and, on Android 6.0 and later, a wait for location permission,
 * then removes the splash. onResume builds and starts a fresh StartSplashTimeoutMonitor, and each
 * later pause, stop or teardown cancels it; cancellation resets the tick counter and freeze flag.
 * The task and fragment share timeout_counter and bt_adapter_freeze_flag: fixed counter values
 * trigger stages, and a set flag halts counting until a dialog or polled condition releases it.
 * Stage changes reach the UI through callbacktask, which records the phase in the static
 * StartSplash_Progress and redraws the message on the UI thread, while MainActivity's handler
 * hears when the splash starts and ends.
 */
package com.branotra.smartcontrollerapp

import android.Manifest
import android.app.Fragment
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Fragment holding the splash logo and progress text; the four values that must survive recreation
 * are written in onSaveInstanceState and read back in onViewCreated under the BUNDLE_KEY_
 * constants.
 */
@Suppress("PrivatePropertyName")
/**
 * A simple [Fragment] subclass.
 * Use the [createInstance] factory method to
 * create an instance of this fragment.
 *
 */
class StartLogo : Fragment() {
    /**
     * Current background task; replaced on every onResume and cancelled from onPause, onStop,
     * onDestroyView and onDestroy.
     */
    var mStartSplashTimeoutMonitor:StartSplashTimeoutMonitor? = null
    /**
     * Tick count of the monitor loop; stages fire at 10, 12, 15 and 16, and reaching 30 ends the
     * splash, so with no waiting the splash lasts roughly 30 × 50 ms = 1.5 s.
     */
    var timeout_counter = 0
    /**
     * While true the loop stops incrementing timeout_counter and re-runs the current stage each
     * tick; set by every dialog stage and cleared when Bluetooth turns on, when a location
     * permission is granted, or on cancellation.
     */
    var bt_adapter_freeze_flag = false

    /**
     * Ticks counted while waiting to show the location permission dialog; reset to 0 when the
     * dialog opens and when its button callback fires.
     */
    var dialog_wait_counter = 0
    /**
     * With 50 ms ticks, 5 means the permission dialog appears about 250 ms after the wait starts
     * or after the previous dialog's button is pushed.
     */
    val DIALOG_WAIT_COUNTER_MAX = 5

    companion object {
        var LogTAG = "StartLogo"
            private set
        /**
         * Gates every lifecycle Log.d call in this class; the permission-dialog close log is not
         * gated.
         */
        val DEBUG_MODE = false

        //***********************************************************************************************************/
        //***Startupシーケンス進捗管理変数(Static)                                                                        */
        //***********************************************************************************************************/
        var StartSplash_Progress = INIT_PROGRESS_CHECK_BT_ADAPTER     //***(起動時の進捗管理)
        /**
         * Lives in the companion object, so it and StartSplash_Progress are shared by all
         * StartLogo instances; true lets the loop count toward showing the permission dialog,
         * false means a dialog is open and waiting for its button.
         */
        var locationdialog_pushedbutton = false

        //***********************************************************************************************************/
        //***Bluetooth Adapter Status (=BluetoothAdapter::State)                                                     */
        //***********************************************************************************************************/
        const val BT_ADPT_CHK_OK = 0x0001               //***チェックOK
        /**
         * An adapter exists but is disabled; the loop answers with the turn-on dialog and then
         * polls the adapter at tick 12.
         */
        const val BT_ADPT_CHK_TURNON = 0x0005           //***TurnOnチェック
        /**
         * Returned both when the system lacks the Bluetooth feature and when getDefaultAdapter
         * returns null.
         */
        const val BT_ADPT_CHK_NOTHING = 0x000A          //***何もエラーが発生しなかった(Adapterが無かった）
        /**
         * Bluetooth exists but Bluetooth LE does not; this check comes before the adapter lookup,
         * so such a device never reaches the enabled test.
         */
        const val BT_ADPT_CHK_BLE_NOT_SUPPORT = 0x000B  //***BLE非対応

        //***********************************************************************************************************/
        //***Bundle Key for SavedInstanceState                                                                       */
        //***********************************************************************************************************/
        const val BUNDLE_KEY_SPLASHTIMEOUTCOUNTER = "Splash_Timeout_Counter_Counter"
        /**
         * The freeze flag is saved under this key so a recreated fragment resumes with the same
         * hold state.
         */
        const val BUNDLE_KEY_SPLASHTIMEOUTCOUNTER_DISABLE = "Splash_Timeout_Counter_Disable"
        const val BUNDLE_KEY_INIT_PROGRESS = "Init_Progress"
        const val BUNDLE_KEY_LOCATIONDIALOG_PUSHEDBUTTON = "Location_Dialog_Pushed_Button"

        //***********************************************************************************************************/
        //***Startupシーケンス進捗状態
        //***********************************************************************************************************/
        const val INIT_PROGRESS_CHECK_BT_ADAPTER = 1  //***BluetoothAdapterのチェック
        const val INIT_PROGRESS_TURNON_BT_ADAPTER = 2  //***BluetoothAdapterをONに待ち受け
        /**
         * show_progress_message picks the location message for this value; its number matches
         * INIT_PROG_CB_CHANGE_MSG_TURNONLOCATION, but the two are read in different places.
         */
        const val INIT_PROGRESS_TURNON_LOCATION = 21 //***アプリ起動に位置情報許可を待ち受け
        /**
         * show_progress_message leaves the text unchanged for this value, and nothing in this
         * class sets it.
         */
        const val INIT_PROGRESS_LOAD_DATA = 3  //***アプリ本体での初期化処理

        /**
         * Codes passed to callbacktask by the monitor; the callback built in onResume maps each
         * one to the matching INIT_PROGRESS_ stage.
         */
        const val INIT_PROG_CB_CHANGE_MSG_TURNONBT = 11    //***Phase Changed
        const val INIT_PROG_CB_CHANGE_MSG_TURNONLOCATION = 21   //***Phase Changed

        var StartSplash_Cancel = false
    }

    //-----------------------------------------------------------------------------------------------------
    //---Fragmentライフサイクルイベント
    //---onCreate
    //---onCreateView
    //---onViewCreated
    //---onStart
    //---onResume
    //-----------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        if (DEBUG_MODE) Log.d(LogTAG, "onCreate")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (DEBUG_MODE) Log.d(LogTAG, "onCreateView")
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_startlogo, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (DEBUG_MODE) Log.d(LogTAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // Restores counter, freeze flag, stage and dialog flag after recreation; missing keys read
        // as 0 or false.
        if (null != savedInstanceState){
            timeout_counter = savedInstanceState.getInt(BUNDLE_KEY_SPLASHTIMEOUTCOUNTER)
            bt_adapter_freeze_flag = savedInstanceState.getBoolean(BUNDLE_KEY_SPLASHTIMEOUTCOUNTER_DISABLE)
            StartSplash_Progress = savedInstanceState.getInt(BUNDLE_KEY_INIT_PROGRESS)
            locationdialog_pushedbutton = savedInstanceState.getBoolean(BUNDLE_KEY_LOCATIONDIALOG_PUSHEDBUTTON)
        }
        // Runs after the restore so the text matches the restored stage; the handler message that
        // follows hides the action bar, which onPostExecute shows again.
        show_progress_message()
        //***Turn Off System Splash Process
        (activity as MainActivity).Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_HIDE,0,0).sendToTarget()
    }

    override fun onStart() {
        if (DEBUG_MODE) Log.d(LogTAG, "onStart")
        super.onStart()
    }

    override fun onResume() {
        if (DEBUG_MODE) Log.d(LogTAG, "onResume")
        super.onResume()
        //***Async TaskでのTimer実行
        mStartSplashTimeoutMonitor = StartSplashTimeoutMonitor()
        // The callback is invoked from doInBackground on the worker thread, so it only sets the
        // static stage there and posts the TextView update to the UI thread; when activity is null
        // the redraw is skipped.
        mStartSplashTimeoutMonitor?.callbacktask = {
            when(it){
                INIT_PROG_CB_CHANGE_MSG_TURNONBT -> {
                    StartSplash_Progress = INIT_PROGRESS_TURNON_BT_ADAPTER
                    activity?.runOnUiThread {
                        show_progress_message()
                    }
                }
                INIT_PROG_CB_CHANGE_MSG_TURNONLOCATION -> {
                    StartSplash_Progress = INIT_PROGRESS_TURNON_LOCATION
                    activity?.runOnUiThread{
                        show_progress_message()
                    }
                }
            }
        }
        // An AsyncTask instance can execute only once, which is why onResume creates a new monitor
        // each time instead of restarting the old one.
        if (null != mStartSplashTimeoutMonitor) mStartSplashTimeoutMonitor!!.execute()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        if (DEBUG_MODE) Log.d(LogTAG, "onSaveInstanceState")
        super.onSaveInstanceState(outState)
        // Each value is written only for a non-null Bundle, under the same keys onViewCreated
        // reads.
        if (null != outState) outState.putInt(BUNDLE_KEY_SPLASHTIMEOUTCOUNTER,timeout_counter)
        if (null != outState) outState.putBoolean(BUNDLE_KEY_SPLASHTIMEOUTCOUNTER_DISABLE,bt_adapter_freeze_flag)
        if (null != outState) outState.putInt(BUNDLE_KEY_INIT_PROGRESS,StartSplash_Progress)
        if (null != outState) outState.putBoolean(BUNDLE_KEY_LOCATIONDIALOG_PUSHEDBUTTON, locationdialog_pushedbutton)
    }

    override fun onPause() {
        if (DEBUG_MODE) Log.d(LogTAG, "onPause")
        super.onPause()
        // Cancelling in onPause and again in later callbacks has no further effect once cancelled;
        // the onCancelled overrides then reset counter and flag, so a later run starts again from
        // tick 0.
        if (null != mStartSplashTimeoutMonitor) mStartSplashTimeoutMonitor!!.cancel(true)
    }

    override fun onStop() {
        if (DEBUG_MODE) Log.d(LogTAG, "onStop")
        super.onStop()
        if (null != mStartSplashTimeoutMonitor) mStartSplashTimeoutMonitor!!.cancel(true)
    }

    override fun onDestroy() {
        if (DEBUG_MODE) Log.d(LogTAG, "onDestroy")
        super.onDestroy()
        if (null != mStartSplashTimeoutMonitor){
            mStartSplashTimeoutMonitor!!.cancel(true)
        }
    }

    override fun onDestroyView() {
        if (DEBUG_MODE) Log.d(LogTAG, "onDestroyView")
        super.onDestroyView()
        // A cancelled task gets onCancelled instead of onPostExecute, so it will not try to remove
        // a fragment that is being torn down.
        if (null != mStartSplashTimeoutMonitor) {
            mStartSplashTimeoutMonitor!!.cancel(true)
        }
    }

    //*******************************************************************************************************************
    //***Start Logo Fragment 関数
    //***close_startsplash
    //***show_progress_message
    //*******************************************************************************************************************

    //*****************************************************************************************************************
    //***Close Start Logo Task
    //*****************************************************************************************************************
    fun close_startsplash(){
            // Called from onPostExecute as the last step of the sequence; fragmentManager!!
            // requires the fragment to still be attached.
            fragmentManager!!.beginTransaction().remove(this@StartLogo).commit()
    }

    //*****************************************************************************************************************
    //***Progress Message Show Status for Fragment
    //*****************************************************************************************************************
    fun show_progress_message(){
        // Returns silently when the view is gone or lacks the text view, so it may run before
        // layout or after teardown; otherwise picks the string for the current static stage,
        // leaving the text as is for INIT_PROGRESS_LOAD_DATA or any unlisted value.
        val txtProg = view?.findViewById<View>(R.id.txt_init_progress_msg) as TextView? ?: return

        when(StartSplash_Progress){
            INIT_PROGRESS_CHECK_BT_ADAPTER -> {
                txtProg.setText(R.string.startsplash_msg_check_bluetooth_adapter)
            }
            INIT_PROGRESS_TURNON_BT_ADAPTER -> {
                txtProg.setText(R.string.startsplash_msg_turnon_bluetooth_adapter)
            }
            INIT_PROGRESS_TURNON_LOCATION -> {
                txtProg.setText(R.string.startsplash_msg_turnon_location)
            }
            INIT_PROGRESS_LOAD_DATA -> {

            }
        }
    }

    //*****************************************************************************************************************
    //***Check BT Adapter
    //*****************************************************************************************************************
    fun check_bt_adapter_available():Int{
        // Checks in order Bluetooth feature, BLE feature, then adapter presence and state; the
        // first failing check decides. Example: Bluetooth without BLE returns
        // BT_ADPT_CHK_BLE_NOT_SUPPORT without looking at the adapter, while an adapter that is
        // switched off returns BT_ADPT_CHK_TURNON.
        var result = BT_ADPT_CHK_OK

        //******************************************************************************************************/
        //***BluetoothをOSレベルでサポートしているか？
        //******************************************************************************************************/
        if(!activity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)){
            return BT_ADPT_CHK_NOTHING
        }

        //******************************************************************************************************/
        //***BLEをサポートしているか？
        //******************************************************************************************************/
        if(!activity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            return BT_ADPT_CHK_BLE_NOT_SUPPORT
        }

        var bt_adapter : BluetoothAdapter?
        bt_adapter = BluetoothAdapter.getDefaultAdapter()
        if(bt_adapter != null){
            if(bt_adapter.isEnabled == false){
                result = BT_ADPT_CHK_TURNON
            }
        } else {
            result = BT_ADPT_CHK_NOTHING
        }
        return result
    }

    //*****************************************************************************************************************
    //***StartSplash Timeout Monitor AsyncTask
    //*****************************************************************************************************************
    inner class StartSplashTimeoutMonitor : AsyncTask<Void, Int, Void?>() {
        /**
         * Set by onResume before execute; invoked on the worker thread with one of the
         * INIT_PROG_CB_CHANGE_MSG_ codes.
         */
        var callbacktask: ((Int) -> Unit)? = null

        private val SDKVER_MARSHMALLOW = Build.VERSION_CODES.M  //***Android 6.0 Marshmallow

        override fun onPreExecute(){
        }

        //***************************************************************************************************************
        //***Background Task
        //***************************************************************************************************************
        override fun doInBackground(vararg params: Void?): Void? {
            //-----------------------------------------------------------------------------------------------------------
            //---Loop For Loading Processes
            //-----------------------------------------------------------------------------------------------------------
            while (!isCancelled) {
                // One pass is one tick; the counter advances only while unfrozen, so a frozen
                // stage keeps re-running its check every tick.
                Thread.sleep(50)
                if (!bt_adapter_freeze_flag) {
                    timeout_counter++
                }

                // Checked again after sleeping so a cancel that arrived during the sleep stops the
                // loop before any dialog is shown.
                if (isCancelled) break
                //--------------------------------------------------------------------------------------------------------
                //---BluetoothAdapterがターンオフだったらターンオンの確認ダイアログを表示、
                //-------------------------------------------------------------------------------------------------------
                if(timeout_counter == 10){
                    // Runs once, at tick 10 (about 500 ms in). Missing Bluetooth or BLE freezes
                    // the counter at 11, where no stage matches and nothing here unfreezes it, so
                    // the loop keeps ticking in place with the error dialog up until cancelled.
                    // BT_ADPT_CHK_OK falls through and counting continues to 11.
                    val ret = check_bt_adapter_available()
                    when(ret){
                        BT_ADPT_CHK_NOTHING -> {
                            var bt_not_dialog = BluetoothAdapterErrorDialog()
                            bt_not_dialog.show(fragmentManager!!, "bt_adapter_not_available_dialog")
                            bt_adapter_freeze_flag = true
                            timeout_counter++
                        }
                        BT_ADPT_CHK_TURNON -> {
                            val bt_turnon_dialog = bt_adapter_turnon_Dialog()
                            bt_turnon_dialog.show(fragmentManager!!,"bt_turnon_dialog")
                            bt_adapter_freeze_flag = true
                            // Jumping straight to 12 lands on the polling stage below within this
                            // same pass.
                            timeout_counter = 12
                        }
                        BT_ADPT_CHK_BLE_NOT_SUPPORT -> {
                            var ble_no_support_dialog = BLE_notsupport_ErrorDialog()
                            ble_no_support_dialog.show(fragmentManager!!,"ble_not_support_dialog")
                            bt_adapter_freeze_flag = true
                            timeout_counter++
                        }
                    }
                }

                //---------------------------------------------------------------------------------------------------------
                //---BluetoothAdapterのTurn onチェック
                //---------------------------------------------------------------------------------------------------------
                if (timeout_counter == 12 && bt_adapter_freeze_flag){
                    // Polled every tick while frozen at 12, a stage reached after
                    // BT_ADPT_CHK_TURNON found an adapter; once Bluetooth is enabled the flag
                    // clears, the callback switches the message to the turn-on stage, and counting
                    // resumes toward 15.
                    val bt_adapter = BluetoothAdapter.getDefaultAdapter()
                    if(bt_adapter.isEnabled){
                        //***Bluetooth Adapter Monitor Turnon Message
                        bt_adapter_freeze_flag = false
                        if (null != callbacktask) callbacktask?.invoke(INIT_PROG_CB_CHANGE_MSG_TURNONBT)
                    }
                }

                //***********************************************************************************************************************
                //***位置情報動作許可が取れるまで待ち受ける
                //***対応バージョン以上のときだけ処理を行う
                //***********************************************************************************************************************
                if (timeout_counter == 15 && Build.VERSION.SDK_INT >= SDKVER_MARSHMALLOW){
                    // Setting the dialog flag and freezing at 16 lets the stage-16 block below
                    // start counting toward the dialog in this same pass. Below Android 6.0
                    // neither block runs and counting continues straight to 30.
                    locationdialog_pushedbutton = true
                    bt_adapter_freeze_flag = true
                    timeout_counter = 16
                }
                if (timeout_counter == 16 && bt_adapter_freeze_flag && Build.VERSION.SDK_INT >= SDKVER_MARSHMALLOW){
                    // Runs every tick while frozen at 16; either location permission being granted
                    // ends the wait.
                    val chkpermit = activity!!.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    val chkpermit2 = activity!!.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)

                    //***Permitを取得できない場合はダイアログを表示して取得を促す
                    if(chkpermit == PackageManager.PERMISSION_DENIED && chkpermit2 == PackageManager.PERMISSION_DENIED){
                        // While both permissions are denied and no dialog is open,
                        // dialog_wait_counter climbs; on the fifth tick it resets, marks the
                        // dialog open and shows it. The dialog's pushedcallback marks it closed,
                        // so if no permission was granted the next dialog follows about 250 ms
                        // later; while a dialog is open nothing here changes.
                        if (locationdialog_pushedbutton) {
                            dialog_wait_counter ++
                            //***Show Alert Dialog for Location Permission
                            if (dialog_wait_counter >= DIALOG_WAIT_COUNTER_MAX){
                                dialog_wait_counter = 0
                                locationdialog_pushedbutton = false
                                val location_perm_dialog = location_permission_dialog()
                                location_perm_dialog.pushedcallback = {
                                    Log.d(LogTAG,"Location Permission Dialog Closed")
                                    locationdialog_pushedbutton = true
                                    dialog_wait_counter = 0
                                }
                                location_perm_dialog.show(fragmentManager!!, "location_perm_dialog")
                            }
                            bt_adapter_freeze_flag = true
                            // Keeps the stage held at 16 on every waiting tick.
                            timeout_counter = 16
                        }
                    }
                    //***Permitが取得できた場合はロケーションプロバイダが有効になっているかチェックする
                    else if(chkpermit == PackageManager.PERMISSION_GRANTED || chkpermit2 == PackageManager.PERMISSION_GRANTED){
                        // Both provider branches end the same way: the loop unfreezes and the
                        // callback moves the message to the location stage, so counting resumes
                        // from 16 to 30 whether or not any provider is enabled.
                        var lm = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                            !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            !lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) &&
                            !lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)){
                            //***すべてのAppプロバイダーがfalseの場合
                            bt_adapter_freeze_flag = false
                            if (null != callbacktask) callbacktask?.invoke(INIT_PROG_CB_CHANGE_MSG_TURNONLOCATION)
                        }
                        else {
                            //***１つでもtrueの場合
                            bt_adapter_freeze_flag = false
                            if (null != callbacktask) callbacktask?.invoke(INIT_PROG_CB_CHANGE_MSG_TURNONLOCATION)
                        }
                    }
                }

                //***何でもとりあえずタイムオーバーの時はAsyncTask終了
                if (timeout_counter >= 30) break
            }

            // Reached when the counter hits 30 or the task is cancelled; in the first case
            // AsyncTask then calls onPostExecute, which notifies MainActivity and removes the
            // splash, and in the second it calls onCancelled instead.
            return null
        }

        //***************************************************************************************************************
        //***Call after finished "doInBackground" method
        //***************************************************************************************************************
        override fun onPostExecute(result: Void?) {
            //---Send Message for Activity Layout
            //-----Add SystemUI Layout Set Message
            (activity as MainActivity).Main_Handler().obtainMessage(STARTSPLASH_MSG_STRUCT.HAN_MSG_SS_FINISH,0,0).sendToTarget()
            (activity as MainActivity).Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_SHOW, 0, 0).sendToTarget()

            //---Close Start Logo
            close_startsplash()
        }

        /**
         * AsyncTask's default onCancelled(Result) calls the no-argument onCancelled, so with both
         * overrides the reset runs twice, which only rewrites the same constant values.
         */
        override fun onCancelled(result: Void?) {
            super.onCancelled(result)
            timeout_counter = 0
            bt_adapter_freeze_flag = false
        }

        override fun onCancelled() {
            super.onCancelled()
            timeout_counter = 0
            bt_adapter_freeze_flag = false
        }
    }
}

/**
 * Use this factory method to create a new instance of
 * this fragment.
 */
fun StartLogo.createInstance(): StartLogo{
    // The receiver is not used: each call builds a new StartLogo with an empty arguments Bundle,
    // so a caller needs an existing instance only to reach this extension.
    val fg = StartLogo()
    val args = Bundle()
    fg.arguments = args
    return fg
}
