/*
 * Dialog fragment shown when the Bluetooth adapter can't be used. It builds an AlertDialog with a
 * message and a single positive button, and pressing that button finishes the hosting activity and
 * removes its task.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle

/**
 * Bluetoothアダプタが使用できない場合のダイアログを起動
 *
 */
@Suppress("DEPRECATION")
class BluetoothAdapterErrorDialog() : DialogFragment() {
    /**
     * The which argument is ignored, and the activity is looked up at click time.
     */
    val dialog_btn_listener = DialogInterface.OnClickListener{ _: DialogInterface?, which: Int ->
        activity.finishAndRemoveTask()
    }
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val DialogBuilder = AlertDialog.Builder(activity)
        DialogBuilder.setMessage(R.string.bt_adapter_not_available_msg)
        DialogBuilder.setPositiveButton(R.string.bt_adapter_not_available_button, dialog_btn_listener)
        val dialog = DialogBuilder.create()
        // Touches outside the dialog don't dismiss it.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
