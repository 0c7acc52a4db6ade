/*
 * Hosts the whole app in one activity: a start splash is shown first, then a tabbed screen whose
 * pages are built from the OpenTabInfo list. Splash completion, Bluetooth connect results and tab
 * open or close requests arrive as Main_Handler messages or local broadcasts. They change
 * OpenTabInfo and then call Application_ChangeTab, which makes the pager rebuild its pages from
 * that list. StartSplashCompleteFlag and OpenTabInfo are written to the saved-state bundle, so a
 * recreated activity returns to the same tabs. Warning bars for a disabled Bluetooth adapter or
 * missing location access are driven by broadcasts received only while the activity is resumed.
 */
package com.branotra.smartcontrollerapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentManager
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.sqrt

class MainActivity : AppCompatActivity() {
    /**
     * Created in ShowApplication, so it stays null while the splash is on screen; the close
     * handlers in Main_Handler check for null before removing a page.
     */
    private var mSectionsPagerAdapter: SectionsPagerAdapter? =null
    companion object{
        const val BUNDLE_KEY_STARTSPLASH_COMPLETE_FLAG = "StartSplash_Complete_Flag"
        const val BUNDLE_KEY_OPEN_TAB_INFO = "Open_Tab_Informations_"
        const val BUNDLE_KEY_OPEN_TAB_INFO_COUNT = "Open_Tab_Informations_Count"
        const val BUNDLE_KEY_BT_MONITORING_ENABLE = "BT_Monitoring_Enable"
        private const val DEBUG_MODE = false
    }


    /**
     * 0 while the splash is showing and 1 once show_DeviceSelectFragment has run. onCreate uses it
     * to choose which layout to show, and the receivers use it to act only after the tabbed layout
     * exists.
     */
    var StartSplashCompleteFlag = 0
    var mAppClass: ApplicationClass? = null
    /**
     * The model behind the pager: entry i is the page and tab at index i. Tabs are opened by
     * appending and closed by removeAt, and the list is rebuilt from the saved bundle after
     * recreation.
     */
    val OpenTabInfo: MutableList<TabInformations> = mutableListOf()

    /**
     * Compared directly with Build.VERSION.SDK_INT to gate the runtime-permission and
     * location-monitoring code.
     */
    private val SDKVER_MARSHMALLOW = 23 // Andoid 6.0

    /**
     * Each receiver is a single instance kept in a field, so onPause can unregister the same
     * object that onResume registered.
     */
    val mBTADPReceiver = BTADPReceiver()
    val mNewConnectionReceiver = NewConnectionReceiver()
    val mLocationStatusReceiver = LocationStatusReceiver()

    /**
     * 0 means no denial is being shown, and -1 means both location permissions were found denied
     * and the warning bar was shown. The location button reads it to choose which settings screen
     * to open.
     */
    var old_location_permit_status = 0
    /**
     * Starts as true, so the first check that finds both location providers off counts as a change
     * and shows the warning bar.
     */
    var old_location_status = true


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Request code 1 is the code onCreate uses for both permission sets. Only
            // grantResults[0] is checked, which is the first permission in the requested array:
            // coarse location on Android 12 and later, fine location below that. On denial,
            // PermissionUtils records the rationale status for coarse location.
            1 -> {
                //権限設定結果の配列の要素数は0より大きい
                //さらに先頭の許可設定結果は正の値（＝許可されています）
                if (grantResults.size <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    //shouldShowRequestPermissionRationale の結果を取得する
                    val psu =  PermissionUtils()
                    psu.setShouldShowStatus(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                return
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // *******************************************************
        // * デフォルトで Portorait 
        // * ただし 6.5インチ以上のディスプレイはcenterとみなしLandscape有効とする
        // *******************************************************
        val displayInch = getDisplayInch()
        Log.d("DisplayInch", "Inch = " + displayInch.toString())
        // The diagonal decides the orientation lock. For example, 1080x2340 px at 400 dpi gives
        // sqrt(2.7² + 5.85²) ≈ 6.44 inches, so the screen is locked to portrait. Above 6.5 inches
        // it is locked to whichever orientation the device is in at creation.
        if (displayInch > 6.5) {
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                // With an undefined orientation, requestedOrientation is left as it was and the
                // screen is not locked.
                Configuration.ORIENTATION_UNDEFINED -> {
                }
            }
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // ******************************************************
        // * Android12 向け Permission 設定
        // ******************************************************
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  {
            val psu =  PermissionUtils()
            Log.d("Permission", "NeverShowDialog: " + psu.neverAskAgainSelected(this, Manifest.permission.ACCESS_COARSE_LOCATION))

            // Android 12 and later need the runtime Bluetooth scan and connect permissions,
            // requested here together with coarse location under request code 1.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT),
                1);
        } else
        if (Build.VERSION.SDK_INT >= SDKVER_MARSHMALLOW)  {
            val psu =  PermissionUtils()
            Log.d("Permission", "NeverShowDialog: " + psu.neverAskAgainSelected(this, Manifest.permission.ACCESS_COARSE_LOCATION))

            // From API 23 up to Android 11, both location permissions and the older Bluetooth
            // permissions are requested under the same code 1.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN),
                1);

        }


        mAppClass= application as ApplicationClass
        // Restored before the layout is chosen, so the flag and the tab list are already in place
        // when ShowApplication builds the adapter.
        if (savedInstanceState != null) {
            StartSplashCompleteFlag = savedInstanceState.getInt(BUNDLE_KEY_STARTSPLASH_COMPLETE_FLAG)

            val tmpCount = savedInstanceState.getInt(BUNDLE_KEY_OPEN_TAB_INFO_COUNT)
            // Reads the indexed keys that onSaveInstanceState wrote. A count of 2 reads
            // Open_Tab_Informations_0 and Open_Tab_Informations_1, and a count of 0 makes the
            // range 0..-1, which reads nothing.
            for (x in 0..(tmpCount - 1)) {
                val infoitem: TabInformations = savedInstanceState.getParcelable(BUNDLE_KEY_OPEN_TAB_INFO + "$x")
                OpenTabInfo.add(infoitem)
            }
        }

        // A recreation after the splash has finished goes straight to the tabbed screen, so the
        // splash is never shown twice.
        if (StartSplashCompleteFlag == 0) {
            ShowStartSplash(savedInstanceState)
        }else{
            ShowApplication(savedInstanceState)
        }
    }
    override fun onStart(){
        super.onStart()
    }

    override fun onResume(){
        super.onResume()

        // ***************************************************
        // * 独自Broadcastレシーバーの登録
        // ***************************************************
        val m_broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        //  Bluetoothデバイス状態の切替を受信
        val BT_ADP_STATunnelFilter = IntentFilter()
        // Adapter on/off notices, read by BTADPReceiver, are received only between onResume and
        // onPause.
        BT_ADP_STATunnelFilter.addAction("BT_ADP_STAT")
        m_broadcastManager.registerReceiver(mBTADPReceiver, BT_ADP_STATunnelFilter )
        //  新規接続の終了通知を受信
        val BT_NEWCONNECTIONTunnelFilter = IntentFilter()
        BT_NEWCONNECTIONTunnelFilter.addAction("BT_NEW_CON_MANAGER")
        m_broadcastManager.registerReceiver(mNewConnectionReceiver, BT_NEWCONNECTIONTunnelFilter )
        // The location receiver is registered only on API 23 and later. It re-checks location
        // state on each "CLOCK" broadcast.
        if (Build.VERSION.SDK_INT >= SDKVER_MARSHMALLOW) {
            val Location_STATUSTunnelFilter = IntentFilter()
            Location_STATUSTunnelFilter.addAction("CLOCK")
            m_broadcastManager.registerReceiver(mLocationStatusReceiver, Location_STATUSTunnelFilter)
        }
    }

    override fun onPause(){
        super.onPause()
        // ***************************************************
        // * 独自Broadcastレシーバーの登録解除
        // ***************************************************
        val m_broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        // Each unregister matches a registerReceiver call in onResume, so nothing is delivered to
        // the receivers while the activity is paused.
        m_broadcastManager.unregisterReceiver(mBTADPReceiver)
        m_broadcastManager.unregisterReceiver(mNewConnectionReceiver)
        m_broadcastManager.unregisterReceiver(mLocationStatusReceiver)

    }

    override fun onStop(){
        super.onStop();
    }

    override fun onDestroy(){
        super.onDestroy()
        // ***************************************************
        // * プロセス終了指示（アプリ・プロセス終了検出時)
        // ***************************************************
        if(isFinishing){
            // isFinishing is true only when the activity is really closing, so a recreation for a
            // configuration change keeps the Bluetooth connections open.
            mAppClass!!.ConnMgr_DisconnectAll()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("MainActivity", "onKeyDown")
        // super is not called, so none of the default Activity key handling runs here. BACK is
        // reported as not consumed, and every other key is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return  false
        }
        return  true
    }
    // ***************************************************
    // * ＳＴＡＲＴスプラッシュ（ＭＡＩＮ)の表示
    // ***************************************************
    fun ShowStartSplash(savedInstanceState: Bundle?){

        setContentView(R.layout.activity_startlogo)

        // Added only on a fresh start; after a recreation, the fragment manager restores the
        // splash fragment it already held.
        if (savedInstanceState == null) {
            val ft = fragmentManager.beginTransaction()
            ft.add(R.id.activity_container, StartLogo().createInstance())
            ft.commit()
        }

    }

    /**
     * Builds the tabbed screen. Tabs come from the adapter, whose count and pages come from
     * OpenTabInfo, so the list must be filled before or right after this call.
     */
    fun ShowApplication(){

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            val fragmentManager = supportFragmentManager
            // Uses the support fragment manager; the adapter keeps the same manager for its own
            // page removals.
            mSectionsPagerAdapter = SectionsPagerAdapter(fragmentManager)

            // Set up the ViewPager with the sections adapter.
            findViewById<NonSwipeableViewPager>(R.id.container).adapter = mSectionsPagerAdapter

            // Once the pager is linked, the TabLayout builds one tab per adapter page, so tab
            // indices match OpenTabInfo indices.
            findViewById<TabLayout>(R.id.tabCtrl).setupWithViewPager(findViewById<NonSwipeableViewPager>(R.id.container))
            findViewById<TabLayout>(R.id.tabCtrl).tabMode = TabLayout.MODE_SCROLLABLE
            // The listener restyles tabs, tells the pages about the switch and applies each tab's
            // toolbar and tab-strip visibility.
            findViewById<TabLayout>(R.id.tabCtrl).addOnTabSelectedListener(TabSelectedListener)

            val btn: Button = findViewById(R.id.btn_BTEnable)
            btn.setOnClickListener(BTAdapter_EnableButtonListener)
            val location_btn: Button = findViewById(R.id.btn_LocationEnable)
            location_btn.setOnClickListener(Location_EnableButtonListener)

            findViewById<TextView>(R.id.txtBTAdapterDisabled).run {
                    this.setTypeface(ApplicationClass.typeface_common, Typeface.NORMAL)
            }
            findViewById<Button>(R.id.btn_BTEnable).run {
                this.setTypeface(ApplicationClass.typeface_common, Typeface.NORMAL)
            }
            findViewById<TextView>(R.id.txtLocationDisabled).run {
                this.setTypeface(ApplicationClass.typeface_common, Typeface.NORMAL)
            }
            findViewById<Button>(R.id.btn_LocationEnable).run {
                this.setTypeface(ApplicationClass.typeface_common, Typeface.NORMAL)
            }
    }

    /**
     * The bundle is ignored; state was already restored into the fields in onCreate.
     */
    fun ShowApplication(savedInstanceState: Bundle?){
        ShowApplication()
    }

    // ***************************************************
    // *  スタートロゴの完全終了指示、デバイス選択画面を新規タブにする
    // ***************************************************
    fun show_DeviceSelectFragment() {
        // The flag is set before the layout changes, so a state save from this point on records
        // the splash as finished.
        StartSplashCompleteFlag = 1

        // device select tab
        val tabinfo: TabInformations = TabInformations(
            TabInformations.TAB_INFO_TYPE_DEVICESELECTOR,
            false,
            "",
            ""
        )
        // This is the only path that adds the device-selector tab, and it always lands at index 0
        // because the list is empty after a fresh splash.
        OpenTabInfo.add(tabinfo)

        ShowApplication()

    }
    fun Application_ChangeTab(){
        // getItemPosition returns POSITION_NONE, so this notify makes the pager drop and rebuild
        // every page from the current OpenTabInfo.
        findViewById<NonSwipeableViewPager>(R.id.container).adapter!!.notifyDataSetChanged()
    }

    fun Application_ChangeTab(showpos: Int){
        Application_ChangeTab()

        // getTabAt returns null for an index outside the tab range, so ?.select() then does
        // nothing and the current tab stays selected.
        val tabChanger = findViewById<TabLayout>(R.id.tabCtrl).getTabAt(showpos)
        tabChanger?.select()
    }

    fun Application_ChangeTab(jump_newtab: Boolean){
        Application_ChangeTab()
        // With true, the last tab is selected, which is the one just appended to OpenTabInfo.
        if (jump_newtab) {
            // ********************************************
            // * 新タブ作成時に最新タブに移動する
            // * （無効化時はカレントタブから動かない
            // ********************************************
            val tabChanger = findViewById<TabLayout>(R.id.tabCtrl).getTabAt(findViewById<TabLayout>(R.id.tabCtrl).tabCount -1)
            tabChanger?.select()
        }
    }


    /**
     * Writes the flag, the tab count and one parcelable per tab, which onCreate reads back in the
     * same layout.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        try {
            super.onSaveInstanceState(outState)
            if (outState != null) {
                outState.putInt(BUNDLE_KEY_STARTSPLASH_COMPLETE_FLAG, StartSplashCompleteFlag)
            }

            if (outState != null) {
                outState.putInt(
                    BUNDLE_KEY_OPEN_TAB_INFO_COUNT,
                    OpenTabInfo.size
                )
            }
            // The key is the prefix plus the index, so tab 0 is saved under
            // Open_Tab_Informations_0.
            for (x in OpenTabInfo.indices) {
                val infoitem = OpenTabInfo[x]
                if (outState != null) {
                    outState.putParcelable(
                        MainActivity.BUNDLE_KEY_OPEN_TAB_INFO + "$x",
                        infoitem
                    )
                }
            }
        } catch (e: Exception) {
            // Only IllegalAccessException is swallowed; any other exception is rethrown to the
            // caller.
            if (e is IllegalAccessException) {
                // IllegalAccessException は無視する
            } else {
                throw e
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns the physical diagonal in inches. Each axis is pixels divided by that axis's dpi, and
     * the two lengths are combined by Pythagoras.
     */
    private fun getDisplayInch(): Double {
        val disp = this.windowManager.defaultDisplay
        val dm =
            DisplayMetrics()
        disp.getMetrics(dm)

        //inch = 対角線の長さ /ピクセル密度
        //対角線の長さをdとすると d = sqrt(x * x +  y * y)
        //ピクセル密度の定義 px/inch と px/cm (dpi) があります
        //widthPixels:横のピクセル数   (heightPixels:縦のピクセル数)
        //xdpi:x方向のdpi             (ydpi:y方向のdpi)
        val inchX = dm.widthPixels.toDouble() / dm.xdpi
        val inchY = dm.heightPixels.toDouble() / dm.ydpi
        val inch = sqrt(inchX * inchX + inchY * inchY)
        return inch
    }

    //変更したいタブのindexを引数として与える
    private fun changeTabsFontStub(index: Int) {
        // Relies on the TabLayout's first child being the strip that holds one view per tab.
        // Within the chosen tab view, only TextView children get the common typeface.
        val vg = findViewById<TabLayout>(R.id.tabCtrl).getChildAt(0) as ViewGroup
        val vgTab = vg.getChildAt(index) as ViewGroup
        val tabChildsCount = vgTab.childCount
        for (i in 0 until tabChildsCount) {
            val tabViewChild = vgTab.getChildAt(i)
            if (tabViewChild is TextView) {
                val textView = tabViewChild
                textView.setTypeface(ApplicationClass.typeface_common, Typeface.NORMAL)
            }
        }
    }

    private fun changeTabsFont(index: Int) {
        val vg = findViewById<TabLayout>(R.id.tabCtrl).getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        // Stops when the strip has no tab views yet, because changeTabsFontStub would then ask for
        // a child that does not exist.
        if (tabsCount == 0) return

        changeTabsFontStub(index)
    }

    private fun changeTabsFont() {
        val vg = findViewById<TabLayout>(R.id.tabCtrl).getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        for (j in 0 until tabsCount) {
            changeTabsFontStub(j);
        }
    }


    /**
     * The selected tab's text gets colorPrimary and the unselected one gets dialogBackground;
     * non-text children are left as they are.
     */
    private fun changeTabsColorStub(position: Int, selected: Boolean) {
        val vg = findViewById<TabLayout>(R.id.tabCtrl).getChildAt(0) as ViewGroup
        val vgTab = vg.getChildAt(position) as ViewGroup
        val tabChildsCount = vgTab.childCount
        for (i in 0 until tabChildsCount) {
            val tabViewChild = vgTab.getChildAt(i)
            if(selected)
            {
                if (tabViewChild is TextView) {
                    tabViewChild.setTextColor(resources.getColor(R.color.colorPrimary))
                }
            }else{
                if (tabViewChild is TextView) {
                    tabViewChild.setTextColor(resources.getColor(R.color.dialogBackground))
                }
            }
        }
    }

    private fun changeTabsColor(position: Int, selected: Boolean) {
        val vg = findViewById<TabLayout>(R.id.tabCtrl).getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        if (tabsCount == 0) return

        changeTabsColorStub(position, selected)
    }

    // ***************************************************
    // * 指定されたMACアドレスを持つタブのIndexを取得する
    // ***************************************************
    fun SearchTabItem(macaddr: String): Int{

        // Returns the index of the first train-controller tab, of either type, whose data2 equals
        // the address, or -1. For example, with tabs [device selector, controller with AA] a
        // search for AA returns 1.
        val loop = OpenTabInfo.size -1

        if (loop < 0){
            return  -1  //  オブジェクトが無い場合
        }

        // Tabs of other types are skipped even if their data2 matches.
        for (x in 0..loop){
            when(OpenTabInfo[x].type) {
                TabInformations.TAB_INFO_TYPE_TRAINCONTROLLER_00 -> {
                    if (OpenTabInfo[x].data2 == macaddr) {
                        return x
                    }
                }
                TabInformations.TAB_INFO_TYPE_TRAINCONTROLLER_01 -> {
                    if (OpenTabInfo[x].data2 == macaddr) {
                        return x
                    }
                }
            }
        }
        return  -1
    }
    fun changeBTwarningbar_visibility(stat: Int){
        // ENABLE hides the whole bar and DISABLE shows it in its warning state. Any other value
        // leaves the bar unchanged.
        if(stat == bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_ENABLE){
            findViewById<View>(R.id.btwarningbar).visibility = View.GONE
        }else if (stat == bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_DISABLE){
            findViewById<View>(R.id.btwarningbar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtBTAdapterDisabled).setText(R.string.bt_adapter_disable_warning_msg)
            findViewById<Button>(R.id.btn_BTEnable).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress_BTEnable).visibility = View.GONE
            // The DISABLE branch also resets the text, button, progress and red background that
            // the enable button changed, so the bar shows the same way each time the adapter goes
            // off.
            findViewById<ConstraintLayout>(R.id.btwarningbar).setBackgroundColor(Color.parseColor("#FFCC0000"))
        }
    }

    /**
     * The bar is switched to a green "enabling" state with a spinner and no button. It stays in
     * that state until a BT_ADP_STAT ENABLE broadcast hides it.
     */
    val BTAdapter_EnableButtonListener : View.OnClickListener = object : View.OnClickListener{
        override fun onClick(view: View?) {
            val bt_adapter : BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
            if (bt_adapter != null) {
                // Nothing happens when the device has no Bluetooth adapter.
                bt_adapter.enable()
                findViewById<TextView>(R.id.txtBTAdapterDisabled).setText(R.string.bt_adapter_enabling_msg)
                findViewById<Button>(R.id.btn_BTEnable).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progress_BTEnable).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.btwarningbar).setBackgroundColor(Color.parseColor("#FF3BC039"))
            }
        }
    }

    /**
     * Opens a settings screen only on API 23 and later. The screen depends on the location
     * receiver's recorded state.
     */
    val Location_EnableButtonListener : View.OnClickListener = object : View.OnClickListener{
        override fun onClick(view: View?) {
            if (Build.VERSION.SDK_INT >= SDKVER_MARSHMALLOW) {
                // -1 means both location permissions are denied, so the app's own details page is
                // opened where they can be granted; otherwise the system location-source settings
                // are opened.
                if(old_location_permit_status == -1){
                    val intent = Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.fromParts("package", packageName, null)
                    }
                    startActivity(intent)
                }else {
                    val intent = Intent().apply {
                        action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * TabLayout calls onTabUnselected for the old tab before onTabSelected for the new one, so the
     * colors end up with only the current tab highlighted.
     */
    val TabSelectedListener: TabLayout.OnTabSelectedListener = object: TabLayout.OnTabSelectedListener{
        override fun onTabSelected(tab: TabLayout.Tab?) {
            this@MainActivity.changeTabsColor(tab!!.position, true)
            this@MainActivity.changeTabsFont(tab!!.position)

            // ***************************************************
            // * 各TABに対してのタブ移動を通知
            // ***************************************************
            val m_broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
            val tabchange = Intent()
            tabchange.setAction("TABCHANGE")
            tabchange.putExtra("TABPAGE",tab.position)
            // Pages learn about the switch through a local "TABCHANGE" broadcast that carries the
            // new index under "TABPAGE".
            m_broadcastManager.sendBroadcast(tabchange)

            // ***************************************************
            // * GI画面ではタブ移動不可、他の画面では有効にする
            // ***************************************************
            if(OpenTabInfo[tab.position].type == TabInformations.TAB_INFO_TYPE_GENERAL_INFO){
                // A general-info tab hides the tab strip, so the user can't switch tabs from it.
                // Switching to any other tab shows the strip again.
                findViewById<TabLayout>(R.id.tabCtrl).visibility = View.GONE
            }else if (findViewById<TabLayout>(R.id.tabCtrl).visibility == View.GONE){
                findViewById<TabLayout>(R.id.tabCtrl).visibility = View.VISIBLE
            }

            // ***************************************************
            // * タブ情報の指定に応じてToolBarを非表示とする
            // ***************************************************
            if(OpenTabInfo[tab.position].hideToolbar){
                // Each tab's own hideToolbar flag decides the toolbar, so it is re-applied on
                // every selection.
                findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
            }else{
                findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
            }

        }
        override fun onTabUnselected(tab: TabLayout.Tab?) {
            // Restores the unselected color. The font call re-applies the common typeface to the
            // tab being left.
            this@MainActivity.changeTabsColor(tab!!.position, false)
            this@MainActivity.changeTabsFont(tab!!.position)
        }
        override fun onTabReselected(tab: TabLayout.Tab?) {
            // 何もしない
        }
    }

    /**
     * A [DynamicFragmentStatePagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : DynamicFragmentStatePagerAdapter(fm) {
        /**
         * Kept so RemoveItem can run its own remove transaction.
         */
        val fManager: FragmentManager = fm

        /**
         * Called whenever the pager needs a page, which is for every page after each
         * notifyDataSetChanged. It first re-applies the tab font, then builds a fresh fragment
         * from the entry's type and data.
         */
        override fun getItem(position: Int): android.support.v4.app.Fragment {
            // getItem is called to instantiate the fragment for the given page.
            this@MainActivity.changeTabsFont()
            // A general-info entry chooses its screen by data1, and an unknown data1 falls back to
            // the help menu. The config screen is given data3 and data2, the fields the
            // OPEN_GENERAL_INFO handler fills from the connect notice.
            when(OpenTabInfo[position].type){
                TabInformations.TAB_INFO_TYPE_GENERAL_INFO -> {
                    when(OpenTabInfo[position].data1){
                        "GI_APPINFO" ->{
                            return AppInfoFragment.createInstance()
                        }
                        "GI_HELP" ->{
                            return HelpMenuFragment.createInstance()
                        }
                        "GI_BPWCONFIG" ->{
                            return BPWConfigFragment.createInstance(
                                OpenTabInfo[position].data3,
                                OpenTabInfo[position].data2)
                        }
                    }
                    return HelpMenuFragment.createInstance()
                }
                TabInformations.TAB_INFO_TYPE_DEVICESELECTOR -> {
                    return DeviceSelectFragment.createInstance()
                }
                TabInformations.TAB_INFO_TYPE_TRAINCONTROLLER_01 -> {
                    return TrainController_001_Fragment().createInstance(
                        OpenTabInfo[position].data1,
                        OpenTabInfo[position].data2)
                }
            }
            // Any type not matched above, including TRAINCONTROLLER_00, gets the same controller
            // page as TRAINCONTROLLER_01.
            return TrainController_001_Fragment().createInstance(
                OpenTabInfo[position].data1,
                OpenTabInfo[position].data2)
        }

        override fun getCount(): Int {
            return OpenTabInfo.size
        }

        override fun getPageTitle(position: Int): CharSequence {

            // The device selector gets its string resource and a controller tab shows its data1.
            // Every other type gets the fixed title "TEST".
            when (OpenTabInfo[position].type) {
                TabInformations.TAB_INFO_TYPE_DEVICESELECTOR -> {
                    return getText(R.string.deviceselect_tabtitle)
                }
                TabInformations.TAB_INFO_TYPE_TRAINCONTROLLER_01 -> {
                    return OpenTabInfo[position].data1
                }

            }
            return "TEST"
        }

        override fun getItemPosition(obj: Any): Int {
            // Returning POSITION_NONE for every page means the pager treats all pages as removed
            // on notify, so the pages always follow OpenTabInfo after tabs are inserted or
            // removed.
            return PagerAdapter.POSITION_NONE
        }
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
        }
        fun RemoveItem(position: Int){
            if(position < count) {
                val fg = getItem(position)
                val trans = fManager.beginTransaction()
                trans.remove(fg)
                trans.commit()
            }
        }
    }

    // *******************************
    // * TEST BT Adapter Monitor Sync
    // *******************************
    inner class BTADPReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Broadcasts without the BT_ADP_STAT extra are ignored. A missing value would default
            // to DISABLE, but the hasExtra check means the default is not reached.
            if (intent.hasExtra("BT_ADP_STAT") == true) {
                val stat = intent.getIntExtra("BT_ADP_STAT", bpw_defines.APP_BROADCAST_NOTIFY_BT_ADP_STAT_DISABLE)
                // The bar views are looked up only once the splash has finished and
                // ShowApplication has laid out activity_main.
                if( StartSplashCompleteFlag != 0) {
                    runOnUiThread {
                        changeBTwarningbar_visibility(stat)
                    }
                }
            }
        }
    }
    inner class NewConnectionReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Throws at once on a null intent, so a null is never passed to the hasExtra calls
            // below.
            if ( intent == null){ throw NullPointerException() }

            if (intent.hasExtra("BT_DEV_CONNECTED") == true) {
                val result = intent.getBooleanExtra("BT_DEV_CONNECTED",false)
                val devaddr = intent.getStringExtra("MAC_ADDR")
                val devname = intent.getStringExtra("DEV_NAME")
                if(result == true) {
                    val bt_mode = intent.getIntExtra("BT_CONN_MODE", 0)
                    // Only a successful connection opens a tab. Mode 0 opens a train-controller
                    // tab and mode 1 opens a config general-info tab; other modes are ignored. The
                    // new tab is opened through a Main_Handler message, which runs on the looper
                    // of the thread that sends it.
                    if(bt_mode == 0) {
                        // *****************************************************************
                        // * 接続された BPWの情報からBPW管理タブを作成するための情報を算出する
                        // *****************************************************************
                        val bpw_info = BPWConnectInfo(devname, devaddr, BPWConnectInfo.TRAINCONTROLLER_01)

                        // ********************************************
                        // * BPW自動接続完了通知（UIスレッドで更新）
                        // ********************************************
                        Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_OPEN_TRAINCONTROLLER, bpw_info).sendToTarget()
                    }else if(bt_mode == 1){
                        // The type string "GI_BPWCONFIG" selects the config branch of
                        // OPEN_GENERAL_INFO, which reads opt_addr and opt_name from this object.
                        val configtab_structure = GeneralInfoTab_ConnectInfo(
                            "GI_BPWCONFIG", devaddr, devname)
                        Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_OPEN_GENERAL_INFO, configtab_structure).sendToTarget()
                    }
                }
            }
        }
    }

    inner class LocationStatusReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Nothing happens before API 23 or before the splash has finished. Both permission
            // results stay null when context is null, so neither branch below matches.
            var chkpermit: Int? =null
            var chkpermit2: Int? = null
            if (Build.VERSION.SDK_INT >= SDKVER_MARSHMALLOW) {
                if( StartSplashCompleteFlag != 0) {
                    if(context != null) {
                        chkpermit = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    }
                    if(context != null) {
                        chkpermit2 = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                    // The warning bar is shown only when both permissions are denied and only on
                    // the change from 0 to -1, so repeated ticks don't touch the view. If one
                    // permission is granted and the other denied, neither branch matches and
                    // nothing changes.
                    if ((chkpermit == PackageManager.PERMISSION_DENIED) && (chkpermit2 == PackageManager.PERMISSION_DENIED)) { // アプリで位置情報不許可状態

                        if(old_location_permit_status == 0){
                            old_location_permit_status = -1
                            runOnUiThread {
                                findViewById<ConstraintLayout>(R.id.locationwarningbar).visibility =
                                    View.VISIBLE
                            }

                        }


                    } else if ((chkpermit == PackageManager.PERMISSION_GRANTED) && (chkpermit2 == PackageManager.PERMISSION_GRANTED)) {
                        // The first tick after permission is granted only hides the bar and resets
                        // the state; provider state is checked from the next tick.
                        if(old_location_permit_status == -1){       // 許可状態は変化したか
                            old_location_permit_status = 0

                            runOnUiThread {
                                findViewById<ConstraintLayout>(R.id.locationwarningbar).visibility =
                                    View.GONE
                            }
                        }else {
                            val lm =
                                getSystemService(Context.LOCATION_SERVICE) as LocationManager
                            // Location counts as on when either the network or the GPS provider is
                            // enabled.
                            val new_location_status =
                                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(
                                    LocationManager.GPS_PROVIDER
                                )
                            // The bar is touched only when the combined provider state changes, so
                            // steady ticks cost no UI updates.
                            if (new_location_status != old_location_status) {
                                old_location_status = new_location_status
                                if (new_location_status == true) {
                                    runOnUiThread {
                                        findViewById<ConstraintLayout>(R.id.locationwarningbar).visibility =
                                            View.GONE
                                    }
                                } else {
                                    runOnUiThread {
                                        findViewById<ConstraintLayout>(R.id.locationwarningbar).visibility =
                                            View.VISIBLE
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    // ***************************************************
    // * Handler
    // ***************************************************
    inner class Main_Handler : Handler(){
        /**
         * Runs each message on the looper the handler was built on. Every tab change updates
         * OpenTabInfo first and then calls Application_ChangeTab, so the pager always rebuilds
         * from the updated list.
         */
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)

            when(msg?.what) {
                // new connection established
                bpw_defines.GLOBAL_HANDLER_MSG_OPEN_TRAINCONTROLLER -> {
                    // Only TRAINCONTROLLER_01 connections create a tab; other controller types in
                    // the message are ignored.
                    val bpw_info = (msg?.obj as BPWConnectInfo)

                    when(bpw_info.ctrltype){
                        BPWConnectInfo.TRAINCONTROLLER_01 ->{        // Train Controller
                            // ********************************
                            // * これまでのタブ情報を保持し、最新位のタブを開く
                            // ********************************
                            val tabinfo: TabInformations = TabInformations(
                                TabInformations.TAB_INFO_TYPE_TRAINCONTROLLER_01,
                                true,
                                bpw_info.name,
                                bpw_info.addr)
                            // The new tab is appended, existing tabs are kept and the view jumps
                            // to the newest tab.
                            OpenTabInfo.add(tabinfo)

                            Application_ChangeTab(true)
                        }
                    }
                }
                // show device select tab
                STARTSPLASH_MSG_STRUCT.HAN_MSG_SS_FINISH -> {
                    // Sent when the splash finishes; this switches the activity from the splash
                    // layout to the tabbed screen.
                    show_DeviceSelectFragment()

                }
                // change to tab index
                bpw_defines.GLOBAL_HANDLER_MSG_CHANGETAB_SELECT ->{
                    if (msg != null) {
                        Application_ChangeTab((msg.arg1))
                    }
                }
                // change to tab of MAC address
                bpw_defines.GLOBAL_HANDLER_MSG_CHANGETAB_MACADDR ->{
                    // A MAC address with no open controller tab gives -1, and the current tab is
                    // kept.
                    if(msg?.obj != null) {
                        val findmacaddr = msg?.obj as String
                        val index = SearchTabItem(findmacaddr)
                        if (index != -1) {
                            Application_ChangeTab(index)
                        }
                    }
                }
                // tab close
                bpw_defines.GLOBAL_HANDLER_MSG_CHANGETAB_LIST ->{
                    // After a tab list change, the first tab is selected, which is the device
                    // selector on the normal path.
                    Application_ChangeTab(0)
                }
                // general config tab close
                bpw_defines.GLOBAL_HANDLER_MSG_CLOSE_GENERAL_INFO ->{
                    // Closes the first general-info tab whose data1 equals the key. The list entry
                    // is removed before the adapter item, and the view moves to the tab just
                    // before it; closing index 0 selects index -1, which selects nothing.
                    val infotab_key = msg?.obj  as String
                    for(x in 0..(OpenTabInfo.size -1)) {
                        if ((OpenTabInfo[x].type == TabInformations.TAB_INFO_TYPE_GENERAL_INFO) &&
                            (OpenTabInfo[x].data1 == infotab_key)) {
                            OpenTabInfo.removeAt(x)

                            if (mSectionsPagerAdapter != null) {
                                mSectionsPagerAdapter!!.removeItem(x)
                            }

                            Application_ChangeTab(x -1)
                            // The break is required because removeAt shifts later entries down
                            // while the range still runs to the old size. Without it, the loop
                            // would read past the end of the list.
                            break
                        }
                    }
                }
                // general config tab open
                bpw_defines.GLOBAL_HANDLER_MSG_OPEN_GENERAL_INFO ->{
                    val conn_info = msg?.obj as GeneralInfoTab_ConnectInfo
                    when(conn_info.type){
                        "GI_APPINFO" -> {
                            val newtabinfo: TabInformations = TabInformations(
                                TabInformations.TAB_INFO_TYPE_GENERAL_INFO, false, conn_info.type, "")
                            OpenTabInfo.add(newtabinfo)

                            Application_ChangeTab(true)
                        }
                        "GI_HELP" -> {
                            val newtabinfo: TabInformations = TabInformations(
                                TabInformations.TAB_INFO_TYPE_GENERAL_INFO, false, conn_info.type, "")
                            OpenTabInfo.add(newtabinfo)

                            Application_ChangeTab(true)
                        }
                        "GI_BPWCONFIG" -> {
                            val newtabinfo: TabInformations = TabInformations(
                                TabInformations.TAB_INFO_TYPE_GENERAL_INFO, false, conn_info.type, conn_info.opt_addr, conn_info.opt_name)
                            OpenTabInfo.add(newtabinfo)

                            Application_ChangeTab(true)
                        }
                    }
                }

                // close connected tab
                bpw_defines.GLOBAL_HANDLER_MSG_CLOSE_TRAINCONTROLLER ->{
                    // Matches on data2 alone, whatever the tab type, and closes only the first
                    // match.
                    val bpw_info = msg?.obj as BPWConnectInfo

                    val loop = OpenTabInfo.size -1
                    for (x in 0..loop) {
                        if (OpenTabInfo[x].data2 == bpw_info.addr) {
                            // The device is disconnected before its tab is removed, so no page is
                            // left open for a closed connection.
                            ApplicationClass.mConnManager.Disconnect(bpw_info.addr)

                            OpenTabInfo.removeAt(x)
                            if (mSectionsPagerAdapter != null) {
                                mSectionsPagerAdapter!!.removeItem(x)
                            }
                            Application_ChangeTab(0)

                            break
                        }
                    }
                }
                // close process
                STARTSPLASH_MSG_STRUCT.HAN_MSG_SS_BLE_DEV_TURNON_FAILURE ->{
                    // Sent when the splash fails to turn on the Bluetooth device; this ends the
                    // activity and removes its task.
                    finishAndRemoveTask()
                }
                // show action bar
                bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_SHOW ->{
                    if(supportActionBar != null)
                    supportActionBar!!.show()
                }
                // hide action bar
                bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_HIDE ->{
                    if(supportActionBar != null)
                    supportActionBar!!.hide()
                }
                // action bar title from string resource id
                bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_CHANGE_TITLE ->{
                    if(supportActionBar != null)
                        if (msg != null) {
                            // arg1 carries a string resource id here, while the _STR variant below
                            // carries the title itself in obj.
                            supportActionBar!!.title = this@MainActivity.getString(msg.arg1)
                        }
                }
                // action bar title from string
                bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_CHANGE_TITLE_STR ->{
                    if(supportActionBar != null)
                        if (msg != null) {
                            supportActionBar!!.title = msg.obj as String
                        }
                }
                // action bar title back to app name
                bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_DEFAULT_TITLE ->{
                    if(supportActionBar != null)
                        supportActionBar!!.title = this@MainActivity.getString(R.string.app_name)
                }
            }
        }
    }

    inner class BT_Manager_Handler : Handler(){
        /**
         * Passes connect and disconnect requests to the application class. obj must hold the
         * device address as a String for the single-device cases.
         */
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                // connect
                BT_Manager_Handle_Msg.BT_MANAGER_NEWCONNECTION -> {
                    val devaddr = msg!!.obj as String
                    mAppClass!!.ConnMgr_Connect(devaddr)
                }
                // disconnect
                BT_Manager_Handle_Msg.BT_MANAGER_DISCONNECT -> {
                    val devaddr = msg!!.obj as String
                    mAppClass!!.ConnMgr_Disconnect(devaddr)
                }
                // disconnect all
                BT_Manager_Handle_Msg.BT_MANAGER_DISCONNECT_ALL -> {
                    mAppClass!!.ConnMgr_DisconnectAll()

                }
            }
        }
    }
}
