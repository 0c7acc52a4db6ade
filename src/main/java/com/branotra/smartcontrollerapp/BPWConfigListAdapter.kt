/*
 * Binds each BPWConfigListItems entry to a row of the configuration list. It reuses a recycled row
 * view when the list supplies one and otherwise inflates listitem_configitem. For every row,
 * getView looks up the item by position and applies the shared typeface. It then picks colors and
 * enable flags from the item's locked flag, chooses an icon from its config_key, and finally shows
 * its descStr. The list passed to the constructor is handed to ArrayAdapter, which answers getItem
 * and the row count from it.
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

// *****************************************************************************
// BPWConfigListAdapter Class
//
// -----------------------------------------------------------------------------
// This Class is used to Handle BPWConfigListItems in CFG Menu List
//
//
// *****************************************************************************
class BPWConfigListAdapter(context: Context, items: MutableList<BPWConfigListItems>) : ArrayAdapter<BPWConfigListItems>(context, 0,items) {
    /**
     * Fetched once from the constructor's context and reused for every row that has to be
     * inflated.
     */
    val layoutInflator : LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // This function is called to create a BPWConfigListView which is shown on the screen
        //
        // @param int position
        // @param View convertView
        // @param ViewGroup parent
        // @return View (BPWConfigListView)

        var bpwConfigListView = convertView ?: layoutInflator.inflate(R.layout.listitem_configitem,parent,false)
        // getItem reads from the list given to ArrayAdapter, so position must lie within that
        // list.
        val bpwConfigListItems :BPWConfigListItems = getItem(position) as BPWConfigListItems

        // Set Iconview and TextView
        val iconview :ImageView = bpwConfigListView?.findViewById<ImageView>(R.id.configitem_icon) as ImageView
        val txtCaption :TextView = bpwConfigListView?.findViewById<TextView>(R.id.configitem_name) as TextView

        txtCaption.setTypeface(ApplicationClass.typeface_common, Typeface.NORMAL)

        // Both branches set the same four properties, so a recycled row that last showed a locked
        // item does not keep its disabled colors when it now shows an unlocked one.
        if (bpwConfigListItems.locked) {
            bpwConfigListView?.setBackgroundColor(ContextCompat.getColor(context, R.color.configlist_item_disable_background_color))
            txtCaption.setTextColor(ContextCompat.getColor(context, R.color.configlist_item_disable_fontcolor))
            iconview.isEnabled = false
            txtCaption.isEnabled = false
        }else{
            bpwConfigListView?.setBackgroundColor(ContextCompat.getColor(context, R.color.configlist_item_enable_background_color))
            txtCaption.setTextColor(ContextCompat.getColor(context, R.color.configlist_item_enable_fontcolor))
            iconview.isEnabled = true
            txtCaption.isEnabled = true
        }
        // Both PIN keys use the key icon and the other three keys use the device name icon, each
        // in a disabled or enabled variant chosen by locked. A key not listed here sets no bitmap,
        // so the row keeps whatever icon its inflated or recycled view already had. Each bind
        // decodes a fresh bitmap from resources.
        when (bpwConfigListItems.config_key) {
            "CHANGE_PIN" -> {
                if (bpwConfigListItems.locked) {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_key_disabled))
                } else {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_key_enabled))
                }
            }
            "SET_PIN" -> {
                if (bpwConfigListItems.locked) {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_key_disabled))
                } else {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_key_enabled))
                }
            }
            "BLINK_LED" -> {
                if (bpwConfigListItems.locked) {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_devicename_disabled))
                } else {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_devicename_enabled))
                }
            }
            "CHANGE_NAME" -> {
                if (bpwConfigListItems.locked) {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_devicename_disabled))
                } else {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_devicename_enabled))
                }
            }
            "FACTORY_RESET" -> {
                if (bpwConfigListItems.locked) {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_devicename_disabled))
                } else {
                    iconview.setImageBitmap(BitmapFactory.decodeResource(context.resources,R.drawable.icon_configlist_devicename_enabled))
                }
            }
        }

        // Finds the same configitem_name view as txtCaption, so the caption receives descStr after
        // its typeface and color are set.
        val textview :TextView = bpwConfigListView?.findViewById<TextView>(R.id.configitem_name) as TextView
        textview.setText(bpwConfigListItems.descStr)

        // Either the recycled view or the freshly inflated one, returned so the list can show it
        // and later hand it back as convertView.
        return bpwConfigListView!!
    }


}
