/*
 * Runnable that checks the second whistle-select toggle and unchecks the first and third,
 * mirroring WhistleSelect1 for the second position.
 */
package com.branotra.smartcontrollerapp

import android.view.View
import android.widget.ToggleButton

class WhistleSelect2(private val callback: WhistleCallback) : Runnable {
    override fun run() {
        // Exits early when the fragment has no view; enabled states are left alone.
        if (callback.fragment.view == null) return
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect1) as ToggleButton).isChecked = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect2) as ToggleButton).isChecked = true
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect3) as ToggleButton).isChecked = false
    }

}
