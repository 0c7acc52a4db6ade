/*
 * Runnable that enables the first two whistle-select toggles and disables and unchecks the third,
 * leaving the first two checked states unchanged.
 */
package com.branotra.smartcontrollerapp

import android.view.View
import android.widget.ToggleButton

class WhistleCount3(private val callback: WhistleCallback) : Runnable {
    override fun run() {
        // Does nothing if the fragment's view is null; the view calls here need the UI thread.
        if (callback.fragment.view == null) return
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect1) as ToggleButton).isEnabled = true
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect2) as ToggleButton).isEnabled = true
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect3) as ToggleButton).isEnabled = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect3) as ToggleButton).isChecked = false
    }

}
