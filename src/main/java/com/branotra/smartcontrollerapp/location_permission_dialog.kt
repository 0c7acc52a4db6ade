/*
 * Shows a modal dialog that sends the user elsewhere to grant the location permission. Continue
 * opens this app's system settings page, and the neutral button opens a URL taken from a string
 * resource. Both of these then run the optional pushedcallback, which the host sets after
 * constructing the fragment. Cancel finishes the activity and removes its task, and Back and
 * Search are consumed, so only the buttons close the dialog.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent

/**
 *
 *      Abstract:   This is the Dialog window that asks for the
 *                  location permission to be turned on in the app settings
 *
 */
@Suppress("DEPRECATION")
class location_permission_dialog : DialogFragment() {

    /**
     * It is null by default, and both button handlers skip it when it is null. It is a plain
     * property, so it is kept neither in the fragment's arguments nor in its saved state.
     */
    var pushedcallback: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val DialogBuilder = AlertDialog.Builder(activity)
        DialogBuilder.setMessage(R.string.location_permission_msg)
        DialogBuilder.setPositiveButton(R.string.location_permission_turnon_button, dialog_btn_cont_listener)
        DialogBuilder.setNeutralButton(R.string.location_permission_info_button, dialog_btn_how_listener)
        DialogBuilder.setNegativeButton(R.string.location_permission_cancel_button, dialog_btn_cancel_listener)
        DialogBuilder.setOnKeyListener(dialog_onkeylistener)
        val dialog: Dialog = DialogBuilder.create()
        dialog.setCanceledOnTouchOutside(false) // make for a real modal dialog
        return dialog
    }

    val dialog_btn_cont_listener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener { // anon class
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // ACTION_APPLICATION_DETAILS_SETTINGS needs a package: URI built from this app's
            // package name to open this app's own settings page.
            val uri = Uri.fromParts("package", activity.packageName, null)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            // The callback runs as soon as startActivity returns, before the user has done
            // anything in settings, so it cannot tell whether the permission was granted.
            startActivity(intent)

            // Kick off the callback
            pushedcallback?.invoke()
         }
    }

    val dialog_btn_cancel_listener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener { // anon class
        override fun onClick(dialog: DialogInterface?, which: Int) {
            activity.finishAndRemoveTask()
        }
    }

    val dialog_btn_how_listener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener { // anon class
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Because the link is read from resources, it can be changed without touching code;
            // ACTION_VIEW lets whatever app handles that URI open it.
            val pushed = Uri.parse(getString(R.string.location_info_url))
            val intent = Intent(Intent.ACTION_VIEW, pushed);
            startActivity(intent)

            // Kick off the callback
            pushedcallback?.invoke()
        }
    }

    val dialog_onkeylistener: DialogInterface.OnKeyListener = object : DialogInterface.OnKeyListener { // anon class
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            when (keyCode) {
                KeyEvent.KEYCODE_SEARCH ->
                    return true
                KeyEvent.KEYCODE_BACK ->
                    return true
            }

            // Any key other than Search or Back reaches this line and is left to default handling.
            return false
        }
    }
 }
