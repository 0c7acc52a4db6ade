/*
 * Shows a modal AlertDialog asking the user to switch on Bluetooth. onCreateDialog wires the three
 * listener properties into the builder; property initializers run at construction, so the
 * listeners exist by then. Continue asks the default adapter to enable itself, and Cancel finishes
 * the host activity and removes its task. Back and Search are swallowed and outside touches are
 * ignored, so the dialog can only be left through its buttons.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.view.KeyEvent

/**
 *
 *      Abstract:   This is the Dialog window that asks for the
 *                  BT adapter to be turned on via the app
 *
 */
@Suppress("DEPRECATION")
class bt_adapter_turnon_Dialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val DialogBuilder = AlertDialog.Builder(activity)
        DialogBuilder.setMessage(R.string.bt_adapter_turnon_msg)
        DialogBuilder.setPositiveButton(R.string.bt_adapter_turnon_continue, dialog_btn_cont_listener)
        DialogBuilder.setNegativeButton(R.string.bt_adapter_turnon_cancel, dialog_btn_cancel_listener)
        DialogBuilder.setOnKeyListener(dialog_onkeylistener)
        val dialog: Dialog = DialogBuilder.create()
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    val dialog_btn_cont_listener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener { // anon class
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val bt_adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // The Boolean result of enable() is ignored here, and the dialog closes once the
            // button handler returns.
            bt_adapter.enable()
         }
    }

    val dialog_btn_cancel_listener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            activity.finishAndRemoveTask()
        }
    }

    val dialog_onkeylistener: DialogInterface.OnKeyListener = object : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            // Returning true consumes the key. Every other key code falls through to false and
            // gets its default handling.
            when (keyCode) {
                KeyEvent.KEYCODE_SEARCH ->
                    return true
                KeyEvent.KEYCODE_BACK ->
                    return true
            }
            return false
        }
    }

 }
