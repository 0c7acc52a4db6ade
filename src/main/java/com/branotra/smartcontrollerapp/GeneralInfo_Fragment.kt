/*
 * Base class for the general-info screens: it keeps a fragment key string, brings it back from
 * saved state, catches the Back key and a Back menu item, and reports closing and title changes to
 * MainActivity by posting messages to its Main_Handler. The key is stored in onSaveInstanceState
 * and read back through RestoreBundleData in onCreate, onCreateView and onViewCreated.
 * onViewCreated and onResume give the root view key focus so its OnKeyListener sees Back, and
 * onPause takes focusability away. Subclasses inflate their own layout and call changeTitle from
 * their lifecycle methods.
 */
package com.branotra.smartcontrollerapp

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

/*
*************************************************************************************************
*　一般情報タブの各項目に接続されているフラグメントの共通クラス
*************************************************************************************************
*/

//******************************************************************
// 一般情報画面Fragmentのベースクラス
//******************************************************************
open class GeneralInfo_Fragment:Fragment(){

    // ------------------------------------------------------------------------
    // 定数
    companion object {
        const val LogTAG = "GeneralInfo_Fragment"
        const val DEBUG_MODE = false

        // キー文字列
        const val BUNDLE_KEY_FRAGMENT_KEY_STR = "fragment_key"    // フラグメントキー文字列のキー
    }

    //----------------------------------------------------------------------------
    // フラグメントのキー文字列
    var Fragment_Key = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 引数からフラグメントキーを取得
        this.RestoreBundleData(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // 引数からフラグメントキーを取得
        this.RestoreBundleData(savedInstanceState)
        // Fragment's default onCreateView yields no view, so subclasses must inflate and return
        // their own layout; HelpMenuFragment calls this only for the key restore.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 引数からフラグメントキーを取得
        this.RestoreBundleData(savedInstanceState)

        // Viewのイベント設定
        view.setOnKeyListener(onKeyDownListener)
        view.setFocusableInTouchMode(true)
        // The root view must hold focus for onKeyDownListener to receive the Back key.
        view.requestFocus()

        // メニュー設定有効
        setHasOptionsMenu(true)
    }

    fun RestoreBundleData( savedInstanceState:Bundle?){
        // 引数からフラグメントキーを取得
        if(savedInstanceState != null) {
            // A key already set, for example by a factory before the fragment is added, is never
            // overwritten; only a fragment rebuilt by the system with an empty key takes the saved
            // one, so calling this from three lifecycle methods does no harm.
            if (this.Fragment_Key == "")
                this.Fragment_Key = savedInstanceState.getString(BUNDLE_KEY_FRAGMENT_KEY_STR)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // onPause took the focus away; the root view of the shown page needs it back to catch Back
        this.view?.isFocusableInTouchMode = true
        // Pages whose userVisibleHint is false stay focusable but do not pull focus from the
        // visible one.
        if (userVisibleHint) this.view?.requestFocus()
    }

    override fun onPause() {
        // Clearing focusability stops the paused view from taking key focus and so from receiving
        // Back until onResume gives it back.
        this.view!!.isFocusable = false
        super.onPause()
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
        // 引数からフラグメントキーを格納
        outState.putString(BUNDLE_KEY_FRAGMENT_KEY_STR, this.Fragment_Key)
    }
    //-------------------------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // メニューを初期化する
        inflater!!.inflate(R.menu.menu_generalinfo, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null)
            when (item.itemId){
                // 戻る
                R.id.actionback ->{
                    // The Back menu item and the hardware Back key both end in onClickBackButton,
                    // so a subclass override changes both paths.
                    onClickBackButton()
                }
            }
        // The superclass result is returned even when Back was handled here.
        return super.onOptionsItemSelected(item)
    }

    //*************************************************
    // 戻るボタン押下処理
    //*************************************************
    open fun onClickBackButton(){
        Log.d(LogTAG,"onClickBackButton")

        // メインActivityの Handlerに送信（一般情報画面からの戻り）
        val mainactivity = this.activity as MainActivity
        // The key in the message object tells the handler which general-info page is closing; the
        // cast throws if the fragment is not attached to a MainActivity.
        mainactivity.Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_CLOSE_GENERAL_INFO,this.Fragment_Key).sendToTarget()
    }

    //*************************************************
    // Backキー押下判定
    val onKeyDownListener = View.OnKeyListener { v: View?, keyCode: Int, event: KeyEvent? ->
        Log.d(LogTAG,"onKeyDownListener, keyCode="+keyCode.toString()+", event="+event.toString())
        var handled = false
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_DOWN acts, so one press with its down and up events closes the page
            // once; the up event returns false.
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                onClickBackButton()
                handled = true
            }
        }
        handled
    }

    //***************************************************
    // Fragment主体タイトル変更
    fun changeTitle(res_string : Int){
        val mainactivity = this.activity as MainActivity
        // The resource id travels in arg1 with arg2 unused; the String overload below uses a
        // separate message code and passes the text as obj, so the handler can tell the two apart.
        mainactivity.Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_CHANGE_TITLE,res_string,0).sendToTarget()
    }
    fun changeTitle(string : String){
        val mainactivity = this.activity as MainActivity
        mainactivity.Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_ACTIONBAR_CHANGE_TITLE_STR,string).sendToTarget()
    }
}
