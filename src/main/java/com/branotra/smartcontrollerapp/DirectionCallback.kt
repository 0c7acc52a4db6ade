/*
 * Turns a direction code into the state of a three-button direction selector and records it on the
 * fragment. Code 0x00 checks button1, code 0x01 checks button3, and each code unchecks the other
 * two buttons. The button at the opposite end stays enabled only while the vertical seek bar reads
 * zero. Any other code changes nothing, including LastDirectionValue.
 */
package com.branotra.smartcontrollerapp

import android.view.View
import android.widget.ToggleButton

internal class DirectionCallback(private val fragment: TrainController_001_Fragment) : BPWcommandLogic.getDirectionCallback {
    override fun getDirection(dir: Int) {
        when (dir) {
            0x00 -> {
                // Posted so the view changes happen on the UI thread whatever thread calls in; the
                // runnable skips everything if the fragment no longer has a view.
                fragment.activity!!.runOnUiThread(Runnable {
                    if (fragment.view == null) return@Runnable
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1)!!.isEnabled = true
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1)!!.isChecked = true
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2)!!.isChecked = false
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3)!!.isChecked = false
                    val spdval = (fragment.view?.findViewById<View>(R.id.trainctrl001_vertical_seekbar) as VerticalSeekBar).progress
                    // Example: progress 0 enables button3, while progress 512 disables it.
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3)!!.isEnabled = spdval == 0x00
                })
                // Assigned at once on the calling thread, so it can change before the posted UI
                // update runs.
                fragment.LastDirectionValue = 0x00
            }
            0x01 -> {
                fragment.activity!!.runOnUiThread(Runnable {
                    if (fragment.view == null) return@Runnable
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3)!!.isEnabled = true
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1)!!.isChecked = false
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2)!!.isChecked = false
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3)!!.isChecked = true
                    val spdval = (fragment.view?.findViewById<View>(R.id.trainctrl001_vertical_seekbar) as VerticalSeekBar).progress
                    fragment.view?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1)!!.isEnabled = spdval == 0x00
                })
                fragment.LastDirectionValue = 0x01
            }
        }
    }

}
