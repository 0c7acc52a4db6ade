/*
 * Shows a reported speed on the fragment's vertical seek bar and speed-ratio label, posting the
 * update to the UI thread.
 */
package com.branotra.smartcontrollerapp

import android.view.View
import android.widget.TextView

internal class SpeedCallback(private val fragment: TrainController_001_Fragment) : BPWcommandLogic.getSpeedCallback {
    /**
     * Integer division truncates: spd 2048 gives 204800 / 4095 = 50, and spd 4095 gives 100.
     */
    override fun getSpeed(spd: Int) {
        fragment.activity!!.runOnUiThread(Runnable {
            if (fragment.view == null) return@Runnable
            (fragment.view?.findViewById<View>(R.id.trainctrl001_vertical_seekbar) as VerticalSeekBar).setProgressAndThumb(spd)
            // raw speed 0..4095 shown as a percentage
            val print_data = (spd * 0x64 / 0xFFF).toString()
            (fragment.view?.findViewById<View>(R.id.trainctrl001_txtSpeedRatio) as TextView).text = fragment.getString(R.string.train_ctrl_speed_ratio, print_data)
        })
    }

}
