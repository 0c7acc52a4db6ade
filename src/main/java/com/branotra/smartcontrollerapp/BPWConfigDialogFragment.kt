package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.InputType
import android.widget.EditText

/**
 * The input dialog of the config tab: a title, one text field and OK / Cancel. The type given to
 * createInstance sets the field: DIALOG_TYPE_PIN takes digits only, DIALOG_TYPE_DEVICE_NAME any
 * text. OK only tells the callback and leaves the dialog open; the config fragment dismisses it
 * once the unit has answered. Cancel tells the callback and closes it.
 */
class BPWConfigDialogFragment : DialogFragment() {

    interface BPWconfigDialogCallback {
        fun onOKButtonClick()
        fun onCancelButtonClick()
    }

    companion object {
        const val DIALOG_TYPE_PIN = 0x07000101
        const val DIALOG_TYPE_DEVICE_NAME = 0x07000102

        private const val ARG_TITLE = "title"
        private const val ARG_TEXT = "text"
        private const val ARG_TYPE = "type"

        fun createInstance(title: String, text: String, type: Int): BPWConfigDialogFragment {
            val fg = BPWConfigDialogFragment()
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_TEXT, text)
            args.putInt(ARG_TYPE, type)
            fg.arguments = args
            return fg
        }
    }

    private var mCallback: BPWconfigDialogCallback? = null
    private var mInput: EditText? = null

    fun setBPWconfigDialogCallback(callback: BPWconfigDialogCallback) {
        mCallback = callback
    }

    fun getInputString(): String {
        return mInput?.text?.toString() ?: ""
    }

    /**
     * Changes the title of the open dialog; callable from any thread.
     */
    fun setDialogTitle(title: String) {
        arguments?.putString(ARG_TITLE, title)
        activity?.runOnUiThread { dialog?.setTitle(title) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        val input = EditText(activity)
        input.inputType = if (args.getInt(ARG_TYPE) == DIALOG_TYPE_PIN)
            InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
        input.setText(args.getString(ARG_TEXT))
        mInput = input
        val dialog = AlertDialog.Builder(activity)
            .setTitle(args.getString(ARG_TITLE))
            .setView(input)
            .setPositiveButton(R.string.dialog_ok, null)
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> mCallback?.onCancelButtonClick() }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { mCallback?.onOKButtonClick() }
        }
        return dialog
    }
}
