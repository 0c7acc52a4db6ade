/*
 * Asks the user to confirm leaving the app. Confirming tells the shared ConnManager to disconnect
 * all devices and then closes the activity's task, while cancelling only dismisses the dialog.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment

class AppExitDialog : DialogFragment() {

    //Callback from dialog
    val dialog_btn_cont_listener = object : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            // This runs before the task is removed, so the shared manager is told to disconnect
            // while the activity still exists.
            ApplicationClass.mConnManager.DisconnectAll()
            // If the fragment is already detached, activity is null and the safe call skips
            // finishing.
            activity?.finishAndRemoveTask()
        }
    }

    val dialog_btn_cancel_listener = object : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            dialogInterface!!.cancel()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val DialogBuilder = AlertDialog.Builder(activity)
            .setMessage(R.string.application_exit_msg)
            .setPositiveButton(R.string.application_exit_ok, dialog_btn_cont_listener)
            .setNegativeButton(R.string.application_exit_cancel,dialog_btn_cancel_listener)

        val df = DialogBuilder.create()
        // This blocks only outside touches, so the back key can still cancel the dialog.
        df.setCanceledOnTouchOutside(false)
        return df
    }
}
