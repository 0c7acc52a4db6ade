/*
 * Runnable that leaves only the first whistle-select toggle enabled, and both disables and
 * unchecks the second and third.
 */
package com.branotra.smartcontrollerapp

import android.view.View
import android.widget.ToggleButton

class WhistleCount2(private val callback: WhistleCallback) : Runnable {
    override fun run() {
        // The first toggle's checked state is left as it is, so an existing selection of it
        // survives.
        if (callback.fragment.view == null) return
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect1) as ToggleButton).isEnabled = true
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect2) as ToggleButton).isEnabled = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect3) as ToggleButton).isEnabled = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect2) as ToggleButton).isChecked = false
        (callback.fragment.view!!.findViewById<View>(R.id.trainctrl001_whistleselect3) as ToggleButton).isChecked = false
    }

}
