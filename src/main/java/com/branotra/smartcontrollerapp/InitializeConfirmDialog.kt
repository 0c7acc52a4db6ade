/*
 * Shows a two-button confirmation alert and routes each button to its own method of a callback
 * supplied by the host: the positive button goes to onOKButtonClick and the negative one to
 * onCancelButtonClick. The host sets the callback with setBPWinitializeDialogCallback and clears
 * it with clearBPWinitializeDialogCallback. Both listeners check for null when clicked, so either
 * order of set and show works.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment

class InitializeConfirmDialog : DialogFragment() {

    interface BPWinitializeDialogCallback {
        fun onOKButtonClick()
        fun onCancelButtonClick()
    }

    /**
     * While this is null, either button only closes the dialog and nothing is notified.
     */
    var mBPWInitializeCallback: BPWinitializeDialogCallback? = null

    val dialog_btn_cont_listener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (mBPWInitializeCallback != null) {
                mBPWInitializeCallback!!.onOKButtonClick()
            }
        }
    }
    val dialog_btn_cancel_listener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (mBPWInitializeCallback != null) {
                mBPWInitializeCallback!!.onCancelButtonClick()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val DialogBuilder = AlertDialog.Builder(activity)
        DialogBuilder.setMessage(R.string.bpw_config_initialize_text)
        DialogBuilder.setPositiveButton(R.string.bpw_config_initialize_continue,dialog_btn_cont_listener)
        DialogBuilder.setNegativeButton(R.string.bpw_config_initialize_cancel,dialog_btn_cancel_listener)
        val df = DialogBuilder.create()
        // Outside touches do not dismiss the dialog, but a cancel that is not a button press, such
        // as Back, calls neither callback method.
        df.setCanceledOnTouchOutside(false)
        return df
    }

    fun setBPWinitializeDialogCallback(callback: BPWinitializeDialogCallback) {
        mBPWInitializeCallback = callback
    }

    fun clearBPWinitializeDialogCallback() {
        mBPWInitializeCallback = null
    }

}
