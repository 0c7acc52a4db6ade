/*
 * Binds each BluetoothListItems entry to a device-select row, showing its name, a "new" badge, a
 * checkbox and one of four looks: connected, connecting, timed out or available. getView reuses
 * the recycled row when one is given, otherwise inflates the row layout, then sets visibility,
 * colours and icon by the item's state. Callers register an eventDisconnectButton with
 * setDisconnectButtonEvent, and the row's disconnect button passes the item's name and MAC to it.
 * getView also writes back into the items, setting selected to false for connected or timed-out
 * entries.
 */
package com.branotra.smartcontrollerapp

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

class BPWListAdapter(context: Context, items: List<BluetoothListItems>)
    : ArrayAdapter<BluetoothListItems>(context, 0, items) {

    /**
     * Fetched once in init from the system service and reused for every inflate.
     */
    val layoutInflator: LayoutInflater
    /**
     * Starts at -1 and is overwritten by every getView call, so it only holds the position of the
     * row bound most recently.
     */
    var itemposition = -1

    /**
     * Null until setDisconnectButtonEvent is called; the safe call in the click handler turns taps
     * into no-ops while it is null.
     */
    var mEventDisconnectButton: eventDisconnectButton? = null

    interface eventDisconnectButton {
        fun onClickDisconnectButton(name: String, macaddr: String);
    }

    init {
        layoutInflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView : View?, parent: ViewGroup?) : View {
        // A recycled row still carries the previous item's visibility and colours, which is why
        // txtNew is set in both branches below.
        var v = convertView ?: layoutInflator.inflate(R.layout.listitem_deviceselect, parent, false)

        itemposition  = position

        val listitems = getItem(position) as BluetoothListItems
        val iconimageview = v.findViewById(R.id.imgbpwicon) as ImageView

        if (listitems.newitem) {
            (v.findViewById(R.id.txtNew) as TextView).visibility = View.VISIBLE
        }
        else {
            (v.findViewById(R.id.txtNew) as TextView).visibility = View.GONE
        }

        val face = ApplicationClass.typeface_common
        (v.findViewById(R.id.txtdevicename) as TextView).setTypeface(face, Typeface.NORMAL)
        (v.findViewById(R.id.txtNew) as TextView).setTypeface(face, Typeface.NORMAL)

        //set View for Text
        (v.findViewById(R.id.txtdevicename) as TextView).setText(listitems.name)

        // View for CheckBox & BLE_icon
        val chkbox = v.findViewById(R.id.chkDeviceSelect) as CheckBox
        // The checkbox first mirrors selected; the connected and timed-out branches then force it
        // unchecked.
        chkbox.isChecked = listitems.selected
        val prog_btcon = v.findViewById(R.id.progress_btcon) as ProgressBar
        val img_rssi = v.findViewById(R.id.imgRSSI) as ImageView
        val btn_disconnect = v.findViewById(R.id.btnDisconnect) as ImageView

        // Connected is checked before connecting, and both before the timeout test, so an item
        // flagged both connected and connecting is drawn as connected.
        if (listitems.connected) {
            chkbox.visibility = View.INVISIBLE
            prog_btcon.visibility = View.GONE
            img_rssi.visibility = View.GONE
            // This clears the selection in the model itself, not only in the view, so a connected
            // item stays deselected after the row is redrawn.
            listitems.selected = false
            chkbox.isChecked = false
            btn_disconnect.visibility = View.VISIBLE

            // The listener is replaced on each bind and captures this item, so a recycled row
            // reports the device it currently shows.
            btn_disconnect.setOnClickListener(){
                Log.d("eventDisconnectButtonListener.onClick","listitems.name=${listitems.name}")
                mEventDisconnectButton?.onClickDisconnectButton(listitems.name, listitems.macaddr)
            }

            v.setBackgroundColor(ContextCompat.getColor(context,R.color.devicelist_enabled_background))
            (v.findViewById(R.id.txtdevicename) as TextView).setTextColor(ContextCompat.getColor(context,R.color.devicelist_enabled_fontcolor))
            iconimageview.setImageBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.icon_devicelist_bpwicon))
        }
        else if (listitems.connecting) {

            chkbox.visibility = View.VISIBLE
            chkbox.isEnabled = false
            prog_btcon.visibility = View.VISIBLE
            img_rssi.visibility = View.GONE
            btn_disconnect.visibility = View.GONE

            v.setBackgroundColor(ContextCompat.getColor(context,R.color.devicelist_enabled_background))
            (v.findViewById(R.id.txtdevicename) as TextView).setTextColor(ContextCompat.getColor(context,R.color.devicelist_enabled_fontcolor))
            iconimageview.setImageBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.icon_devicelist_bpwicon))
        }
        else {
            chkbox.visibility = View.VISIBLE
            prog_btcon.visibility = View.GONE
            btn_disconnect.visibility = View.GONE

            // Only a timeout above 100 greys the row out: 101 disables the checkbox and drops the
            // selection, while 100 stays enabled.
            if (listitems.timeout > 100) {
                chkbox.isEnabled = false
                listitems.selected = false
                chkbox.isChecked = false
                img_rssi.visibility = View.GONE

                v.setBackgroundColor(ContextCompat.getColor(context,R.color.devicelist_disabled_background))
                (v.findViewById(R.id.txtdevicename) as TextView).setTextColor(ContextCompat.getColor(context,R.color.devicelist_disabled_fontcolor))
                iconimageview.setImageBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.icon_devicelist_disable_bpwicon))
            }
            else {
                chkbox.isEnabled = true
                img_rssi.visibility = View.VISIBLE

                v.setBackgroundColor(ContextCompat.getColor(context,R.color.devicelist_enabled_background))
                (v.findViewById(R.id.txtdevicename) as TextView).setTextColor(ContextCompat.getColor(context,R.color.devicelist_enabled_fontcolor))
                iconimageview.setImageBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.icon_devicelist_bpwicon))
             }
            }
        // The RSSI bitmap is set in every state, even when img_rssi is hidden.
        val mRssi = RssiIconManager(context)
        img_rssi.setImageBitmap(mRssi.getRssiIcon(listitems.rssi,1))
        return v
 }

    /**
     * Replaces any earlier callback; only one listener is held.
     */
    fun setDisconnectButtonEvent(callback: eventDisconnectButton) {
        mEventDisconnectButton = callback
    }

    /**
     * After this, disconnect taps only log.
     */
    fun clearDisconnectButtonEvent() {
        mEventDisconnectButton = null
    }
}
