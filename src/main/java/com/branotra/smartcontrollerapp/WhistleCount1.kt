/*
 * Runnable that resets the fragment's three whistle-select toggles to unchecked and disabled. It
 * is one of four WhistleCount runnables: WhistleCount N enables the first N−1 toggles, so
 * WhistleCount1 enables none.
 */
package com.branotra.smartcontrollerapp

import android.view.View
import android.widget.ToggleButton

class WhistleCount1(private val callback: WhistleCallback) : Runnable {
    override fun run() {
        // Returns without touching anything when the fragment has no view, so a late run does
        // nothing.
        if (callback.fragment.view == null) return
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect1) as ToggleButton).isEnabled = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect2) as ToggleButton).isEnabled = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect3) as ToggleButton).isEnabled = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect1) as ToggleButton).isChecked = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect2) as ToggleButton).isChecked = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect3) as ToggleButton).isChecked = false
    }

}
