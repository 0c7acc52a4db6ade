package com.branotra.smartcontrollerapp

import android.support.v4.app.Fragment
import android.view.View
import android.widget.ToggleButton

/**
 * Shows the whistle count and selection that the sound box reports on the three whistle
 * selectors of the controller fragment, on the UI thread: a count of 0, 1, 2 or 3 and more posts
 * WhistleCount1 to WhistleCount4, a selection of 0 or 1 posts WhistleSelect1 or WhistleSelect2,
 * and a selection of 2 checks the third selector alone.
 */
open class WhistleCallback(val fragment: Fragment) : BPWcommandLogic.getWhistleCallback {

    override fun getWhistleCount(count: Int) {
        val update = when (count) {
            0 -> WhistleCount1(this)
            1 -> WhistleCount2(this)
            2 -> WhistleCount3(this)
            else -> WhistleCount4(this)
        }
        fragment.activity?.runOnUiThread(update)
    }

    override fun getWhistleSelect(index: Int) {
        when (index) {
            0 -> fragment.activity?.runOnUiThread(WhistleSelect1(this))
            1 -> fragment.activity?.runOnUiThread(WhistleSelect2(this))
            2 -> fragment.activity?.runOnUiThread {
                val view = fragment.view ?: return@runOnUiThread
                (view.findViewById<View>(R.id.trainctrl001_whistleselect1) as ToggleButton).isChecked = false
                (view.findViewById<View>(R.id.trainctrl001_whistleselect2) as ToggleButton).isChecked = false
                (view.findViewById<View>(R.id.trainctrl001_whistleselect3) as ToggleButton).isChecked = true
            }
        }
    }
}
