/*
 * Drives a settings screen for one device: a five-item list whose entries open input dialogs,
 * blink the device LED or start a factory reset, each turned into calls on a BPWcommandLogic bound
 * to the device address. Replies come back through mConfigCallback, which locks or unlocks list
 * items after each PIN verification reply and closes dialogs when a name write or PIN change is
 * acknowledged. openDialogType records which dialog's OK click is pending, and
 * initialize_progress_flag tracks a factory reset, so each reply is matched to the step that
 * caused it. onResume attaches the callbacks and requests verification, onPause detaches them, and
 * the flags survive recreation through the saved Bundle.
 */
package com.branotra.smartcontrollerapp

import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

/**
 * Keeps the list adapter, the open dialog and the progress flags as shared state that the dialog
 * listeners and the device callbacks both read and change.
 */
class BPWConfigFragment: GeneralInfo_Fragment() {

    /**
     * Read from the arguments in onCreate; also overwritten after a successful name change so that
     * a repeat of the same name closes the dialog without writing.
     */
    var device_name: String = ""
    /**
     * Key used with ApplicationClass.mConnManager for callbacks and Disconnect, and passed to the
     * BPWcommandLogic constructor.
     */
    var device_addr: String = ""
    /**
     * Built by createListItem in onViewCreated; notifyVerifyPINcode uses positions 0 to 3, which
     * map to the set-PIN, change-name, change-PIN and factory-reset items in that order.
     */
    var listview_arrayadapter: BPWConfigListAdapter? = null
    var mBPWcommandLogic: BPWcommandLogic? = null
    /**
     * One of the OPEN_DIALOG_* values; it decides which branch handles an OK click and which
     * device replies may dismiss the current dialog.
     */
    private var openDialogType = 0
    /**
     * The dialog whose OK click is being handled; every opener replaces it, so only the latest
     * dialog gets title changes and dismissals.
     */
    var showBPWDialogObject: BPWConfigDialogFragment? = null
    /**
     * Holds the PIN typed in change-PIN phase 1 until phase 2 compares the second entry with it.
     */
    var pin_change_cache = 0xffff
    /**
     * While true, the next onResume selects PIN 0 before asking for verification; it is set back
     * to true whenever the screen disconnects.
     */
    var firstLoadFlag = true
    /**
     * 0 means no reset in progress; a reset moves it to INITIALIZE_PROGRESS_RECEIVEWAIT, then to
     * INITIALIZE_PROGRESS_RECEIVE_COMPLETE once the completion dialog is shown.
     */
    var initialize_progress_flag = 0

    companion object {
        /**
         * Stores the name and address in the arguments Bundle so onCreate can read them back,
         * including after the system recreates the fragment.
         */
        fun createInstance(name: String, devaddr: String): BPWConfigFragment {
            val fg = BPWConfigFragment()
            val args = Bundle()

            args.putString(CI_DATA_DEVNAME, name)
            args.putString(CI_DATA_DEVADDR, devaddr)
            fg.arguments = args
            // This key identifies the fragment in the close message posted when a factory reset
            // completes.
            fg.Fragment_Key = "GI_BPWCONFIG"
            return fg
        }

        const val LogTAG: String = "BPWConfigFragment"
        const val DEBUG_MODE: Boolean = false

        const val CI_DATA_DEVNAME = "CI_DATA_DEVNAME"
        const val CI_DATA_DEVADDR = "CI_DATA_DEVADDR"

        const val CONFIG_KEY_SET_PIN = "SET_PIN"
        const val CONFIG_KEY_CHANGE_NAME = "CHANGE_NAME"
        const val CONFIG_KEY_CHANGE_PIN = "CHANGE_PIN"
        const val CONFIG_KEY_FACTORY_RESET = "FACTORY_RESET"
        const val CONFIG_KEY_BLINK_LED = "BLINK_LED"
        const val DEVICE_NAME_MAX_BYTE_LENGTH = 21

        const val OPEN_DIALOG_NO_OPEN = 0
        const val OPEN_DIALOG_PIN_INPUT = 11
        const val OPEN_DIALOG_CHANGE_DEVICE_NAME = 12
        const val OPEN_DIALOG_CHANGE_PIN_PHASE_1 = 13
        const val OPEN_DIALOG_CHANGE_PIN_PHASE_2 = 14
        const val BUNDLE_KEY_OPEN_DIALOG_TYPE = "OPEN_DIALOG_TYPE"
        const val BUNDLE_KEY_FIRST_LOAD_FLAG = "FIRST_LOAD_FLAG"
        const val BUNDLE_KEY_PIN_MSG_VISIBLE = "PIN_MSG_VISIBLE"
        const val BUNDLE_KEY_INITIALIZE_FLAG = "INITIALIZE_FLAG"
        const val INITIALIZE_PROGRESS_RECEIVEWAIT = 112
        const val INITIALIZE_PROGRESS_RECEIVE_COMPLETE = 113
    }

    /**
     * Runs after a factory reset is confirmed complete: resets the flags to their first-load
     * values, disconnects the device and asks MainActivity's handler to close this screen by its
     * Fragment_Key.
     */
    val mInitializeCompleteDialog = object : InitializeCompleteDialog.BPWinitializeCompleteDialogCallback{
        override fun onOKButtonClick() {
            firstLoadFlag = true
            initialize_progress_flag = 0
            ApplicationClass.mConnManager.Disconnect(device_addr)
            val mainactivity = (activity as MainActivity)
            mainactivity.Main_Handler().obtainMessage(
                bpw_defines.GLOBAL_HANDLER_MSG_CLOSE_GENERAL_INFO,
                Fragment_Key).sendToTarget()
        }
    }

    val mInitializeConfirmDialog = object : InitializeConfirmDialog.BPWinitializeDialogCallback{
        // Sends an empty name, with a start frame directly followed by an end frame, then stores
        // and selects PIN 0 and requests verification; RECEIVEWAIT makes the next reply of 1 open
        // the completion dialog.
        override fun onOKButtonClick() {
            if ( mBPWcommandLogic != null ) {
                mBPWcommandLogic!!.writeDeviceName(0xfe.toByte(), 0x00, 0x00, 0x00, 0x00)
                mBPWcommandLogic!!.writeDeviceName(0xff.toByte(), 0x00, 0x00, 0x00, 0x00)
                mBPWcommandLogic!!.setStorePINcode(0x0000)
                mBPWcommandLogic!!.setSelectPINcode(0x0000)
                mBPWcommandLogic!!.requestVerifyPINcode()
                initialize_progress_flag = INITIALIZE_PROGRESS_RECEIVEWAIT
            }
        }
        override fun onCancelButtonClick() {
            initialize_progress_flag = 0
        }
    }

    val mDialogEventListener = object : BPWConfigDialogFragment.BPWconfigDialogCallback{
        // Handles OK for whichever dialog openDialogType names; an empty input does nothing, so
        // the dialog stays open.
        override fun onOKButtonClick() {
            if ( showBPWDialogObject != null ) {
                val inputstr = showBPWDialogObject!!.getInputString()
                if (inputstr != "") {
                    when (openDialogType) {
                        OPEN_DIALOG_PIN_INPUT -> {
                            // The dialog stays open with a new title; it is dismissed only when
                            // notifyVerifyPINcode reports 1, and a reply of 0 changes the title
                            // again.
                            val new_pin = inputstr.toInt()
                            showBPWDialogObject!!.setDialogTitle(getString(R.string.bpw_config_input_pin_caption2))
                            mBPWcommandLogic!!.setSelectPINcode(new_pin)
                            mBPWcommandLogic!!.requestVerifyPINcode()
                        }
                        OPEN_DIALOG_CHANGE_DEVICE_NAME -> {
                            // An unchanged name needs no write, so the dialog closes at once.
                            if ( device_name == inputstr ) {
                                openDialogType = OPEN_DIALOG_NO_OPEN
                                showBPWDialogObject!!.dismiss()
                            }else{
                                // The dialog is closed later by notifyWriteDeviceName when the
                                // end-frame reply arrives.
                                BuildDeviceNamePacketData(inputstr)
                                device_name = inputstr
                                showBPWDialogObject!!.setDialogTitle(getString(R.string.bpw_config_change_device_name_caption2))
                            }
                        }
                        OPEN_DIALOG_CHANGE_PIN_PHASE_1 -> {
                            // Phase 1 only records the entry; nothing is sent until phase 2
                            // matches it.
                            pin_change_cache = inputstr.toInt()
                            showBPWDialogObject!!.dismiss()
                            openChangePinPhase2Dialog()
                        }
                        OPEN_DIALOG_CHANGE_PIN_PHASE_2 -> {
                            val new_pin = inputstr.toInt()
                            // On a match the PIN is stored and selected, and a reply of 1 closes
                            // the dialog; on a mismatch only the title changes and the user may
                            // type again.
                            if ( pin_change_cache == new_pin ) {
                                mBPWcommandLogic!!.setStorePINcode(new_pin)
                                mBPWcommandLogic!!.setSelectPINcode(new_pin)
                                mBPWcommandLogic!!.requestVerifyPINcode()
                            }else{
                                showBPWDialogObject!!.setDialogTitle(getString(R.string.bpw_config_change_pin_phase2_caption2))
                            }
                        }
                    }
                }
            }
        }
        override fun onCancelButtonClick() {
            // Clearing the type stops later verification replies from dismissing or retitling a
            // dialog that the user has cancelled.
            openDialogType = OPEN_DIALOG_NO_OPEN
        }
    }

    val ListView_ItemClickListener = object : AdapterView.OnItemClickListener{
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Items with locked set to true ignore clicks; the lock flags are changed only by
            // notifyVerifyPINcode.
            val listitem = parent?.adapter?.getItem(position) as BPWConfigListItems
            if ( listitem.locked == false ) {
                when(listitem.config_key) {
                    CONFIG_KEY_SET_PIN -> {
                        val pin_code_input_dialog = BPWConfigDialogFragment.createInstance(
                            getString(R.string.bpw_config_input_pin_caption),
                            "",
                            BPWConfigDialogFragment.DIALOG_TYPE_PIN)
                        // show is called before the listener is set and before showBPWDialogObject
                        // and openDialogType are assigned; all three are set in the same click
                        // handler.
                        pin_code_input_dialog.show(fragmentManager, "test")
                        pin_code_input_dialog.setBPWconfigDialogCallback(mDialogEventListener)
                        showBPWDialogObject = pin_code_input_dialog
                        openDialogType = OPEN_DIALOG_PIN_INPUT
                    }
                    CONFIG_KEY_CHANGE_NAME -> {
                        val change_device_name_dialog = BPWConfigDialogFragment.createInstance(
                            getString(R.string.bpw_config_change_device_name_caption),
                            "",
                            BPWConfigDialogFragment.DIALOG_TYPE_DEVICE_NAME)
                        change_device_name_dialog.show(fragmentManager, "test2")
                        change_device_name_dialog.setBPWconfigDialogCallback(mDialogEventListener)
                        showBPWDialogObject = change_device_name_dialog
                        openDialogType = OPEN_DIALOG_CHANGE_DEVICE_NAME
                    }
                    CONFIG_KEY_CHANGE_PIN -> {
                        val change_pin_code_phase1_dialog = BPWConfigDialogFragment.createInstance(getString(R.string.bpw_config_change_pin_phase1_caption),
                            "",
                            BPWConfigDialogFragment.DIALOG_TYPE_PIN)
                        change_pin_code_phase1_dialog.show(fragmentManager, "config3")
                        change_pin_code_phase1_dialog.setBPWconfigDialogCallback(mDialogEventListener)
                        showBPWDialogObject = change_pin_code_phase1_dialog
                        openDialogType = OPEN_DIALOG_CHANGE_PIN_PHASE_1
                    }
                    CONFIG_KEY_BLINK_LED -> {
                        // The blink item is at position 4, which notifyVerifyPINcode never locks,
                        // so this path is open in both verification states.
                        mBPWcommandLogic!!.setBlinkLED()
                        Snackbar.make(view!!, R.string.bpw_config_identify_device_msg, Snackbar.LENGTH_LONG)
                            .setAction(R.string.bpw_config_identify_device_msg_ok, null).show()
                    }
                    CONFIG_KEY_FACTORY_RESET -> {
                        // Nothing is sent here; the reset commands go out only from
                        // mInitializeConfirmDialog's OK handler.
                        val initialize_confirm_dialog = InitializeConfirmDialog()
                        initialize_confirm_dialog.setBPWinitializeDialogCallback(mInitializeConfirmDialog)
                        initialize_confirm_dialog.show(fragmentManager, "config4")
                    }
                }
            }
        }
    }

    val changePINCode_SaveClickListener = object : View.OnClickListener{

        override fun onClick(view: View?) {

        }

    }

    val changeDeviceName_SaveClickListener = object : View.OnClickListener{
        override fun onClick(view: View?) {
            // テンプレ
        }
    }

    val mConfigCallback = object : BPWcommandLogic.BPWconfigCallback {
        // A reply of 0 unlocks only the set-PIN item and shows the PIN message; a reply of 1
        // either advances a factory reset or unlocks the other three items and hides the message;
        // any other value changes nothing.
        override fun notifyVerifyPINcode(response: Int) {
            when (response) {
                0 -> {
                    if (listview_arrayadapter != null) {
                        // The lock flags are set on the calling thread, while notifyDataSetChanged
                        // and the view changes are posted with runOnUiThread.
                        listview_arrayadapter!!.getItem(0).locked = false
                        listview_arrayadapter!!.getItem(1).locked = true
                        listview_arrayadapter!!.getItem(2).locked = true
                        listview_arrayadapter!!.getItem(3).locked = true
                    }
                    activity?.runOnUiThread {
                        listview_arrayadapter?.notifyDataSetChanged()
                        view?.apply {
                            val txtpincodemsg = findViewById<TextView>(R.id.txtpincodemsg)
                            txtpincodemsg.visibility = View.VISIBLE
                        }
                    }
                    if ( openDialogType == OPEN_DIALOG_PIN_INPUT ) {
                        activity?.runOnUiThread {
                            showBPWDialogObject?.apply {
                                showBPWDialogObject!!.setDialogTitle(this@BPWConfigFragment.getString(R.string.bpw_config_input_pin_caption3))
                            }
                        }
                    }
                }
                1 -> {
                    // During a reset, a reply of 1 does not touch the list; once the flag is
                    // RECEIVE_COMPLETE, further replies of 1 do nothing until the flag is cleared.
                    if (initialize_progress_flag != 0) {
                        if (initialize_progress_flag == INITIALIZE_PROGRESS_RECEIVEWAIT) {
                            val initialize_complete_dialog = InitializeCompleteDialog()
                            initialize_complete_dialog.setBPWinitializeDialogCallback(mInitializeCompleteDialog)
                            // Moving to RECEIVE_COMPLETE right after showing the dialog stops a
                            // second reply of 1 from opening another one.
                            initialize_complete_dialog.show(fragmentManager, "config5")
                            initialize_progress_flag = INITIALIZE_PROGRESS_RECEIVE_COMPLETE
                        }
                    }else{
                        if( listview_arrayadapter != null ) {
                            listview_arrayadapter!!.getItem(0).locked = true
                            listview_arrayadapter!!.getItem(1).locked = false
                            listview_arrayadapter!!.getItem(2).locked = false
                            listview_arrayadapter!!.getItem(3).locked = false
                        }
                        activity?.runOnUiThread {
                            listview_arrayadapter?.notifyDataSetChanged()
                            view?.findViewById<TextView>(R.id.txtpincodemsg)?.visibility = View.GONE
                        }
                        // Only the PIN-entry and change-PIN phase 2 dialogs close on a reply of 1;
                        // a phase 1 dialog is already gone and a name dialog waits for
                        // notifyWriteDeviceName.
                        if ( openDialogType == OPEN_DIALOG_PIN_INPUT || openDialogType == OPEN_DIALOG_CHANGE_PIN_PHASE_2 ) {
                            if (showBPWDialogObject != null) showBPWDialogObject!!.dismiss()
                            openDialogType = OPEN_DIALOG_NO_OPEN
                        }
                    }
                }
                else -> {

                }
            }
        }

        override fun notifyWriteDeviceName(packet_raw: ByteArray?) {
            // Byte 1 of the reply is compared with the end-frame value 0xFF; other chunk replies
            // are ignored, so the name dialog closes once the whole name has been sent.
            when (packet_raw!![1]) {
                0xff.toByte() -> {
                    if ( openDialogType == OPEN_DIALOG_CHANGE_DEVICE_NAME ) {
                        showBPWDialogObject?.dismiss()
                        openDialogType = OPEN_DIALOG_NO_OPEN
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuilds the command logic from the arguments on every creation, so a recreated fragment
        // talks to the same address.
        arguments!!.apply {
            device_addr = this.getString(CI_DATA_DEVADDR)
            device_name = this.getString(CI_DATA_DEVNAME)
            mBPWcommandLogic = BPWcommandLogic(device_addr)
        }
        getsavedInstanceState(savedInstanceState)
        // openDialogType has just been restored from the Bundle, so a non-zero value means a
        // dialog was open before recreation.
        if (openDialogType != OPEN_DIALOG_NO_OPEN) {
            // the fragment manager has brought the open dialog back; its OK clicks come here again
            showBPWDialogObject = fragmentManager?.fragments?.filterIsInstance<BPWConfigDialogFragment>()?.lastOrNull()
            showBPWDialogObject?.setBPWconfigDialogCallback(mDialogEventListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The same three flags are restored in onCreate, onCreateView and onViewCreated; each call
        // reads the same Bundle, so repeating it changes nothing.
        getsavedInstanceState(savedInstanceState)
        return inflater.inflate(R.layout.fragment_bpwconfig, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titlestr = getString(R.string.bpw_config_title_w_name, device_name)
        super.changeTitle(titlestr)
        // The adapter must exist before it is attached to the list, and it is rebuilt with its
        // default locks each time the view is created; onResume then requests verification to set
        // the locks again.
        createListItem()
        view.findViewById<ListView>(R.id.listConfig).apply {
            adapter = listview_arrayadapter
            onItemClickListener = ListView_ItemClickListener
        }
        getsavedInstanceState(savedInstanceState)
        val face: Typeface? = ApplicationClass.typeface_common
        view.findViewById<TextView>(R.id.txtpincodemsg).apply {
            setTypeface(face, Typeface.NORMAL)
        }

        // Bundle.getBoolean returns false for a missing key, so the message is also hidden when
        // the view was gone at save time and no visibility was stored.
        if ( savedInstanceState != null ){
            if (!savedInstanceState.getBoolean(BUNDLE_KEY_PIN_MSG_VISIBLE)) {
                view.findViewById<TextView>(R.id.txtpincodemsg).apply {
                    visibility = View.GONE
                }
            }
        }
    }

    fun getsavedInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.apply {
            firstLoadFlag = this.getBoolean(BUNDLE_KEY_FIRST_LOAD_FLAG)
            openDialogType = this.getInt(BUNDLE_KEY_OPEN_DIALOG_TYPE)
            initialize_progress_flag = this.getInt(BUNDLE_KEY_INITIALIZE_FLAG)
        }
    }

    override fun onResume() {
        super.onResume()

        // The connection manager's listener for this address is the command logic's
        // mCommandListener, which reports back through mConfigCallback once it is set on the next
        // line.
        ApplicationClass.mConnManager.setCommandCallback(device_addr, mBPWcommandLogic!!.mCommandListener)
        mBPWcommandLogic!!.setBPWconfigCallback(mConfigCallback)

        // For example, on the first resume PIN 0 is selected and verified; a reply of 1 unlocks
        // the change-name, change-PIN and reset items without asking the user for a PIN.
        if ( firstLoadFlag ) {
            firstLoadFlag = false
            mBPWcommandLogic!!.setSelectPINcode(0x0000)
        }
        // Verification is requested on every resume, so the lock state is refreshed after
        // returning from the background.
        mBPWcommandLogic!!.requestVerifyPINcode()
    }

    override fun onPause() {
        super.onPause()

        // Clears both the command and RSSI callbacks for this address, so no replies reach this
        // fragment while it is paused.
        ApplicationClass.mConnManager.clearCommandCallback(device_addr)
        ApplicationClass.mConnManager.clearRSSICallback(device_addr)
        mBPWcommandLogic!!.clearBPWconfigCallback()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.apply {
            // These three flags are what getsavedInstanceState reads back after recreation.
            putInt(BUNDLE_KEY_OPEN_DIALOG_TYPE, openDialogType)
            putBoolean(BUNDLE_KEY_FIRST_LOAD_FLAG, firstLoadFlag)
            putInt(BUNDLE_KEY_INITIALIZE_FLAG, initialize_progress_flag)
        }

        (view?.findViewById<TextView>(R.id.txtpincodemsg))?.apply{
            // Saved only when a view exists; otherwise the key is absent and is read back as
            // false.
            if (visibility == View.GONE) {
                outState.putBoolean(BUNDLE_KEY_PIN_MSG_VISIBLE, false)
            } else {
                outState.putBoolean(BUNDLE_KEY_PIN_MSG_VISIBLE, true)
            }
        }
    }

    // Sends the name in 4-byte chunks framed by 0xFE (start) and 0xFF (end) packets; missing bytes are padded with 0xFF
    fun BuildDeviceNamePacketData( newDeviceName: String ){
        // Kotlin's toByteArray encodes as UTF-8, so the chunks count bytes, not characters.
        val bytesDeviceName = newDeviceName.toByteArray()
        mBPWcommandLogic!!.writeDeviceName(0xfe.toByte(), 0x00, 0x00, 0x00, 0x00)

        // Sends at most eight chunks, covering the first 32 bytes. For example, "ABCDE" is 5
        // bytes: chunk 0 carries A B C D, chunk 1 carries E and three 0xFF pad bytes, and chunk 2
        // is skipped because 5 is not greater than 8.
        for ( i in 0..7 ) {
            if ( bytesDeviceName.size > i * 4 ) {
                val data1 = bytesDeviceName[i * 4]
                val data2 = when {
                    bytesDeviceName.size > i * 4 + 1 -> bytesDeviceName[i * 4 + 1]
                    else -> 0xff.toByte()
                }
                val data3 = when {
                    bytesDeviceName.size > i * 4 + 2 -> bytesDeviceName[i * 4 + 2]
                    else -> 0xff.toByte()
                }
                val data4 = when {
                    bytesDeviceName.size > i * 4 + 3 -> bytesDeviceName[i * 4 + 3]
                    else -> 0xff.toByte()
                }
                mBPWcommandLogic!!.writeDeviceName(i.toByte(), data1, data2, data3, data4)
            }
        }

        mBPWcommandLogic!!.writeDeviceName(0xff.toByte(), 0x00, 0x00, 0x00, 0x00)
    }

    private fun createListItem(){
        val itemdatas = mutableListOf<BPWConfigListItems>()
        itemdatas.add( BPWConfigListItems(getString(R.string.bpw_config_item_1_name), CONFIG_KEY_SET_PIN, 1, false) )
        itemdatas.add( BPWConfigListItems(getString(R.string.bpw_config_item_2_name), CONFIG_KEY_CHANGE_NAME, 2, true) )
        itemdatas.add( BPWConfigListItems(getString(R.string.bpw_config_item_3_name), CONFIG_KEY_CHANGE_PIN, 3, true) )
        itemdatas.add( BPWConfigListItems(getString(R.string.bpw_config_item_4_name), CONFIG_KEY_FACTORY_RESET, 4, true) )
        itemdatas.add( BPWConfigListItems(getString(R.string.bpw_config_item_5_name), CONFIG_KEY_BLINK_LED, 5, false) )
        // The boolean of each item is its starting lock state: set PIN and blink LED start
        // unlocked, the other three start locked.
        listview_arrayadapter = BPWConfigListAdapter(activity!!.baseContext, itemdatas)
    }

    override fun onClickBackButton() {
        // Resets the flags the same way as the reset-complete handler, so a later visit starts
        // with PIN 0 selected.
        firstLoadFlag = true
        initialize_progress_flag = 0
        ApplicationClass.mConnManager.Disconnect(device_addr)
        super.onClickBackButton()
    }

    fun openChangePinPhase2Dialog(){
        val change_pin_code_phase2_dialog = BPWConfigDialogFragment.createInstance(getString(R.string.bpw_config_change_pin_phase2_caption),
            "",
            BPWConfigDialogFragment.DIALOG_TYPE_PIN)
        // Shown with the same tag as the phase 1 dialog, which mDialogEventListener dismisses just
        // before this call.
        change_pin_code_phase2_dialog.show(fragmentManager, "config3")
        change_pin_code_phase2_dialog.setBPWconfigDialogCallback(mDialogEventListener)
        showBPWDialogObject = change_pin_code_phase2_dialog
        openDialogType = OPEN_DIALOG_CHANGE_PIN_PHASE_2
    }
}
