/*
 * Shows a dialog asking the user to turn on location, with three choices. Continue opens the
 * location settings screen only when both the GPS and network providers are off, then runs
 * pushedcallback. The info button opens a web link taken from a string resource, then runs
 * pushedcallback. Cancel closes the app task. Back and Search key presses and touches outside the
 * dialog are ignored, so the user must choose a button.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent

class location_turn_on_dialog : DialogFragment() {
    /**
     * Runs after the continue and info buttons but not after cancel. If it is null, nothing extra
     * runs.
     */
    var pushedcallback: (() -> Unit)? = null

    val dialog_btn_cont_listener = DialogInterface.OnClickListener()
    {
        dialogInterface: DialogInterface?, i: Int ->
            val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // If either provider is already on, the settings screen is skipped and the callback
            // runs at once.
            if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
            // Runs right after startActivity, so it does not wait for the user to come back from
            // settings.
            pushedcallback?.invoke()
    }

    val dialog_btn_how_listener= DialogInterface.OnClickListener()
    {
        dialogInterface: DialogInterface?, i: Int ->
            val uri = Uri.parse(getString(R.string.location_info_url))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
            pushedcallback?.invoke()
    }

    val dialog_btn_cancel_listener= DialogInterface.OnClickListener()
    {
        dialogInterface: DialogInterface?, i: Int ->
            //Exit app
            activity.finishAndRemoveTask()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val DialogBuilder = AlertDialog.Builder(activity)
        DialogBuilder.setMessage(R.string.location_turnon_msg)
        DialogBuilder.setPositiveButton(R.string.bt_adapter_turnon_continue,dialog_btn_cont_listener)
        DialogBuilder.setNeutralButton(R.string.location_info_button,dialog_btn_how_listener)
        DialogBuilder.setNegativeButton(R.string.location_cancel_button,dialog_btn_cancel_listener)
        DialogBuilder.setOnKeyListener(dialog_onkeylistener)
        val df = DialogBuilder.create()
        df.setCanceledOnTouchOutside(false)
        return df
    }

    val dialog_onkeylistener= object : DialogInterface.OnKeyListener{
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            when (keyCode){
                // Returning true consumes the key, so Back cannot dismiss the dialog.
                KeyEvent.KEYCODE_BACK->return true //Disable Back Key
                KeyEvent.KEYCODE_SEARCH->return true //Disable Search Key
                else -> return false// Process other keys, only Back and Search are ignored
            }
        }

    }
}
