/*
 * Shows a one-button alert with the initialize-complete message and forwards the button press to a
 * callback supplied by the host. The host registers the callback with
 * setBPWinitializeDialogCallback and drops it with clearBPWinitializeDialogCallback. When no
 * callback is set, a press only closes the dialog.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment

class InitializeCompleteDialog : DialogFragment() {

    interface BPWinitializeCompleteDialogCallback {
        fun onOKButtonClick()
    }

    /**
     * The listener reads this field when the button is clicked, so a callback set after the dialog
     * is shown still takes effect.
     */
    var mBPWInitializeCompleteCallback: BPWinitializeCompleteDialogCallback? = null

    val dialog_btn_cont_listener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (mBPWInitializeCompleteCallback != null) {
                mBPWInitializeCompleteCallback!!.onOKButtonClick()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val DialogBuilder = AlertDialog.Builder(activity)
        DialogBuilder.setMessage(R.string.bpw_config_initialize_complete_text)
        DialogBuilder.setPositiveButton(R.string.bpw_config_initialize_continue,dialog_btn_cont_listener)
        val df = DialogBuilder.create()
        // Outside touches are ignored, so the message stays up until the button is pressed or the
        // dialog is cancelled some other way.
        df.setCanceledOnTouchOutside(false)
        return df
    }

    fun setBPWinitializeDialogCallback(callback: BPWinitializeCompleteDialogCallback) {
        mBPWInitializeCompleteCallback = callback
    }

    fun clearBPWinitializeDialogCallback() {
        mBPWInitializeCompleteCallback = null
    }

}
