/*
 * Runnable that enables all three whistle-select toggles without changing which one is checked.
 */
package com.branotra.smartcontrollerapp

import android.view.View
import android.widget.ToggleButton

class WhistleCount4(private val callback: WhistleCallback) : Runnable {
    override fun run() {
        // Unlike the lower counts, it unchecks nothing, so a prior selection stays visible.
        if (callback.fragment.view == null) return
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect1) as ToggleButton).isEnabled = true
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect2) as ToggleButton).isEnabled = true
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect3) as ToggleButton).isEnabled = true
    }

}
