/*
 * Drives the train-controller fragment against simulated units: Loco, with a sound box whose card
 * enables every control, and Tram, without one, which only gets speed, direction and emergency
 * stop. Each test opens a unit through open, then touches the fragment's views or sends keys and
 * checks the values the unit object records. Where a value changes on the unit's side, the test
 * sets the unit's field and calls the matching getter on the controller's mBPWcommandLogic, so the
 * way back from unit to view is checked as well.
 */
package com.branotra.smartcontrollerapp

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import appstart.AppBench
import bpwstandin.BpwUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ControllerTest : AppTestBase() {

    /**
     * Picks the first resumed controller fragment, so with several controller tabs it is the one
     * on screen; first throws when none is resumed.
     */
    private fun controller(): TrainController_001_Fragment =
        bench.activity.supportFragmentManager.fragments.first { it is TrainController_001_Fragment && it.isResumed } as TrainController_001_Fragment

    /**
     * The view type is inferred from the call site, and view!! fails at once if the fragment has
     * no view yet.
     */
    private fun <T : View> ctl(id: Int): T = controller().view!!.findViewById(id)

    private fun toggle(id: Int): ToggleButton = ctl(id)

    private fun seekbar(): VerticalSeekBar = ctl(R.id.trainctrl001_vertical_seekbar)

    /**
     * Getters rather than stored values, so each access fetches the unit from the bench again.
     */
    private val loco: BpwUnit get() = bench.unit(AppBench.SOUNDBOX_ADDR)
    private val tram: BpwUnit get() = bench.unit(AppBench.PLAIN_ADDR)

    /** Connects the unit and waits until its controller has read the unit's state. */
    private fun open(name: String) {
        startWithUnits()
        connect(name)
        if (name == "Loco") {
            // The caption and the enabled function button are the two signs that the card has been
            // read; the no-sound-box branch only has a caption to wait on.
            bench.waitFor("the card's captions") { ctl<TextView>(R.id.trainctrl001_txtCardName).text == "Steam loco C57" }
            bench.waitFor("the controls enabled") { ctl<Button>(R.id.trainctrl001_funcbutton1).isEnabled }
        } else {
            bench.waitFor("the no-sound-box captions") { ctl<TextView>(R.id.trainctrl001_txtCardName).text == "No sound box" }
        }
        // An extra 300 ms for any reads still under way after the captions show.
        bench.pump(300)
    }

    /** A press on [v] held for [heldMs], then released. */
    private fun hold(v: View, heldMs: Long) {
        // All three events share this down time, so the view sees them as one gesture.
        val down = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // The short pump lets the down be handled before the move arrives.
        bench.pump(20)
        // The held time travels in the event timestamps, so a 700 ms hold costs no real waiting;
        // the up follows the move by 10 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMs + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    /**
     * Both use down time 0, so a release pairs with the press before it; unlike hold, no move is
     * sent.
     */
    private fun press(v: View) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
    private fun release(v: View) = v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))

    private fun key(code: Int) {
        val root = controller().view!!
        // Sent to the fragment's root view, down then up, the way a hardware key arrives.
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun openingWithASoundBoxEnablesAllControlsWithTheCardsCaptions() {
        open("Loco")
        assertEquals("Long whistle", ctl<ToggleButton>(R.id.trainctrl001_whistleselect1).text)
        assertEquals("Station call", ctl<Button>(R.id.trainctrl001_funcbutton6).text)
        for (id in listOf(R.id.trainctrl001_startbutton, R.id.trainctrl001_volumebutton, R.id.trainctrl001_syncbutton,
                R.id.trainctrl001_funcbutton3, R.id.trainctrl001_emergencybutton, R.id.trainctrl001_vertical_seekbar)) {
            assertTrue(ctl<View>(id).isEnabled)
        }
        // The unit must already have received this frame by the time the controls are enabled.
        assertTrue(loco.received.contains("<2525>"))
    }

    @Test
    fun openingWithoutASoundBoxEnablesSpeedDirectionAndEmergencyOnly() {
        open("Tram")
        for (id in listOf(R.id.trainctrl001_vertical_seekbar, R.id.trainctrl001_directionbutton1, R.id.trainctrl001_emergencybutton)) {
            assertTrue(ctl<View>(id).isEnabled)
        }
        for (id in listOf(R.id.trainctrl001_whistleselect1, R.id.trainctrl001_funcbutton1, R.id.trainctrl001_startbutton,
                R.id.trainctrl001_EDMchangeButton)) {
            assertFalse(ctl<View>(id).isEnabled)
        }
        // A disabled function button shows a dash instead of a card caption.
        assertEquals("-", ctl<Button>(R.id.trainctrl001_funcbutton1).text)
    }

    @Test
    fun speedFollowsTheSliderTheVolumeKeysAndTheUnit() {
        open("Tram")
        val bar = seekbar()
        // The touch point is the vertical centre of the track between the paddings: with height
        // 400 and 20 px padding top and bottom, y = 400 - 20 - 360 / 2 = 200.
        val y = bar.height - bar.paddingBottom - (bar.height - bar.paddingTop - bar.paddingBottom) / 2f
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, y, 0))
        bench.waitFor("the speed sent") { tram.speed == bar.progress && tram.speed > 0 }
        // Touching the centre should give about 2047, within 40 either way.
        assertEquals(2047, bar.progress, 40f.toInt())
        // The ratio is the integer percentage of 4095, so 2047 shows as 2047 * 100 / 4095 = 49%.
        assertEquals("${bar.progress * 100 / 4095}%", ctl<TextView>(R.id.trainctrl001_txtSpeedRatio).text)

        val before = bar.progress
        // Each volume key moves the speed by 128: up once gives before + 128, then down twice
        // gives before - 128.
        key(KeyEvent.KEYCODE_VOLUME_UP)
        bench.waitFor("the key's step sent") { tram.speed == before + 128 }
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        bench.waitFor("two steps down sent") { tram.speed == before - 128 }

        // Changing the unit's value and calling getSpeed checks the way back, from unit to slider.
        tram.speed = 1000
        controller().mBPWcommandLogic!!.getSpeed()
        bench.waitFor("the unit's speed on the slider") { bar.progress == 1000 }
    }

    /**
     * Passes when the two values differ by at most delta: 2010 against 2047 differs by 37 and
     * passes with delta 40. As a member it is picked over the imported JUnit overloads.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Int) =
        assertTrue("$actual is not $expected +- $delta", Math.abs(expected - actual) <= delta)

    @Test
    fun directionButtonsStopAndTheUnitsDirection() {
        open("Loco")
        // Button 3 must send direction 1 and button 1 direction 0.
        ctl<View>(R.id.trainctrl001_directionbutton3).performClick()
        bench.waitFor("backward sent") { loco.direction == 1 }
        ctl<View>(R.id.trainctrl001_directionbutton1).performClick()
        bench.waitFor("forward sent") { loco.direction == 0 }

        seekbar().setProgressAndThumb(800)
        bench.waitFor("the speed sent") { loco.speed == 800 }
        // A 300 ms hold on the middle button must send speed 0, zero and disable the slider and
        // leave that button checked.
        hold(ctl(R.id.trainctrl001_directionbutton2), 300)
        bench.waitFor("stop sent") { loco.speed == 0 }
        assertEquals(0, seekbar().progress)
        assertFalse(seekbar().isEnabled)
        assertTrue(toggle(R.id.trainctrl001_directionbutton2).isChecked)

        // A unit reporting direction 1 must check button 3 and uncheck button 1.
        loco.direction = 1
        controller().mBPWcommandLogic!!.getDirection()
        bench.waitFor("the unit's direction shown") { toggle(R.id.trainctrl001_directionbutton3).isChecked }
        assertFalse(toggle(R.id.trainctrl001_directionbutton1).isChecked)
    }

    @Test
    fun emergencyStopTurnsTheRomOffStopsAndTurnsItOn() {
        open("Loco")
        seekbar().setProgressAndThumb(2000)
        bench.waitFor("the speed sent") { loco.speed == 2000 }
        // Cleared so the index searches below only see frames sent for the emergency stop.
        loco.received.clear()
        hold(ctl(R.id.trainctrl001_emergencybutton), 500)
        // Waiting on the last of the three frames means the other two have already arrived if the
        // order holds.
        bench.waitFor("ROM back on after the stop") { loco.received.any { it.startsWith("\\n01048001") } }
        val frames = loco.received.toList()
        val off = frames.indexOfFirst { it.startsWith("\\n01048000") }
        val stop = frames.indexOfFirst { it.startsWith("\\n0101810200") }
        val on = frames.indexOfFirst { it.startsWith("\\n01048001") }
        // The check also fails when any of the three frames is missing: indexOfFirst then gives
        // -1, which either lies outside 0 until stop, empties that range or breaks stop < on.
        // Passing fixes the order as off, stop, on.
        assertTrue("$frames", off in 0 until stop && stop < on)
        assertEquals(0, loco.speed)
        assertEquals(1, loco.romStatus)
        assertEquals(0, seekbar().progress)
        assertFalse(seekbar().isEnabled)
    }

    @Test
    fun whistlesSelectAndSoundAndFollowTheUnitsCountAndSelection() {
        open("Loco")
        val w2 = ctl<View>(R.id.trainctrl001_whistleselect2)
        press(w2)
        // Pressing the second whistle selects index 1 and sets functions to 1 for as long as it is
        // held.
        bench.waitFor("whistle 2 sounding") { loco.whistleSelect == 1 && loco.functions == 1 }
        release(w2)
        bench.waitFor("function 1 released") { loco.functions == 0 }

        // A count of 1 with selection 0 must leave only the first whistle enabled and checked once
        // both reads come back.
        loco.whistleCount = 1
        loco.whistleSelect = 0
        controller().mBPWcommandLogic!!.getWhistleCount()
        controller().mBPWcommandLogic!!.getWhistleSelect()
        bench.waitFor("one whistle enabled and checked") {
            toggle(R.id.trainctrl001_whistleselect1).isEnabled && !toggle(R.id.trainctrl001_whistleselect2).isEnabled &&
                toggle(R.id.trainctrl001_whistleselect1).isChecked
        }
        assertFalse(toggle(R.id.trainctrl001_whistleselect3).isEnabled)
    }

    @Test
    fun functionButtonsSwitchOnWhilePressed() {
        open("Loco")
        val f3 = ctl<View>(R.id.trainctrl001_funcbutton3)
        press(f3)
        // Function 3 shows up as 4 in the unit's function field and as 0 after release, with one
        // log entry per change.
        bench.waitFor("function 3 on") { loco.functions == 4 }
        release(f3)
        bench.waitFor("function 3 off") { loco.functions == 0 }
        assertEquals(listOf("4:4", "4:0"), loco.functionLog.toList())

        // a sound box that echoes but never answers: a command is sent six times at most, then the next one goes
        loco.soundBoxAnswers = false
        loco.received.clear()
        press(f3)
        bench.pump(3000)
        val frames = loco.received.toList()
        // For each start index, counts how many following frames equal that one and takes the
        // largest count: for [a, a, a, b] that is 3. An empty list makes maxOf throw.
        val longestRun = frames.indices.maxOf { i -> frames.drop(i).takeWhile { it == frames[i] }.size }
        // At most six identical frames in a row and more than one distinct frame, so the sender
        // moves on rather than repeating one command forever.
        assertTrue("$frames", longestRun <= 6 && frames.distinct().size > 1)
        loco.soundBoxAnswers = true
        release(f3)
        // The size check asks for an entry beyond the two logged earlier, so this release was
        // answered after answers resumed.
        bench.waitFor("the release answered") { loco.functionLog.last() == "4:0" && loco.functionLog.size > 2 }
    }

    @Test
    fun edmLongPressSwitchesEdmOnACardThatUsesIt() {
        open("Loco")
        val edm = ctl<Button>(R.id.trainctrl001_EDMchangeButton)
        // the timer enables the button once the sound box's firmware revision is known
        bench.waitFor("the unit's EDM state shown and the button enabled") {
            edm.text == bench.activity.getString(R.string.train_ctrl_edm_disable) && edm.isEnabled
        }
        // 700 ms is held to count as a long press.
        hold(edm, 700)
        bench.waitFor("EDM on") { loco.edm == 1 && edm.text == bench.activity.getString(R.string.train_ctrl_edm_enable) }
        // The mode is also stored under the userEDMmode preferences; the default of -1 makes a
        // missing key fail the check.
        assertEquals(1, bench.activity.getSharedPreferences("userEDMmode", 0).getInt("mode", -1))
    }

    @Test
    fun edmDoesNothingOnACardThatDoesNotUseIt() {
        // The units are set up and the card name changed before launch, so the unit reports that
        // card from its first read.
        bench.phone().standardUnits()
        loco.cardName = "EC-E231"
        bench.launch()
        bench.waitFor("Loco listed") { bench.rowOf("Loco") != null }
        connect("Loco")
        bench.waitFor("the card's captions") { ctl<TextView>(R.id.trainctrl001_txtCardName).text == "Electric car E231" }
        val edm = ctl<Button>(R.id.trainctrl001_EDMchangeButton)
        bench.waitFor("the card's EDM text") { edm.text == bench.activity.getString(R.string.train_ctrl_edm_incompatible) }
        hold(edm, 700)
        // A fixed wait, because the check is that nothing happens: the unit's value stays 0 and no
        // frame with this prefix was received.
        bench.pump(500)
        assertEquals(0, loco.edm)
        assertFalse(loco.received.any { it.startsWith("\\n010580") })
    }

    @Test
    fun startVolumeAndSyncPanelsSendTheirValues() {
        open("Loco")
        // Each entry pairs the button that opens a panel with the panel's fragment id and a check
        // that the unit holds the value sent.
        val panels = listOf(
            Triple(R.id.trainctrl001_startbutton, R.id.trainctrl001_fg_startconfig, { v: Int -> loco.bias == v }),
            Triple(R.id.trainctrl001_volumebutton, R.id.trainctrl001_fg_volumeconfig, { v: Int -> loco.volume == v }),
            Triple(R.id.trainctrl001_syncbutton, R.id.trainctrl001_fg_syncconfig, { v: Int -> loco.sync == v }))
        for ((button, panelId, sent) in panels) {
            // Looked up through the controller's childFragmentManager, since the panels are
            // fragments nested in it.
            val panel = controller().childFragmentManager.findFragmentById(panelId)!!.view!!
            assertEquals(View.GONE, panel.visibility)
            ctl<View>(button).performClick()
            assertEquals(View.VISIBLE, panel.visibility)
            // The panel must be animating in, not just made visible.
            assertTrue(panel.animation != null)
            val bar = panel.findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar)
            // Half of max by integer division, so an odd max rounds down, and the unit must then
            // hold exactly that value.
            bar.setProgressAndThumb(bar.max / 2)
            bench.waitFor("the panel's value sent") { sent(bar.max / 2) }
            assertTrue(panel.findViewById<TextView>(R.id.configValueRatio).text.isNotEmpty())
            // The volume panel closes through a different button id from the other two.
            panel.findViewById<View>(if (panelId == R.id.trainctrl001_fg_volumeconfig) R.id.configCloseButton2 else R.id.configCloseButton).performClick()
            assertEquals(View.GONE, panel.visibility)
        }
        // the unit's values set the sliders
        loco.volume = 200
        controller().mBPWcommandLogic!!.getMainVolume()
        val volumeBar = controller().childFragmentManager.findFragmentById(R.id.trainctrl001_fg_volumeconfig)!!.view!!
            .findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar)
        bench.waitFor("the unit's volume on the slider") { volumeBar.progress == 200 }
    }

    @Test
    fun rssiIconFollowsTheUnitsSignal() {
        open("Loco")
        val icon = ctl<ImageView>(R.id.trainctrl001_imgRSSI)
        // A separate icon manager supplies the expected bitmaps, which Bitmap.sameAs compares
        // pixel for pixel with the shown one.
        val icons = RssiIconManager(bench.activity)
        loco.rssi = -40
        bench.waitFor("the strong-signal icon") { icons.getRssiIcon(-40, 0).sameAs((icon.drawable as android.graphics.drawable.BitmapDrawable).bitmap) }
        loco.rssi = -100
        bench.waitFor("the weak-signal icon", 20000) { icons.getRssiIcon(-100, 0).sameAs((icon.drawable as android.graphics.drawable.BitmapDrawable).bitmap) }
    }

    @Test
    fun shortCircuitShowsTheSnackbarWhoseActionRecovers() {
        open("Loco")
        // Start value 1500, sync 3000 and speed 900 are set first, so the recovery has known
        // values to restore.
        ctl<View>(R.id.trainctrl001_startbutton).performClick()
        val startBar = controller().childFragmentManager.findFragmentById(R.id.trainctrl001_fg_startconfig)!!.view!!
            .findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar)
        startBar.setProgressAndThumb(1500)
        bench.waitFor("the start voltage sent") { loco.bias == 1500 }
        ctl<View>(R.id.trainctrl001_syncbutton).performClick()
        val syncBar = controller().childFragmentManager.findFragmentById(R.id.trainctrl001_fg_syncconfig)!!.view!!
            .findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar)
        syncBar.setProgressAndThumb(3000)
        bench.waitFor("the sync sent") { loco.sync == 3000 }
        seekbar().setProgressAndThumb(900)
        bench.waitFor("the speed sent") { loco.speed == 900 }

        // A track status of 2 must bring up the short-circuit snackbar.
        loco.trackStatus = 2
        val text = bench.activity.getString(R.string.train_ctrl_shortcircuited)
        bench.waitFor("the short-circuit snackbar") { bench.activity.findViewById<TextView>(R.id.snackbar_text).text == text }
        // The track is cleared and the frame log emptied before the action, so the count below
        // only sees frames sent for the recovery.
        loco.trackStatus = 0
        loco.received.clear()
        val action = bench.activity.findViewById<View>(R.id.snackbar_action)
        action.performClick()
        // Two frames with this prefix and the speed back at 900, with the start value still 1500,
        // show the earlier settings were sent again.
        bench.waitFor("bias and speed restored") { loco.received.count { it.startsWith("\\n01018103") } == 2 && loco.speed == 900 }
        assertEquals(1500, loco.bias)
    }

    @Test
    fun backReturnsToTheDeviceListWithTheUnitConnected() {
        open("Tram")
        // Back on the controller only switches to the device list: the connection stays at status
        // 3 and the unit's tab remains.
        key(KeyEvent.KEYCODE_BACK)
        bench.waitFor("the device list selected") { selectedTab() == "Devices" }
        assertEquals(3, ApplicationClass.mConnManager.getStatus(AppBench.PLAIN_ADDR))
        assertTrue(tabTitles().contains("Tram"))
    }
}
