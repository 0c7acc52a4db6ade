package com.branotra.smartcontrollerapp

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

class DeviceSelectFragment : Fragment() {
    /**
     * Backing store of every list row and its state flags; created only once per fragment instance
     * in RestoreBundleData and written to the saved instance state by onSaveInstanceState.
     */
    var listview_arrayadapter: BPWListAdapter? = null
    /**
     * Gates BLE_scanner_background_task_clock: true while idle and resumed, false while a
     * connection is pending or the fragment is paused, so timeouts do not age items while the
     * scanner is stopped.
     */
    var BLEscannerBackgroundTask_Enabler: Boolean = false
    /**
     * True from the moment a connection is requested until afterConnectionProcesses or the clock
     * receiver sees nothing pending; onResume reads it to decide whether the background task may
     * run again, and it survives re-creation through BUNDLE_KEY_CONNECTING_FLAG.
     */
    var ConnectingOperationFlag: Boolean = false
    /**
     * Receiver instances are kept as fields so onPause can unregister the exact objects onResume
     * registered.
     */
    val mConnectionStatusReceiver = ConnectionStatusReceiver()
    val mDeviceStateMonitorClock = DeviceStateMonitor_ClockReceiver()
    val mTabChangeMonitor = TabChangeMonitor()
    /**
     * Last tab index received from a "TABCHANGE" broadcast; 0 means the scan list tab is showing
     * again.
     */
    var last_select_tab_page: Int = 0
    /**
     * Lets the multi-mode snackbar appear at most once per fragment instance; any click on the
     * switch, on or off, clears it.
     */
    var swMultiSelectMode_FirstSet: Boolean = true
    /**
     * Options menu items captured in onCreateOptionsMenu so setEnableMenuItems can enable them
     * later; they stay null until the menu is created, hence the safe calls there.
     */
    var playmenu1: MenuItem? = null
    var playmenu2: MenuItem? = null
    var configmenu: MenuItem? = null

    companion object {
        const val BLE_SCAN_ADDDEVICE = 1111

        private const val LogTAG = "DeviceSelectFragment"
        private const val DEBUG_MODE = false
        /**
         * Returned by SearchBPWList when the adapter does not exist yet, distinct from -1 which
         * means the address is not in the list.
         */
        const val REBUILD_FRAGMENT_ERROR = -9999
        /**
         * Saved state layout: one count entry plus one Parcelable per row under the prefix
         * followed by its index, e.g. "BPW_List_Item_data_0", "BPW_List_Item_data_1".
         */
        const val BUNDLE_KEY_BPW_LIST_ITEM_DATA_COUNT = "BPW_List_Item_Count";
        const val BUNDLE_KEY_BPW_LIST_ITEM_DATA_PREFIX = "BPW_List_Item_data_";
        const val BUNDLE_KEY_CONNECTING_FLAG = "connecting_flag";

        /**
         * Builds the fragment with an empty arguments bundle; nothing in this class reads the
         * arguments.
         */
        fun createInstance(): DeviceSelectFragment {
            val fg = DeviceSelectFragment()
            val args = Bundle()
            fg.arguments = args
            return fg
        }
    }
    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds the adapter early; the later calls in onCreateView, onViewCreated and
        // onActivityCreated find it already set and only attach it to the ListView.
        RestoreBundleData(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // getView() still returns null while onCreateView runs, so this call cannot bind the
        // ListView; binding first happens in onViewCreated.
        RestoreBundleData(savedInstanceState)

        return inflater.inflate(R.layout.fragment_deviceselect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view now exists, so this call attaches the adapter and click, touch and context-menu
        // handling to listBPW.
        RestoreBundleData(savedInstanceState)
        (activity as MainActivity).Main_Handler().obtainMessage(
                bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_CHANGE_TITLE,
                R.string.deviceselect_title,
                0).sendToTarget()

        // The root view must be focusable in touch mode and hold focus, otherwise
        // onKeyDownListener never receives the back key.
        view.setOnKeyListener(onKeyDownListener)
        view.isFocusableInTouchMode = true
        view.requestFocus()

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true)

        val typeface = ApplicationClass.typeface_common
        val txtMultimodeCaption: TextView = view.findViewById(R.id.txtMultimodeCaption)
        txtMultimodeCaption.setTypeface(typeface, Typeface.NORMAL)
        val txtMultimodeStat: TextView = view.findViewById(R.id.txtMultimodeStat)
        txtMultimodeStat.setTypeface(typeface, Typeface.NORMAL)
        val s: Switch = view.findViewById(R.id.sw_multimode)
        s.setOnClickListener(swMultiModeClickListener)

        // Only on a fresh start is the multi-mode switch and its status caption taken from the
        // persistent store.
        if (savedInstanceState == null) {
            val pDatastore = permanentDatastore()
            val sw_stat: Boolean = pDatastore.getSavedMultiControlModeStatus(getContext()!!)
            (view.findViewById(R.id.sw_multimode) as Switch).isChecked = sw_stat
            if (sw_stat) {
                (view.findViewById(R.id.txtMultimodeStat) as TextView).setText(R.string.multimode_sw_stat_enable)
            } else {
                (view.findViewById(R.id.txtMultimodeStat) as TextView).setText(R.string.multimode_sw_stat_disable)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Third rebind of the same adapter; repeated assignment to the ListView replaces the
        // earlier one.
        RestoreBundleData(savedInstanceState)
    }

    /**
     * Fills the adapter from one of two sources and then, if the view exists, binds it to listBPW;
     * safe to call repeatedly because the adapter is only created while it is null.
     */
    fun RestoreBundleData(savedInstanceState: Bundle?) {
        val itemdatas = ArrayList<BluetoothListItems>()

        // Once created, the adapter is never rebuilt here, so items found by scanning are not lost
        // when lifecycle callbacks call this again.
        if (listview_arrayadapter == null) {
            if (savedInstanceState == null) {            // リストアイテムデータを保存データから復元
                val pDatastore = permanentDatastore()
                var i: Int = 0
                // Reads saved devices by index 0, 1, 2 … and stops at the first index whose two
                // returned fields are both empty, so a gap in the stored list ends the restore.
                while (true) {
                    var deviceinfo: Array<String> = pDatastore.getSavedPowerpackListItem(activity!!.baseContext, i)
                    if ((deviceinfo[0] == "") && (deviceinfo[1] == "")) {
                        break
                    }
                    // Saved devices enter the list with rssi 0, and their arguments differ from
                    // those AddBPWListNewItem uses in the fourth, sixth and seventh positions.
                    val listitem: BluetoothListItems = BluetoothListItems(
                            deviceinfo[0],
                            deviceinfo[1],
                            0,
                            false,
                            false,
                            101,
                            true,
                            false,
                            false)
                    itemdatas.add(listitem)
                    i++
                }
            } else {                // リストアイテムデータをonSavedInstanceStateで保存したデータから復元する
                // Re-creation path: reads back exactly the count and per-index Parcelables that
                // onSaveInstanceState wrote; a count of 0 gives an empty loop.
                val list_item_count : Int = savedInstanceState!!.getInt(BUNDLE_KEY_BPW_LIST_ITEM_DATA_COUNT)
                for (i in 0..(list_item_count - 1)) {
                    val listitem : BluetoothListItems = savedInstanceState!!.getParcelable(BUNDLE_KEY_BPW_LIST_ITEM_DATA_PREFIX + i) as BluetoothListItems
                    itemdatas.add(listitem)
                }
                // Restoring the flag keeps onResume from re-enabling the background task while a
                // connection begun before re-creation is still pending.
                ConnectingOperationFlag = savedInstanceState!!.getBoolean(BUNDLE_KEY_CONNECTING_FLAG)
            }

            // 表示用リスト・アダプター 初期化
            listview_arrayadapter = BPWListAdapter(activity!!.baseContext, itemdatas)
        }

        // Skipped when called before the view exists, which is the case in onCreate and
        // onCreateView.
        if (view != null) {
            // リスト・ビューに リスト・アダプター を割り付け
            val listview = view!!.findViewById<ListView>(R.id.listBPW)
            listview.adapter = listview_arrayadapter
            // リスト・ビューのクリック・リスナーを設定
            listview.onItemClickListener = ListView_ItemClickListener
            listview.setOnTouchListener(ListView_ItemTouchListener)
            listview.isNestedScrollingEnabled = true

            // Long-pressing a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listview)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // BLE接続単位クラス に スキャン用を設定
        ApplicationClass.mConnManager.startBLEscanner()
        // スキャン 時に呼び出される通知インターフェイスを設定する
        ApplicationClass.mConnManager.setBLEscannerCallback(mBLEscannerCallback)
        // While a connection is pending the timeout and RSSI task stays off;
        // afterConnectionProcesses or the clock receiver turns it back on.
        if (!ConnectingOperationFlag)
            BLEscannerBackgroundTask_Enabler = true
        // Register the receivers to receive messages.
        LocalBroadcastManager.getInstance(getContext()!!).registerReceiver(mConnectionStatusReceiver,
                IntentFilter("BT_NEW_CON_MANAGER"));
        LocalBroadcastManager.getInstance(getContext()!!).registerReceiver(mDeviceStateMonitorClock,
                IntentFilter("CLOCK"));
        LocalBroadcastManager.getInstance(getContext()!!).registerReceiver(mTabChangeMonitor,
                IntentFilter("TABCHANGE"));

        // The adapter's disconnect buttons only forward clicks while the fragment is resumed;
        // onPause clears the listener again.
        listview_arrayadapter!!.setDisconnectButtonEvent(mListViewDisconnectButtonListener)
    }

    override fun onPause() {
        super.onPause()
        // BLEscannerのスキャンを止める
        ApplicationClass.mConnManager.stopBLEscanner()
        ApplicationClass.mConnManager.clearBLEscannerCallback() // スキャン 時に呼び出される通知インターフェイスをクリアする
        // Stops timeout aging while paused so that items are not grayed or removed for silence
        // caused by the stopped scanner.
        BLEscannerBackgroundTask_Enabler = false
        // Unregister the receivers.
        LocalBroadcastManager.getInstance(getContext()!!).unregisterReceiver(mConnectionStatusReceiver)
        LocalBroadcastManager.getInstance(getContext()!!).unregisterReceiver(mDeviceStateMonitorClock)
        LocalBroadcastManager.getInstance(getContext()!!).unregisterReceiver(mTabChangeMonitor)

        listview_arrayadapter!!.clearDisconnectButtonEvent()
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

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // 表示用リスト・アダプター のデータをBundle型変数に書き込む
        val cnt:Int = listview_arrayadapter!!.count
        // Count first, so RestoreBundleData knows how many indexed entries to read back.
        outState.putInt(BUNDLE_KEY_BPW_LIST_ITEM_DATA_COUNT, cnt)
        for (i in 0..cnt - 1) {
            val listitem = listview_arrayadapter!!.getItem(i)
            // Each list item must be Parcelable; the cast throws otherwise.
            outState.putParcelable(BUNDLE_KEY_BPW_LIST_ITEM_DATA_PREFIX + i, listitem as Parcelable)
        }
        // Saved so a pending connection is still recognised after re-creation.
        outState.putBoolean(BUNDLE_KEY_CONNECTING_FLAG, ConnectingOperationFlag)
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {

        super.onCreateContextMenu(menu, v, menuInfo)
        // Only the device list has a context menu; its header shows the long-pressed device's
        // name.
        when (v!!.id) {
            R.id.listBPW -> {
                val info = menuInfo as AdapterView.AdapterContextMenuInfo
                val listitem = listview_arrayadapter!!.getItem(info.position)
                menu!!.setHeaderTitle(listitem.name)
                // The checks run in order, so a connected item gets devicelist_menu3 even if it is
                // grayed out, and only a gray, unconnected item gets devicelist_menu.
                if (listitem.connected) {
                    MenuInflater(getContext()).inflate(R.menu.devicelist_menu3, menu)
                } else if (listitem.grayouted) {
                    MenuInflater(getContext()).inflate(R.menu.devicelist_menu, menu)
                } else if (!listitem.connected) {
                    MenuInflater(getContext()).inflate(R.menu.devicelist_menu2, menu)
                }
            }
            else -> {
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        // The menu info carries the adapter position of the long-pressed row, set when the menu
        // was created for listBPW.
        val info = item!!.menuInfo as AdapterView.AdapterContextMenuInfo
        val listitem = listview_arrayadapter!!.getItem(info.position)

        when (item.itemId) {
            // Same connection start as a single-mode tap: queue the device, mark the row
            // connecting, stop scanning and raise ConnectingOperationFlag so the clock tick tracks
            // the result.
            R.id.devicelist_connect -> {
                ApplicationClass.mConnManager.AddnewConnectionItem(listitem.macaddr, listitem.name)

                listitem.selected = false
                listitem.connecting = true
                ApplicationClass.mConnManager.stopBLEscanner()
                BLEscannerBackgroundTask_Enabler = false
                ConnectingOperationFlag = true
                listview_arrayadapter!!.notifyDataSetChanged()
            }

            R.id.devicelist_config -> {
                // Identical to connect except that AddnewConnectionItem receives a third argument
                // of 1.
                ApplicationClass.mConnManager.AddnewConnectionItem(listitem.macaddr, listitem.name, 1)

                listitem.selected = false
                listitem.connecting = true
                ApplicationClass.mConnManager.stopBLEscanner()
                BLEscannerBackgroundTask_Enabler = false
                ConnectingOperationFlag = true
                listview_arrayadapter!!.notifyDataSetChanged()
            }

            R.id.devicelist_disconnect -> {
                // Does not change the row directly; asks MainActivity's handler to close the
                // controller, and the clock receiver clears the row once the connection manager
                // reports status -1.
                CloseControlTab(listitem)
            }

            R.id.devicelist_delete -> {
                // Removes the device from the persistent store and from the on-screen list; if the
                // scanner reports it again with a matching name prefix, it returns as a new item.
                val pDatastore = permanentDatastore()
                pDatastore.deleteSavedPowerpackListItem(activity!!.baseContext, listitem.macaddr)
                listview_arrayadapter?.remove(listitem)
                listview_arrayadapter?.notifyDataSetChanged()
            }

            else -> {
            }
        }
        // Always defers to the superclass result, so selection is not reported as consumed here.
        return super.onContextItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_deviceselect, menu)
        // Kept so setEnableMenuItems can toggle play and config availability as rows are checked.
        playmenu1 = menu!!.findItem(R.id.playbutton)
        playmenu2 = menu.findItem(R.id.playmenu)
        configmenu = menu.findItem(R.id.configbutton)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                R.id.configbutton -> {
                    // checkSelectDevices returns -2 when nothing is selected, -1 when more than
                    // one row is, otherwise the single selected row; only the last case starts a
                    // connection.
                    val device_list_index : Int = checkSelectDevices()
                    when (device_list_index) {
                        -2, -1 -> {             // 未選択 / 複数選択
                        }
                        else -> {
                            val device_addr = listview_arrayadapter!!.getItem(device_list_index).macaddr
                            val device_name = listview_arrayadapter!!.getItem(device_list_index).name
                            listview_arrayadapter!!.getItem(device_list_index).selected = false
                            listview_arrayadapter!!.getItem(device_list_index).connecting = true
                            ApplicationClass.mConnManager.AddnewConnectionItem(device_addr, device_name, 1)
                            ApplicationClass.mConnManager.stopBLEscanner()
                            BLEscannerBackgroundTask_Enabler = false
                            ConnectingOperationFlag = true
                            listview_arrayadapter!!.notifyDataSetChanged()
                        }
                    }
                }
                R.id.deletemenu -> {
                    deleteSelectDevices()
                }
                R.id.helpbutton -> {
                    // Opens the general information tab in help mode through MainActivity's
                    // handler.
                    val infotab_structure = GeneralInfoTab_ConnectInfo("GI_HELP", "", "")
                    (activity as MainActivity).Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_OPEN_GENERAL_INFO, infotab_structure).sendToTarget()
                }
                // Both play entries start connections to every selected, non-gray row.
                R.id.playbutton -> {
                    openSelectDevices()
                }
                R.id.playmenu -> {
                    openSelectDevices()
                }
                else -> {
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back key shows an exit confirmation instead of leaving directly.
     */
    val onKeyDownListener = View.OnKeyListener { view, keyCode, event ->
        // Returns true if this event was consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            when (event!!.action) {
                // Consuming only ACTION_DOWN shows the dialog once per press; the matching
                // ACTION_UP is left unconsumed.
                KeyEvent.ACTION_DOWN -> {
                    val app_exit_dialog = AppExitDialog()
                    app_exit_dialog.show(fragmentManager, "app_exit_dialog")
                    true
                }
                else -> {
                    false
                }
            }
        } else {
            false
        }
    }

    /**
     * Tap behaviour depends on the row state, checked in a fixed order, so a connected row never
     * reaches the selection or connect branches.
     */
    val ListView_ItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        val listitem = parent?.adapter?.getItem(position) as BluetoothListItems
        val chkbox = view?.findViewById<View>(R.id.chkDeviceSelect) as CheckBox
        // A connected device's row switches MainActivity to that device's tab, identified by MAC
        // address.
        if (listitem.connected) {          // 接続済みデバイスの情報表示
            Log.d(LogTAG, "ListItem.macaddr=" + listitem.macaddr)
            (activity as MainActivity).Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_CHANGETAB_MACADDR, listitem.macaddr).sendToTarget()
        } else if (listitem.connecting) {
            Log.d(LogTAG, "ListItem.macaddr=" + listitem.macaddr)
        } else if (listitem.timeout > 100) {         // アイテムがタイムアウトかグレーアウトの場合
            // A row that has been silent past the 100-tick limit cannot be selected; any earlier
            // selection is cleared.
            listitem.selected = false
            chkbox.isChecked = false
        } else if (getMultiModeEnableStatus()) {        // マルチデバイス選択モード
            if ((listitem.selected)) {
                listitem.selected = false
                chkbox.isChecked = false
            } else {
                listitem.selected = true
                chkbox.isChecked = true
            }
            // Counts every selected row, including gray ones; checkSelectDevices and
            // openSelectDevices skip gray rows later.
            val checked_item_count : Int = getCountCheckedListItem()
            setEnableMenuItems(checked_item_count)
        } else {
            // Single mode: a tap connects immediately, following the same steps as the context
            // menu's connect.
            listitem.selected = false
            listitem.connecting = true
            ApplicationClass.mConnManager.AddnewConnectionItem(listitem.macaddr, listitem.name)
            ApplicationClass.mConnManager.stopBLEscanner()
            BLEscannerBackgroundTask_Enabler = false
            ConnectingOperationFlag = true
            listview_arrayadapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Returns false so touches still reach the ListView's own click and scroll handling.
     */
    val ListView_ItemTouchListener: View.OnTouchListener = object : View.OnTouchListener{
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return false
        }
    }

    val swMultiModeClickListener : View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Uses the fragment's view rather than the clicked one; the switch state has already
            // flipped when this runs, so isChecked is the new value.
            var lv = view
            if (lv != null) {
                val sw_stat : Boolean = lv!!.findViewById<Switch>(R.id.sw_multimode).isChecked
                Log.d(LogTAG, "MultiModeStat=" + sw_stat.toString())
                val pDatastore = permanentDatastore()
                // Persisted so the next fresh onViewCreated restores the switch.
                pDatastore.setSavedMultiControlModeStatus(getContext()!!, sw_stat)
                if (sw_stat) {
                    // The play-button hint is shown only on the first enable in this fragment
                    // instance.
                    if (swMultiSelectMode_FirstSet) {
                        showPlayButtonNotify()
                        swMultiSelectMode_FirstSet = false
                    }
                    var txtMultiModeStat: TextView = lv!!.findViewById(R.id.txtMultimodeStat)
                    txtMultiModeStat.setText(R.string.multimode_sw_stat_enable)
                } else {
                    var txtMultiModeStat: TextView = lv!!.findViewById(R.id.txtMultimodeStat)
                    txtMultiModeStat.setText(R.string.multimode_sw_stat_disable)
                    // Switching off first also suppresses the hint for the rest of this instance.
                    swMultiSelectMode_FirstSet = false
                }
            }
        }
    }

    /**
     * Example: 0 selected disables play and config; 1 enables all three; 3 enables play but
     * disables config, because configuring applies to one device only.
     */
    fun setEnableMenuItems(selectItemCount : Int) {
        if (selectItemCount == 0) {                 // 未選択
            playmenu1?.setEnabled(false)
            playmenu2?.setEnabled(false)
            configmenu?.setEnabled(false)
        } else {
            playmenu1?.setEnabled(true)
            playmenu2?.setEnabled(true)
            if (selectItemCount == 1) {             // 単体設定
                configmenu?.setEnabled(true)
            } else {
                configmenu?.setEnabled(false)
            }
        }
    }

    /**
     * Defaults to true when there is no view, so callers then treat the list as in multi-select
     * mode.
     */
    fun getMultiModeEnableStatus() : Boolean {
        var sw_stat : Boolean = true
        var lv = view
        if (lv != null) {
            sw_stat = lv!!.findViewById<Switch>(R.id.sw_multimode).isChecked
        }

        return sw_stat
    }

    /**
     * Returns -1 when the adapter does not exist yet, otherwise the number of selected rows, e.g.
     * 2 when two checkboxes are ticked.
     */
    fun getCountCheckedListItem() : Int {
        var selecteditem_count : Int = -1

        if (listview_arrayadapter != null) {
            selecteditem_count = 0
            val cnt: Int = listview_arrayadapter!!.count
            for (i in 0..cnt - 1) {
                var listitem: BluetoothListItems = listview_arrayadapter!!.getItem(i)
                if (listitem.selected) {
                    selecteditem_count++
                }
            }
        }

        return selecteditem_count
    }

    // マルチモード切替スイッチ有効化時に表示するメッセージ
    private fun showPlayButtonNotify() {
        // Cast assumes the drawable resource is a bitmap; the bitmap is scaled to 160 by 200
        // pixels and drawn left of the snackbar text.
        val icon_d = resources.getDrawable(R.drawable.icon_devicelist_playstart_enable) as BitmapDrawable
        val icon_bmp = icon_d.bitmap
        val icon_d_def = BitmapDrawable(resources,
                Bitmap.createScaledBitmap(icon_bmp, 160, 200, true))

        // LENGTH_INDEFINITE keeps the hint on screen until the user taps its close action.
        var snackbar = Snackbar.make(view!!, R.string.deviceselect_playbutton_notify, Snackbar.LENGTH_INDEFINITE)
        val text : TextView = snackbar.view.findViewById<View>(com.branotra.smartcontrollerapp.R.id.snackbar_text) as TextView
        text.setCompoundDrawablesWithIntrinsicBounds(icon_d_def as Drawable, null, null, null)
        text.setCompoundDrawablePadding(resources.getDimensionPixelOffset(R.dimen.devicelist_snackbar_iconoffset))
        text.setMaxLines(4)
        text.setTypeface(ApplicationClass.typeface_common, Typeface.NORMAL)
        // The action's listener body is empty; tapping a Snackbar action dismisses the snackbar on
        // its own.
        snackbar.setAction(R.string.deviceselect_playbutton_notify_close, snackbar_notify_Listener)
        snackbar.show()
    }
    val snackbar_notify_Listener = View.OnClickListener {
    }

    // --------------------------------------
    // BPW操作 関数群
    // --------------------------------------

    fun SearchBPWList(macaddr : String): Int {
        // Result: REBUILD_FRAGMENT_ERROR if no adapter exists, -1 if no row has this address, else
        // the first matching row's index.
        var index : Int = REBUILD_FRAGMENT_ERROR
        if (listview_arrayadapter != null) {
            val cnt: Int = listview_arrayadapter!!.count
            index = -1
            for (i in 0..cnt - 1) {
                if (listview_arrayadapter!!.getItem(i).macaddr.equals(macaddr)) {
                    index = i
                    break
                }
            }
        }

        return index
    }

    // BPWリストの項目が登録済みかを取得する
    fun checkBPWListFavorite(position: Int): Boolean {
        var checked: Boolean
        // True for rows that are not new items (restored from the store or already connected
        // once); false when there is no view.
        if (view == null) {
            checked = false
        }
        else {
            val lv = view!!.findViewById<ListView>(R.id.listBPW)
            val listitem = listview_arrayadapter!!.getItem(position)
            checked = if (listitem.newitem) false else true
        }
        return checked
    }

    // New Itemを追加
    fun AddBPWListNewItem(name: String, macaddr: String, rssi: Int) {
        // Appends a freshly discovered device; skipped silently before the view exists.
        if (view != null) {
            val listview = view!!.findViewById<ListView>(R.id.listBPW)
            if (listview != null && listview_arrayadapter != null) {
                val arrayadapter: BPWListAdapter? = listview_arrayadapter as BPWListAdapter
                val BluetoothListItems1 = BluetoothListItems(
                        name,
                        macaddr,
                        rssi,
                        true,
                        false,
                        0,
                        false,
                        false,
                        false)

                arrayadapter?.add(BluetoothListItems1)
                arrayadapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Called for each scan hit of a listed device; position must come from SearchBPWList and the
     * address is checked again so a shifted list cannot update the wrong row.
     */
    fun BPWListItem_ResetTimeout(name: String, macaddr: String, rssi: Int, position: Int) {
        if (view == null) return

        val listview = view!!.findViewById<ListView>(R.id.listBPW)

        if (listview != null) {
            val listitem = listview_arrayadapter!!.getItem(position)
            // The new RSSI is stored on every hit, but the icon only changes when the clock task's
            // refresh compares rssi and newrssi.
            if (listitem.macaddr.equals(macaddr)) {
                listitem.newrssi = rssi                                         // 新しいRSSIをセット
                // A name change is redrawn at once, taking the new RSSI along.
                if (!(listitem.name.equals(name))) {
                    listitem.name = name
                    listitem.rssi = rssi
                    listview_arrayadapter!!.notifyDataSetChanged()
                }
                // A timed-out row is revealed again as soon as its device is heard.
                if (listitem.timeout > 100) {                            // タイムアウト中の表示OFFを再表示
                    listitem.grayouted = false
                    listview_arrayadapter!!.notifyDataSetChanged()
                }
                listitem.timeout = 0                                     // タイムアウト・カウンターをリロード
            }
        }
    }

    /**
     * Removes the row at position; the clock task calls it for new items that timed out.
     */
    fun BPWListItem_Timeout_proc(position: Int) {
        if (view == null) return

        val listview = view!!.findViewById<ListView>(R.id.listBPW)

        if (listview != null) {
            val arrayadapter: BPWListAdapter? = listview_arrayadapter as BPWListAdapter
            val listitem = listview_arrayadapter!!.getItem(position)
            arrayadapter?.remove(listitem)
            arrayadapter?.notifyDataSetChanged()
        }

    }
    /**
     * Marks the row gray without removing it, used for saved devices that timed out.
     */
    fun BPWListItem_Grayout_proc(position: Int) {
        if (view == null) return

        val listview = view!!.findViewById<ListView>(R.id.listBPW)

        if (listview != null) {
            val arrayadapter: BPWListAdapter? = listview_arrayadapter as BPWListAdapter
            val listitem = listview_arrayadapter!!.getItem(position)
            listitem.grayouted = true
            arrayadapter?.notifyDataSetChanged()
        }

    }
    /**
     * Needs only the adapter, not the view; clears both connection flags so the row returns to the
     * idle state.
     */
    fun BPWListItem_Disconnect_proc(position: Int) {
        if (listview_arrayadapter == null) return
        val arrayadapter: BPWListAdapter = listview_arrayadapter as BPWListAdapter
        val listitem = arrayadapter.getItem(position)
        listitem.connected = false
        listitem.connecting = false
        arrayadapter.notifyDataSetChanged()
    }

    /**
     * デバイス名が BPW_NAME_SEARCH_PREFIX で登録された頭文字で始まっているかをチェックして
     * 0: 登録名では無し, 0<: タグの文字数
     * を戻す
     * @param    name        BLEDevice.getName()で戻された名称
     */
    fun checkDeviceNameAsNewItem(name : String) : Int {
        // Checks the name against each prefix in order and returns the first match's length, e.g.
        // prefix "AB" and name "ABxyz" give 2; no match gives 0.
        var retval : Int = 0
        for (str in bpw_defines.BPW_NAME_SEARCH_PREFIX) {
            // The name must be strictly longer than the prefix, so a name equal to a prefix
            // returns 0.
            if (name.length > str.length) {
                if (str == name.substring(0, str.length)) {
                    retval = str.length
                    break
                }
            }
        }
        return retval
    }

    /**
     * Runs once per CLOCK broadcast while the enabler is set; ages each row's timeout and
     * refreshes RSSI icons.
     */
    fun BLE_scanner_background_task_clock() {
        if (BLEscannerBackgroundTask_Enabler) {
            if (view == null) return
            val mainview = view!!
            val listview = mainview.findViewById<ListView>(R.id.listBPW)
            if (listview != null) {
                val cnt:Int = listview.count
                // One RssiIconManager per tick decides whether the RSSI moved enough to change the
                // icon.
                val mRSSI = RssiIconManager(this.context!!)

                var listview_changed : Boolean = false
                for (i in 0..cnt - 1) {
                    val listitem = listview_arrayadapter!!.getItem(i)
                    // RSSIアイコンのリフレッシュ
                    listitem.rssiRefreshTimer++
                    if (listitem.rssiRefreshTimer > 10) {
                        listitem.rssiRefreshTimer = 0
                        // rssiRefreshTimer reaches 11 on every eleventh tick, e.g. 10 becomes 11,
                        // which is above 10, so the comparison runs and the timer restarts at 0.
                        if (mRSSI.checkRefreshRssiIcon(listitem.rssi, listitem.newrssi)) {
                            listitem.rssi = listitem.newrssi
                            // All RSSI changes in one tick share a single adapter refresh.
                            if (listview_changed == false) {
                                listview_changed = true
                                activity!!.runOnUiThread { (listview_arrayadapter as BPWListAdapter)?.notifyDataSetChanged() }
                            }
                        }
                    }

                    // タイムアウト設定
                    if (listitem.timeout <= 100){
                        // The counter stops at 101, so a row reset to 0 times out after 101 ticks
                        // without a scan hit.
                        listitem.timeout++
                    }

                    // タイムアウト処理(New Itemはカウントで削除しスキャンリストに表示しない。それ以外はグレーアウトでスキャンリストに残す)
                    if (listitem.timeout > 100) {
                        // A new item that timed out is removed entirely, and the loop stops
                        // because removal shifts later positions; the rest are checked on the next
                        // tick.
                        if (listitem.newitem) {
                            activity!!.runOnUiThread { BPWListItem_Timeout_proc(i) }
                            break   // ループ中にリストから削除しているので再実行して！
                        } else if (listitem.grayouted == false) {
                            listitem.grayouted = true
                            activity!!.runOnUiThread { BPWListItem_Grayout_proc(i) }
                        }
                    }
                }
            }
        }
    }

    // リスト内で選択されたアイテム情報を取り出す
    fun checkSelectDevices() : Int {
        // Gray rows are ignored. Example: rows 1 and 4 selected gives retval 1 at row 1, then row
        // 4 finds retval not -2 and returns -1.
        var retval : Int = -2       // 未選択
        if (view == null) return retval

        val cnt:Int = listview_arrayadapter!!.count
        for (i in 0..cnt - 1) {
            var listitem: BluetoothListItems = listview_arrayadapter!!.getItem(i)
            if (listitem.selected && !listitem.grayouted) {
                if (retval != -2) {         // 複数選択を検出した場合
                    return -1
                }
                retval = i
            }
        }

        return retval
    }

    // リスト内で選択されたアイテム情報をもとに複数デバイス接続を開始する（プレイボタンを押した時の動作）
    fun openSelectDevices() {
        // Queues every selected, non-gray row in one pass and clears its selection.
        if (view == null) return

        var device_count : Int = 0
        val cnt:Int = listview_arrayadapter!!.count
        for (i in 0..cnt - 1) {
            var listitem: BluetoothListItems = listview_arrayadapter!!.getItem(i)
            if (listitem.selected && !listitem.grayouted) {
                device_count++
                listitem.selected = false
                listitem.connecting = true
                ApplicationClass.mConnManager.AddnewConnectionItem(listitem.macaddr, listitem.name)
            }
        }
        // Scanning stops and the pending flag is raised only if at least one device was queued.
        if (device_count != 0) {
            // BLEscannerのスキャンを止める
            ApplicationClass.mConnManager.stopBLEscanner()
            BLEscannerBackgroundTask_Enabler = false
            ConnectingOperationFlag = true
            listview_arrayadapter!!.notifyDataSetChanged()
        }
    }
    // リスト内で選択されたアイテム情報をもとに選択デバイスを保存一覧から削除する（ごみ箱ボタンを押した時の動作）
    fun deleteSelectDevices() {
        // Only saved rows can be deleted; selected new items stay in the list.
        if (view == null) return

        val cnt:Int = listview_arrayadapter!!.count
        var arrayadapter: BPWListAdapter? = listview_arrayadapter as BPWListAdapter
        var i : Int = 0
        // Re-reads the count each pass and does not advance after a removal. Example: [A selected,
        // B selected, C] removes A at 0, then B at 0, then keeps C.
        while (i < listview_arrayadapter!!.count) {
            var listitem: BluetoothListItems = listview_arrayadapter!!.getItem(i)
            if (listitem.selected && !listitem.newitem) {
                val pDatastore = permanentDatastore()
                pDatastore.deleteSavedPowerpackListItem(activity!!.baseContext, listitem.macaddr)
                arrayadapter?.remove(listitem)
                arrayadapter?.notifyDataSetChanged()
                continue        // 削除後は同じ位置に次のアイテムが詰められる
            }
            i++
        }

    }

    // BLE接続単位クラス の接続キューを監視して処理を行うタイマー
    fun afterConnectionProcesses() {
        // Runs first on every clock tick; reconciles each row with the connection manager and
        // re-enables scanning once no row is connecting.
        val cnt:Int
        if (listview_arrayadapter == null) return
        cnt = listview_arrayadapter!!.count
        var nowConnectingDeviceFlag : Boolean = false
        for (i in 0..cnt - 1) {
            var listitem: BluetoothListItems = listview_arrayadapter!!.getItem(i)

            // A connected row whose status has become -1 goes back to idle.
            if (listitem.connected) {
                val stat : Int = ApplicationClass.mConnManager.getStatus(listitem.macaddr)
                if (stat == -1) {
                    listitem.connected = false
                    listitem.connecting = false
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            listview_arrayadapter?.notifyDataSetChanged()
                        }
                    })
                }
            }

            // Set before the status is checked, so a row that finishes connecting in this pass
            // still keeps the flag raised until the next tick.
            if (listitem.connecting) nowConnectingDeviceFlag = true;  // リスト内に接続中のデバイスがある
            if (listitem.connecting && !listitem.connected) {
                val stat : Int = ApplicationClass.mConnManager.getStatus(listitem.macaddr)
                // The connected status is what moves an item from connecting to connected and
                // saves the device.
                if (stat == BT_Device_Connector_Status.STAT_CONNECTED) {
                    listitem.connecting = false
                    listitem.connected = true
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            listview_arrayadapter?.notifyDataSetChanged()
                        }
                    })
                    // 接続完了後、一度も接続成功していない場合、登録保存する
                    val pDatastore = permanentDatastore()
                    // The address is looked up in the store: a known device has its name updated
                    // at its index, an unknown one is appended.
                    val datastore_index = pDatastore.searchSavedPowerpackListItem(activity!!.baseContext, listitem.macaddr)
                    if (datastore_index != -1) {      // 登録済み？
                        pDatastore.editSavedPowerpackListItem(activity!!.baseContext, datastore_index, listitem.name, listitem.macaddr)
                    } else {
                        pDatastore.setSavedPowerpackListItem(activity!!.baseContext, listitem.name, listitem.macaddr)
                    }
                    // From now on the row counts as saved, so it is grayed rather than removed on
                    // timeout and can be deleted.
                    listitem.newitem = false
                } else if (stat == -1) {
                    // Status -1 while connecting is treated as failure only when the device has
                    // left the new-connection queue; if it is still queued, the attempt counts as
                    // pending.
                    val conn_index = ApplicationClass.mConnManager.SearchNewConnectionList(listitem.macaddr)
                    if (conn_index == -1) {                 // 接続プロセスから外れた場合に通知外れを対応する
                        listitem.connecting = false
                        activity!!.runOnUiThread(object : Runnable {
                            override fun run() {
                                listview_arrayadapter?.notifyDataSetChanged()
                            }
                        })
                    } else {
                        nowConnectingDeviceFlag = true
                    }
                }
            }
        }
        // With nothing connecting, scanning resumes on the next tick.
        if (nowConnectingDeviceFlag == false) {
            ConnectingOperationFlag = false
            BLEscannerBackgroundTask_Enabler = true
        }
    }

    /**
     * Ignores devices without both an address and a name; no new rows are added while the adapter
     * is missing.
     */
    val mBLEscannerCallback = object : BLEScanner.BLEscanResultCallback {
        override fun discoverNewDevice(device: BluetoothDevice, rssi: Int) {
            if (device.address != null && device.name != null) {
                Log.d("BT.discoverNewDevice", "deviceAddr=" + device.address.toString() + ", deviceName=" + device.name.toString())

                // Position drives the branch: REBUILD_FRAGMENT_ERROR means no adapter, -1 means an
                // unlisted device, otherwise the row index.
                val devicePos = SearchBPWList(device.address!!)        // リスト上のポジションを取得する。-9999はエラー
                Log.d("BT.discoverNewDevice", "devicePos=" + devicePos.toString())
                if (devicePos != REBUILD_FRAGMENT_ERROR) {          // エラーではない場合
                    val deviceName_Prefix_Length = checkDeviceNameAsNewItem(device.name!!)
                    Log.d("BT.discoverNewDevice", "deviceName_Prefix_Length=" + deviceName_Prefix_Length.toString())
                    // Unlisted devices are added only when their name starts with a known prefix,
                    // and the prefix is cut off, e.g. "ABxyz" with prefix length 2 is listed as
                    // "xyz".
                    if (devicePos == -1) {          // 新規ポジションの場合
                        if (deviceName_Prefix_Length != 0) {        // 名前タグが含まれる場合のみアイテム追加
                            val registration_name = device.name!!.substring(deviceName_Prefix_Length, device.name!!.length)    // タグより後ろ部分
                            Log.d("BT.discoverNewDevice", "AddBPWListNewItem: " + device.name.toString())
                            AddBPWListNewItem(registration_name, device.address!!, rssi)
                        }
                    }
                    else if ((deviceName_Prefix_Length != 0) || (checkBPWListFavorite(devicePos) == true)) {       // 既存アイテム or 登録済み
                        // 表示している名前は常に登録名にする
                        val registration_name = device.name!!.substring(deviceName_Prefix_Length, device.name!!.length)    // タグより後ろ部分
                        // Listed devices are refreshed when the name has a prefix or the row is a
                        // saved device; with prefix length 0, substring keeps the whole name.
                        BPWListItem_ResetTimeout(registration_name, device.address!!, rssi, devicePos)
                    }
                }
            }
        }
    }

    /**
     * The adapter's disconnect buttons close the device's controller through MainActivity's
     * handler, the same message CloseControlTab sends.
     */
    val mListViewDisconnectButtonListener = object : BPWListAdapter.eventDisconnectButton {
        override fun onClickDisconnectButton(name: String, macaddr : String) {
            val bpw_info = BPWConnectInfo(name, macaddr, BPWConnectInfo.TRAINCONTROLLER_00)
            (activity as MainActivity).Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_CLOSE_TRAINCONTROLLER, bpw_info).sendToTarget()
        }
    }
    /**
     * Row state is not changed here; it is cleared once the connection manager reports the device
     * as gone.
     */
    fun CloseControlTab(listitem : BluetoothListItems) {
        (activity as MainActivity).Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_CLOSE_TRAINCONTROLLER, BPWConnectInfo(listitem.name, listitem.macaddr, BPWConnectInfo.TRAINCONTROLLER_00)).sendToTarget()
    }

    /**
     * Handles "BT_NEW_CON_MANAGER" broadcasts; it acts only when the intent carries
     * BT_DEV_CONNECTED and expects a MAC_ADDR extra.
     */
    inner class ConnectionStatusReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.hasExtra("BT_DEV_CONNECTED")) {
                var result: Boolean = intent!!.getBooleanExtra("BT_DEV_CONNECTED", false)
                val devaddr = intent!!.getStringExtra("MAC_ADDR")
                if (result) {
                    val index: Int = SearchBPWList(devaddr!!)        // リスト上のポジションを取得する。-1は未登録
                    if (index != -1) {         // 登録済みの場合
                        val item = listview_arrayadapter!!.getItem(index)
                    }
                } else {
                    val index: Int = SearchBPWList(devaddr!!)        // リスト上のポジションを取得する。-1は未登録
                    if (index != -1) {         // 登録済みの場合
                        val item = listview_arrayadapter!!.getItem(index)
                    }
                }
            }
        }
    }

    /**
     * Each CLOCK broadcast runs the connection bookkeeping before the timeout task, so rows that
     * just connected are not aged in the same tick.
     */
    inner class DeviceStateMonitor_ClockReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            afterConnectionProcesses()
            BLE_scanner_background_task_clock()
            if (listview_arrayadapter != null) {
                val cnt: Int = listview_arrayadapter!!.count
                for (i in 0..cnt - 1) {
                    val listitem: BluetoothListItems = listview_arrayadapter!!.getItem(i)
                    // A second disconnect check, this time through
                    // ApplicationClass.ConnMgr_GetStatus; status -1 clears both flags.
                    if (listitem.connected) {
                        // 接続済みデバイスの切断確認
                        if ((activity!!.application as ApplicationClass).ConnMgr_GetStatus(listitem.macaddr) == -1) {
                            // デバイスが切断されている場合は接続状態をクリアする
                            listitem.connecting = false
                            listitem.connected = false
                            activity!!.runOnUiThread(object : Runnable {
                                override fun run() {
                                    listview_arrayadapter?.notifyDataSetChanged()
                                }
                            })
                        }
                    }
                }
            }



            // Re-enables scanning once the connection manager's new-connection queue is empty,
            // even if afterConnectionProcesses still sees a connecting row.
            if (ConnectingOperationFlag == true && ApplicationClass.mConnManager.getNewConnectionListItemCount() == 0) {
                BLEscannerBackgroundTask_Enabler = true
                ConnectingOperationFlag = false
            }
        }
    }

    /**
     * Stops scanning when another tab is selected and restarts it on tab 0; an intent without
     * TABPAGE is ignored.
     */
    inner class TabChangeMonitor : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.hasExtra("TABPAGE")) {
                last_select_tab_page = intent!!.getIntExtra("TABPAGE", 0)
                if (last_select_tab_page == 0) {     // タブがスキャン画面に戻った場合
                    ApplicationClass.mConnManager.startBLEscanner()
                } else {
                    ApplicationClass.mConnManager.stopBLEscanner()
                }
            }
        }
    }
}
