/*
 * Draws each help menu row from a HelpMenuListItems entry. The ArrayAdapter is given layout id 0
 * because getView inflates listitem_helpmenu itself, reusing a recycled row when one is passed in.
 * Each row gets a background color by position parity, an icon chosen by icon_id and the item name
 * in the shared common typeface.
 */
package com.branotra.smartcontrollerapp

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

/*********************************************************************************
 * メニューリスト用ArrayAdapter
 **********************************************************************************/
class HelpMenuListAdapter(context: Context, items : List<HelpMenuListItems>) : ArrayAdapter<HelpMenuListItems>(context, 0, items){

    /**
     * Taken from the constructor's context once and reused for every row inflation.
     */
    val layoutInflator : LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Position 0 takes helplist_item_background_color_1 and position 1 takes color_2, so the first
     * row on screen uses color 1; the existing comments count rows from one.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A recycled row keeps its old contents, so the code below sets background, icon and text
        // on each call.
        val view: View = convertView ?: layoutInflator.inflate(R.layout.listitem_helpmenu, parent, false)

        // データ取得
        val listitems = getItem(position) as HelpMenuListItems

        // 背景色設定
        if ((position % 2) != 0){
            // 偶数行
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.helplist_item_background_color_2))
        }else {
            // 奇数行
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.helplist_item_background_color_1))
        }

        // アイコン設定
        val img_icon = view.findViewById(R.id.configitem_icon) as ImageView
        when(listitems.icon_id){
            // The bitmap is decoded from resources again on every getView call for the row.
            1 -> img_icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_helplist_onlinemanual))
            2 -> img_icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_helplist_productpage))
            3 -> img_icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_helplist_katohomepage))
            4 -> img_icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_helplist_onlineshop))
            5 -> img_icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_helplist_appinfo))
        }

        // 項目名のテキスト
        val txtCaption = view.findViewById(R.id.configitem_name) as TextView
        // The typeface comes from a shared field on ApplicationClass.
        txtCaption.setTypeface(ApplicationClass.typeface_common, Typeface.NORMAL)
        txtCaption.text = listitems.name

        return view
    }
}
