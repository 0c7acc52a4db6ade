/*
 * An open base fragment for one device's train controller screen; subclasses override the empty
 * open hooks to update their own views. onCreate reads the device name and address from the
 * arguments and builds a BPWcommandLogic for that address. onResume attaches callbacks to
 * ApplicationClass.mConnManager and to that logic and listens for local "CLOCK" broadcasts;
 * onPause detaches all of them. Each clock tick runs the subclass timer hook, counts toward an
 * RSSI request and, while bpw_mode is 1 to 4, polls sound box status in turn. The callbacks set
 * bpw_mode and edm_mode, which the EDM button and the clock tick then read, while the touch and
 * key listeners send button and speed commands.
 */
package com.branotra.smartcontrollerapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

@Suppress("unused", "UNUSED_EXPRESSION", "CanBeVal", "KDocUnresolvedReference", "MemberVisibilityCanBePrivate")
open class TrainController_Fragment : Fragment()  {

    companion object {
        private val LogTAG = "TrainController"
        private const val DEBUG_MODE = false

        const val BUNDLE_KEY_DEVNAME = "ctrl_device_name"
        const val BUNDLE_KEY_DEVADDR = "ctrl_device_addr"
        const val BUNDLE_KEY_CONNECTEDFLAG = "connected_flag"

        const val BUNDLE_KEY_STOPBUTTON_CACHE = "stopbutton_spd"
        const val BUNDLE_KEY_STOPBUTTON_FLAG = "stopbutton_flag"

        /**
         * These are the argument keys that onCreate reads for the device name and address.
         */
        const val CI_DATA_DEVNAME = "CI_DATA_DEVNAME"
        const val CI_DATA_DEVADDR = "CI_DATA_DEVADDR"
        /**
         * When true, volume keys change speed through spdVolumeCtrl in onKeyDownListener.
         */
        private const val VOLUME_BUTTON_OPERATION = true
    }

    /**
     * Counts clock ticks; getRSSITimer resets it after each RSSI request.
     */
    var rssi_timer_counter = 0
    /**
     * Counts clock ticks for sound box polling; it advances only while bpw_mode is 1 to 4.
     */
    var sb_stat_packet_counter = 0

    /**
     * The hooks do nothing here; the callbacks and listeners below call them so subclasses can
     * react.
     */
    open fun changeBPWMode(mode: Int) {}
    open fun spdVolumeCtrl(spdDelta: Int) {}
    open fun occurShortCircuit() {}
    open fun changeLabelCaptions() {}
    open fun changeRSSI(rssi: Int) {}
    open fun changeEDMmode(mode: Int) {}

    //----------------
    var bpw_mode = 0
    /**
     * Set only by mEDMCallbackListener: 0 until the first report, then 1 or 2; the EDM buttons
     * send nothing while it is 0.
     */
    var edm_mode = 0

    /**
     * Set after a long press has sent its one EDM packet, so later move events of the same press
     * send nothing.
     */
    var EDMpacketSendedFlag = false
    //----------------
    var device_name = ""
    var device_addr = ""
    /**
     * Built in onCreate; the other methods use !! and rely on onCreate having run first.
     */
    var mBPWcommandLogic: BPWcommandLogic? = null

    // clock timer receiver
    val mReceiver = ClockReceiver()

    /**
     * arguments!! throws when the fragment has no arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setup arguments
        arguments!!.let {
            device_name = it.getString(CI_DATA_DEVNAME)
            device_addr = it.getString(CI_DATA_DEVADDR)
            // create command logic instance
            mBPWcommandLogic = BPWcommandLogic(device_addr)
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The EDM callback is attached once per view, while the other callbacks are attached and
        // cleared with each resume and pause.
        mBPWcommandLogic!!.setEDMCallbackListener(mEDMCallbackListener)

        view.apply {
            // The view takes focus in touch mode so that onKeyDownListener receives back and
            // volume key events.
            setOnKeyListener(onKeyDownListener)
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // set command callback
        ApplicationClass.mConnManager.setCommandCallback(device_addr, mBPWcommandLogic!!.mCommandListener)
        // set RSSI receiver callback
        ApplicationClass.mConnManager.setRSSICallback(device_addr, mRSSICallbackListener)

        // request BP-W status
        mBPWcommandLogic!!.getBPWstatus()
        // The status request on the previous line is sent before these two callbacks are attached.
        mBPWcommandLogic!!.setBPWModeCallbackListener(mBPWStatCallbackListener)
        mBPWcommandLogic!!.setStatusChangeCallback(mStatusChangeCallbackListener)

        // setup clock timer receiver
        val filter = IntentFilter()
        // Only intents with this action reach ClockReceiver; the receiver is registered here and
        // unregistered in onPause, so ticks arrive only while resumed.
        filter.addAction("CLOCK")

        //Here we r registering a receiver
        val mBroadcastReceiver = LocalBroadcastManager.getInstance(context!!)
        mBroadcastReceiver.registerReceiver(mReceiver, filter)

    }


    override fun onPause() {
        super.onPause()

        // clear command callback
        ApplicationClass.mConnManager.clearCommandCallback(device_addr)
        ApplicationClass.mConnManager.clearRSSICallback(device_addr)
        mBPWcommandLogic!!.clearBPWModeCallbackListener()
        mBPWcommandLogic!!.clearStatusChangeCallback()

        // destroy clock timer receiver
        val mBroadcastReceiver = LocalBroadcastManager.getInstance(context!!)
        mBroadcastReceiver.unregisterReceiver(mReceiver)
    }

    override fun onStop() {
        super.onStop()

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onDetach() {
        super.onDetach()

    }


    /**
     * Runs on every "CLOCK" broadcast: the subclass timer first, then the RSSI counter, then sound
     * box polling.
     */
    inner class ClockReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            TrainControllerClockTimer()
            getRSSITimer()

            //-------------------------------------------------
            if (bpw_mode in 1..4) {
                //---- get sound box status ----
                when(sb_stat_packet_counter) {
                    10 -> {
                        mBPWcommandLogic!!.getSBROMStatus()
                    }
                    20 -> {
                        mBPWcommandLogic!!.getSBTrackStatus()
                    }
                    30 -> {
                        if (edm_mode != 0) {
                            mBPWcommandLogic!!.getSBEdmStatus()
                        }
                        sb_stat_packet_counter = 0
                    }
                }
                sb_stat_packet_counter++
            }

        }
    }
    //---- clock timer
    open fun TrainControllerClockTimer() {}

    /**
     * The counter is raised before the check, so the request goes out on the 26th call, when the
     * value is 26; the counter then returns to 0.
     */
    fun getRSSITimer() {
        rssi_timer_counter++
        if (rssi_timer_counter > 25) {
            ApplicationClass.mConnManager.requestGetRSSI(device_addr)
            rssi_timer_counter = 0
        }
    }

    //-------
    val mBPWStatCallbackListener = object : BPWcommandLogic.BPWModeCallbackListener {
        // changeBPWMode runs before bpw_mode is updated, so an override still sees the previous
        // mode in the field. Mode 0 sets the card name to "noSoundBox" and refreshes the captions;
        // any other mode turns knob input off.
        override fun BPWModeChangeListener(mode: Int) {
            changeBPWMode(mode)
            bpw_mode = mode
            if (mode == 0) {
                ApplicationClass.mSoundcardInfo!!.setSoundCardName("noSoundBox")
                changeLabelCaptions()
            } else {
                mBPWcommandLogic!!.setKnobsInputState(false)
            }
        }
    }

    val mStatusChangeCallbackListener = object : BPWcommandLogic.StatusChangeCallback {
        override fun notifyStatusChange(statID: Int) {
            // Only statID 1 is acted on, as a short circuit; other IDs are ignored.
            when (statID) {
                1 -> {
                    occurShortCircuit()
                }
            }
        }

        override fun notifySBROMStatusChange(statID: Int) {
            // States 0 and 2 both ask for the whistle count and reset the card name to "null".
            // State 1 asks for whistle count, selection and ID string and leaves the name as it
            // is.
            when (statID) {
                0 -> {
                    mBPWcommandLogic!!.getWhistleCount()
                    ApplicationClass.mSoundcardInfo!!.setSoundCardName("null")
                    changeLabelCaptions()
                }
                1 -> {
                    mBPWcommandLogic!!.getWhistleCount()
                    mBPWcommandLogic!!.getWhistleSelect()
                    mBPWcommandLogic!!.getIDString()
                }
                2 -> {
                    mBPWcommandLogic!!.getWhistleCount()
                    ApplicationClass.mSoundcardInfo!!.setSoundCardName("null")
                    changeLabelCaptions()
                }
            }
        }

        // Stores the name reported by the sound box and refreshes the captions.
        override fun notifySBCardName(name: String) {
            ApplicationClass.mSoundcardInfo!!.setSoundCardName(name)
            changeLabelCaptions()
        }

    }

    // get RSSI Callback
    val mRSSICallbackListener = object : BPWcommand.RSSIReceiverCallback {
        override fun RSSIchangeListener(rssi: Int) {
            changeRSSI(rssi)
        }
    }

    //-------
    //---- EDM Mode ---
    val mEDMCallbackListener = object : BPWcommandLogic.getEDMCallback {
        // Reported mode 0 becomes edm_mode 1 and mode 1 becomes 2. Any other value leaves edm_mode
        // as it was, but changeEDMmode is still called with it.
        override fun EDMmodeCallbackListener(mode: Int) {
            if (mode == 0) {
                edm_mode = 1
            } else if (mode == 1) {
                edm_mode = 2
            }
            changeEDMmode(edm_mode)
        }
    }

    /**
     * Returns -1 when no mode has been saved; the pref!! throws if the fragment has no context.
     */
    fun getUserEdmConfig(): Int {
        val pref = context?.getSharedPreferences("userEDMmode", 0)
        return pref!!.getInt("mode", -1)
    }

    fun setUserEdmConfig(mode: Int) {
        // Without a context the safe calls skip everything and nothing is saved.
        val pref = context?.getSharedPreferences("userEDMmode", 0)
        val editor = pref?.edit()

        editor?.putInt("mode", mode)
        // commit writes to storage at once, before it returns.
        editor?.commit()
    }

    //---- EDM Button Click
    val EDMchangeTime = 500L

    /**
     * With edm_mode 1 this sends EDM ON and saves 1; with edm_mode 2 it sends OFF and saves 0.
     * edm_mode itself changes only when mEDMCallbackListener reports again.
     */
    var SoundBox_EDM_ButtononClickListener = View.OnClickListener {
        if (ApplicationClass.mSoundcardInfo!!.readEdmUsage() > 0) {
            if (edm_mode != 0) {
                if (edm_mode == 1) {
                    mBPWcommandLogic!!.setSBEdmStatus_ON()
                    setUserEdmConfig(1)
                } else if (edm_mode == 2) {
                    mBPWcommandLogic!!.setSBEdmStatus_OFF()
                    setUserEdmConfig(0)
                }
            }
        }
    }

    /**
     * Example: the first event of a press, at 30 ms, clears the flag; a move at 620 ms sends the
     * EDM command once and sets the flag; a later event at 700 ms sends nothing. A gap of exactly
     * 500 ms meets neither branch. Returning false lets the view's own touch handling continue.
     */
    val SoundBox_EDM_ButtonOnTouchListener = View.OnTouchListener { v, event ->
        val timeDiff = event.eventTime - event.downTime
        if (timeDiff < EDMchangeTime) {
            EDMpacketSendedFlag = false
        } else if ((timeDiff > EDMchangeTime) && !EDMpacketSendedFlag) {
            if (ApplicationClass.mSoundcardInfo!!.readEdmUsage() > 0) {
                if (edm_mode != 0) {
                    if (edm_mode == 1) {
                        mBPWcommandLogic!!.setSBEdmStatus_ON()
                        setUserEdmConfig(1)
                    } else if (edm_mode == 2) {
                        mBPWcommandLogic!!.setSBEdmStatus_OFF()
                        setUserEdmConfig(0)
                    }
                }
            }
            EDMpacketSendedFlag = true
        }
        false
    }

    //---- Sound Box function button
    // each listener sends a packet only when the pressed state changes
    var SoundBox_Func1_ButtonTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        // Remembers whether a press packet was sent, so repeated down events send nothing more and
        // a release is sent only after a press.
        var laststat = false

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // A down sends button 1's press only once; a matching up sends its release. Every
            // other action is ignored.
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                if (!laststat) {
                    laststat = true
                    mBPWcommandLogic!!.setFuncButton(1,true, true)
                }
            } else if (event.action == MotionEvent.ACTION_UP && laststat) {
                laststat = false
                mBPWcommandLogic!!.setFuncButton(1,false)
            }
            return false
        }
    }

    /**
     * Works the same as the button 1 listener, for button 2; the listeners for buttons 3 to 6
     * follow the same pattern.
     */
    var SoundBox_Func2_ButtonTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        var laststat = false

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                if (!laststat) {
                    laststat = true
                    mBPWcommandLogic!!.setFuncButton(2,true, true)
                }
            } else if (event.action == MotionEvent.ACTION_UP && laststat) {
                laststat = false
                mBPWcommandLogic!!.setFuncButton(2,false)
            }
            return false
        }
    }

    var SoundBox_Func3_ButtonTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        var laststat = false

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                if (!laststat) {
                    laststat = true
                    mBPWcommandLogic!!.setFuncButton(3,true, true)
                }
            } else if (event.action == MotionEvent.ACTION_UP && laststat) {
                laststat = false
                mBPWcommandLogic!!.setFuncButton(3,false)
            }
            return false
        }
    }

    var SoundBox_Func4_ButtonTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        var laststat = false

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                if (!laststat) {
                    laststat = true
                    mBPWcommandLogic!!.setFuncButton(4,true, true)
                }
            } else if (event.action == MotionEvent.ACTION_UP && laststat) {
                laststat = false
                mBPWcommandLogic!!.setFuncButton(4,false)
            }
            return false
        }
    }

    var SoundBox_Func5_ButtonTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        var laststat = false

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                if (!laststat) {
                    laststat = true
                    mBPWcommandLogic!!.setFuncButton(5,true, true)
                }
            } else if (event.action == MotionEvent.ACTION_UP && laststat) {
                laststat = false
                mBPWcommandLogic!!.setFuncButton(5,false)
            }
            return false
        }
    }

    var SoundBox_Func6_ButtonTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        var laststat = false

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                if (!laststat) {
                    laststat = true
                    mBPWcommandLogic!!.setFuncButton(6,true, true)
                }
            } else if (event.action == MotionEvent.ACTION_UP && laststat) {
                laststat = false
                mBPWcommandLogic!!.setFuncButton(6,false)
            }
            return false
        }
    }

    //Handle key down event
    open val onKeyDownListener = View.OnKeyListener { _, keyCode, event ->
        var keyHandled = false
        // Back on key down asks MainActivity's handler to switch to the list tab and consumes the
        // key; back on key up falls through and is not consumed. The cast throws if the host
        // activity is not MainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                (activity as MainActivity).Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_CHANGETAB_LIST).sendToTarget()
                return@OnKeyListener true
            }
        }
        if (VOLUME_BUTTON_OPERATION){
            // Volume up adds 128 and volume down subtracts 128 through spdVolumeCtrl, on key down
            // only; their key up events are not consumed.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && (event!=null) && (event.action == KeyEvent.ACTION_DOWN)) {
                spdVolumeCtrl(128)
                keyHandled = true
            } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (event!=null) && (event.action == KeyEvent.ACTION_DOWN)) {
                spdVolumeCtrl(-128)
                keyHandled = true
            }
        }

        // Returns whether the key event was consumed.
        keyHandled
    }


}
