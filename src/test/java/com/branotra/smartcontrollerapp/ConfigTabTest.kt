/*
 * Drives the config tab of the unit at SOUNDBOX_ADDR from end to end. Each test opens the tab from
 * the long-press menu with a chosen stored PIN, then taps list items, types into the input dialog
 * and presses its buttons. It checks the frames the unit received, the unit's stored PIN and name,
 * which items are unlocked, and which tabs are shown. bench.pump and waitFor give the queued work
 * and the unit's answers time to run between the steps.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import appstart.AppBench
import bpwstandin.BpwUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConfigTabTest : AppTestBase() {

    /**
     * A getter, so each use asks the bench again instead of keeping one reference.
     */
    private val loco: BpwUnit get() = bench.unit(AppBench.SOUNDBOX_ADDR)

    /**
     * Filtering on isResumed picks the config fragment now on screen; first throws when there is
     * none, so waiting callers wrap it in runCatching.
     */
    private fun config(): BPWConfigFragment =
        bench.activity.supportFragmentManager.fragments.first { it is BPWConfigFragment && it.isResumed } as BPWConfigFragment

    private fun items(): List<BPWConfigListItems> {
        val adapter = config().listview_arrayadapter!!
        return (0 until adapter.count).map { adapter.getItem(it) }
    }

    /** Unlocked items, by config key. */
    private fun unlocked(): List<String> = items().filter { !it.locked }.map { it.config_key }

    /** Opens the config tab of Loco, whose stored PIN is [pin], from the long-press menu. */
    private fun openConfig(pin: Int) {
        // The PIN is set on the unit before launch, so the tab finds it already stored.
        bench.phone().standardUnits()
        loco.storedPin = pin
        bench.launch()
        bench.waitFor("Loco listed") { bench.rowOf("Loco") != null }
        pickContextItem("Loco", R.id.devicelist_config)
        // The tab counts as open only once its fragment is resumed and the unit has received the
        // frame <A4A4>.
        bench.waitFor("the config tab", 20000) { runCatching { config() }.isSuccess && loco.received.contains("<A4A4>") }
        bench.pump(500)
    }

    private fun tapItem(key: String) {
        val list = config().view!!.findViewById<ListView>(R.id.listConfig)
        val pos = items().indexOfFirst { it.config_key == key }
        // getChildAt takes an index among the visible rows, so the first visible position is
        // subtracted; item 5 with row 3 at the top is child 2.
        list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition), pos, pos.toLong())
        bench.pump(100)
    }

    private fun openDialog(): BPWConfigDialogFragment? =
        bench.activity.supportFragmentManager.fragments.filterIsInstance<BPWConfigDialogFragment>().lastOrNull { it.isAdded && it.dialog?.isShowing == true }

    private fun dialogTitle(): String = shadowOf(openDialog()!!.dialog as AlertDialog).title.toString()

    private fun enter(text: String) {
        val dialog = openDialog()!!.dialog as AlertDialog
        // Searches the dialog's view tree depth first for the first EditText, because the dialog
        // creates its field without an id.
        fun find(v: View): EditText? = if (v is EditText) v else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        find(dialog.window!!.decorView)!!.setText(text)
        // OK leaves the dialog open, so the tests wait for the fragment's answer to close it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        bench.pump(100)
    }

    /**
     * Finds a dialog fragment by its tag, such as config4 or config5, and returns its AlertDialog.
     */
    private fun alert(tag: String): AlertDialog = (bench.activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    @Test
    fun openingSelectsPinZeroAndLocksAUnitWithAPin() {
        openConfig(1234)
        assertEquals(bench.activity.getString(R.string.bpw_config_title_w_name, "Loco"), bench.activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(loco.received.contains("<A30000A3>"))
        bench.waitFor("the PIN message") { config().view!!.findViewById<TextView>(R.id.txtpincodemsg).visibility == View.VISIBLE }
        assertEquals(listOf(BPWConfigFragment.CONFIG_KEY_SET_PIN, BPWConfigFragment.CONFIG_KEY_BLINK_LED), unlocked())
    }

    @Test
    fun aUnitWithPinZeroUnlocksRenameChangePinAndReset() {
        openConfig(0)
        bench.waitFor("the items unlocked") { unlocked().size == 4 }
        assertFalse(unlocked().contains(BPWConfigFragment.CONFIG_KEY_SET_PIN))
        assertEquals(View.GONE, config().view!!.findViewById<TextView>(R.id.txtpincodemsg).visibility)
    }

    @Test
    fun enterPinWrongKeepsTheDialogRightUnlocks() {
        openConfig(1234)
        tapItem(BPWConfigFragment.CONFIG_KEY_SET_PIN)
        // An empty entry keeps the dialog open under its first title; 1111 then brings up the
        // wrong-PIN title, and only 1234 closes the dialog and unlocks renaming.
        enter("")
        assertEquals(bench.activity.getString(R.string.bpw_config_input_pin_caption), dialogTitle())
        enter("1111")
        bench.waitFor("the wrong-PIN title") { dialogTitle() == bench.activity.getString(R.string.bpw_config_input_pin_caption3) }
        enter("1234")
        bench.waitFor("the dialog closed") { openDialog() == null }
        assertTrue(unlocked().contains(BPWConfigFragment.CONFIG_KEY_CHANGE_NAME))
        assertEquals(1234, loco.selectedPin)
    }

    @Test
    fun renameSendsTheNameInPacketsAndTheUnitAdvertisesIt() {
        openConfig(0)
        bench.waitFor("the items unlocked") { unlocked().size == 4 }
        tapItem(BPWConfigFragment.CONFIG_KEY_CHANGE_NAME)
        enter("Loco")
        // Entering the name the unit already has closes the dialog without sending any <A0 frame.
        bench.waitFor("the same name closes the dialog") { openDialog() == null }
        assertFalse(loco.received.any { it.startsWith("<A0") })

        tapItem(BPWConfigFragment.CONFIG_KEY_CHANGE_NAME)
        enter("Express")
        bench.waitFor("the dialog closed on the end packet's answer") { openDialog() == null }
        val frames = loco.received.filter { it.startsWith("<A0") }
        // A new name goes out as four <A0 frames whose next two characters run FE, 00, 01 and FF.
        // The dialog closes on the answer to the last frame, and the unit then advertises
        // BPW1-Express.
        assertEquals(listOf("<A0FE", "<A000", "<A001", "<A0FF"), frames.map { it.take(5) })
        assertEquals("Express", loco.name)
        assertEquals("BPW1-Express", loco.device.name)
    }

    @Test
    fun changePinAsksTwiceAndStoresAMatch() {
        openConfig(0)
        bench.waitFor("the items unlocked") { unlocked().size == 4 }
        tapItem(BPWConfigFragment.CONFIG_KEY_CHANGE_PIN)
        enter("4321")
        bench.waitFor("the second dialog") { openDialog() != null && dialogTitle() == bench.activity.getString(R.string.bpw_config_change_pin_phase2_caption) }
        // A second entry that does not match retitles the dialog and leaves the stored PIN at 0;
        // only a matching entry stores 4321.
        enter("4000")
        bench.waitFor("the retry title") { dialogTitle() == bench.activity.getString(R.string.bpw_config_change_pin_phase2_caption2) }
        assertEquals(0, loco.storedPin)
        enter("4321")
        bench.waitFor("the dialog closed") { openDialog() == null }
        assertEquals(4321, loco.storedPin)
        assertTrue(unlocked().contains(BPWConfigFragment.CONFIG_KEY_CHANGE_NAME))
    }

    @Test
    fun aPinDialogOpenWhenTheActivityIsRecreatedStillWorks() {
        openConfig(1234)
        tapItem(BPWConfigFragment.CONFIG_KEY_SET_PIN)
        // After the activity is recreated with the PIN dialog open, the dialog must still reach
        // the rebuilt config fragment.
        bench.controller!!.recreate()
        bench.waitFor("the dialog back") { openDialog() != null && runCatching { config() }.isSuccess }
        enter("1234")
        bench.waitFor("the dialog closed") { openDialog() == null }
        assertTrue(unlocked().contains(BPWConfigFragment.CONFIG_KEY_CHANGE_NAME))
    }

    @Test
    fun factoryResetResetsNameAndPinThenDisconnects() {
        openConfig(0)
        bench.waitFor("the items unlocked") { unlocked().size == 4 }
        tapItem(BPWConfigFragment.CONFIG_KEY_FACTORY_RESET)
        // Cancel on the reset question, tagged config4, leaves the name unchanged.
        alert("config4").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        bench.pump(500)
        assertEquals("Loco", loco.name)

        // PIN and name are changed first, so the confirmed reset can be seen setting them back to
        // 0 and DEFAULT_NAME.
        loco.storedPin = 7
        loco.name = "Old"
        tapItem(BPWConfigFragment.CONFIG_KEY_FACTORY_RESET)
        alert("config4").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        bench.waitFor("the complete dialog") { bench.activity.supportFragmentManager.findFragmentByTag("config5") != null }
        assertEquals(0, loco.storedPin)
        assertEquals(BpwUnit.DEFAULT_NAME, loco.name)
        alert("config5").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        bench.waitFor("the tab closed") { tabTitles() == listOf("Devices") }
        // getStatus is expected to give -1 for the address once the tab has closed.
        assertEquals(-1, ApplicationClass.mConnManager.getStatus(AppBench.SOUNDBOX_ADDR))
    }

    @Test
    fun identifyBlinksTheUnitAndShowsTheSnackbar() {
        openConfig(1234)
        tapItem(BPWConfigFragment.CONFIG_KEY_BLINK_LED)
        bench.waitFor("the blink") { loco.blinkCount == 1 }
        assertEquals(bench.activity.getString(R.string.bpw_config_identify_device_msg), bench.activity.findViewById<TextView>(R.id.snackbar_text).text)
    }

    @Test
    fun backDisconnectsAndClosesTheTab() {
        openConfig(0)
        // after a trip to the background, Back still reaches the tab
        bench.controller!!.pause().stop().start().resume()
        bench.pump(100)
        // Both the down and the up event are dispatched, as a real key press sends them.
        bench.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        bench.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        bench.waitFor("the tab closed") { tabTitles() == listOf("Devices") && selectedTab() == "Devices" }
        assertEquals(-1, ApplicationClass.mConnManager.getStatus(AppBench.SOUNDBOX_ADDR))
        // No config fragment may stay added after Back.
        assertNull(bench.activity.supportFragmentManager.fragments.firstOrNull { it is BPWConfigFragment && it.isAdded })
    }
}
