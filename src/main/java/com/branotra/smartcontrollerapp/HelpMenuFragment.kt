/*
 * Help screen listing five entries, built on the general-info base class. onViewCreated lets the
 * base set up keys and the menu, sets the title, then builds the item list and its
 * HelpMenuListAdapter before attaching both with a click listener. The listener branches on each
 * item's icon_id: ids 1 to 4 open a web page whose address is read from string resources, and id 5
 * asks MainActivity's handler to open the "GI_APPINFO" page. createInstance gives the fragment the
 * key "GI_HELP", which the base class saves and sends back when the screen closes.
 */
package com.branotra.smartcontrollerapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

//******************************************************************
// ヘルプ画面Fragment
//******************************************************************
class HelpMenuFragment : GeneralInfo_Fragment() {

    // ------------------------------------------------------------------------
    // 定数
    companion object {
        const val LogTAG = "HelpMenuFragment"
        /**
         * Code in this class resolves DEBUG_MODE and LogTAG to this companion, while methods of
         * the base class still use the base values.
         */
        const val DEBUG_MODE = true  // ログ表示用

        //*************************************************
        // 新しいインスタンスを生成
        fun createInstance(): HelpMenuFragment {

            // fragment を生成
            val fg = HelpMenuFragment()

            // パラメータを設定
            val args = Bundle()

            // fragment に各種パラメータをセットして、fragment を返す
            fg.arguments = args

            // フラグメントキー設定
            fg.Fragment_Key = "GI_HELP"

            // The key is set on the instance, not in the empty arguments bundle, so it survives
            // recreation only through the base class's onSaveInstanceState.
            return fg
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (DEBUG_MODE){
            Log.d(LogTAG, "onCreateView, Bundle="+savedInstanceState)
        }

        // Called for the key restore only; its return value is ignored and the layout inflated
        // below is returned instead.
        super.onCreateView(inflater, container, savedInstanceState)

        // リソースのフラグメントレイアウトを設定
        val view = inflater.inflate(R.layout.fragment_helplist, container, false)

        // 戻り値
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (DEBUG_MODE){
            Log.d(LogTAG, "onViewCreated, Bundle="+savedInstanceState)
        }

        // Sets the Back key listener, focus and options menu before the list is built.
        super.onViewCreated(view, savedInstanceState)

        // タイトル設定
        super.changeTitle(R.string.help_title)
        //---------------------------------------------------------------------
        // リストアイテムの作成
        this.createListItem()

        // リストビュー設定
        val listview = view.findViewById(R.id.listHelp) as ListView
        // createListItem must run first, since the adapter field stays null until then and the
        // list would show nothing.
        listview.adapter = this.listview_arrayadapter
        listview.setNestedScrollingEnabled(true)
        listview.onItemClickListener = this.ListView_ItemClickListener
    }

    /*******************************************************************
     * ListViewでのアイテムタッチイベント
     *******************************************************************/
    val ListView_ItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        // タップされたアイテムのデータを取得
        val listitem = parent?.adapter?.getItem(position) as HelpMenuListItems
        // アイコンIDで処理を分岐
        when(listitem.icon_id){
            // Branching on icon_id rather than position keeps each action tied to its entry even
            // if the list order changes; ids other than 1 to 5 do nothing.
            1 -> {
                // オンラインマニュアル
                val uri = Uri.parse(getString(R.string.help_menu_1_url))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            2 -> {
                // 製品ページ
                val uri = Uri.parse(getString(R.string.help_menu_2_url))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            3 -> {
                // 公式HP
                val uri = Uri.parse(getString(R.string.help_menu_3_url))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            4 -> {
                // オンラインショップ
                val uri = Uri.parse(getString(R.string.help_menu_4_url))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            5 -> {
                // このアプリについて → アプリ情報画面へ
                val infotab_structure = GeneralInfoTab_ConnectInfo("GI_APPINFO", "", "")
                // メインActivityの Handlerに送信
                val mainactivity = activity as MainActivity
                // Only the type string is filled; both option fields are passed empty.
                mainactivity.Main_Handler().obtainMessage(bpw_defines.GLOBAL_HANDLER_MSG_OPEN_GENERAL_INFO,infotab_structure).sendToTarget()
            }
        }
    }

    //-----------------------------------------------------------------
    // ListViewアダプタ
    var listview_arrayadapter : HelpMenuListAdapter? = null

    /*******************************************************************
     * リストアイテムの作成
     ********************************************************************/
    private fun createListItem() {

        // リスト生成
        val itemdatas : MutableList<HelpMenuListItems> = mutableListOf()

        //---------------------------------------------------------------------
        // アイテムの追加
        itemdatas.add(HelpMenuListItems(1, getString(R.string.help_menu_1)))
        // The same icon_id picks the row's icon in HelpMenuListAdapter and its action in
        // ListView_ItemClickListener, so both places must change together.
        itemdatas.add(HelpMenuListItems(2, getString(R.string.help_menu_2)))
        itemdatas.add(HelpMenuListItems(3, getString(R.string.help_menu_3)))
        itemdatas.add(HelpMenuListItems(4, getString(R.string.help_menu_4)))
        itemdatas.add(HelpMenuListItems(5, getString(R.string.help_menu_5)))

        // アダプター生成
        this.listview_arrayadapter = HelpMenuListAdapter(this.activity!!.baseContext, itemdatas)
    }


}
