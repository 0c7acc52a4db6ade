/*
 * Builds a non-cancelable alert telling the user that BLE is not supported. Its one button has a
 * listener that ends the host activity's whole task.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

class BLE_notsupport_ErrorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var DialogBuilder = AlertDialog.Builder(activity as Context)
        DialogBuilder.setMessage(R.string.bt_adapter_ble_not_support_msg)
        DialogBuilder.setPositiveButton(R.string.bt_adapter_not_available_button, dialog_btn_listener)
        var dialog : Dialog = DialogBuilder.create()
        // Neither a touch outside nor Back dismisses the dialog; the button is the way out.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false
        return dialog
    }
    val dialog_btn_listener : DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // finishAndRemoveTask finishes every activity in this task and removes the task from
            // the recent-tasks list.
            activity.finishAndRemoveTask()
        }
    }
}
