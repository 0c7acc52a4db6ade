/*
 * Covers the device list's own controls: the multi-select switch with the play, config and delete
 * menu items it enables, the long-press menu, tapping a connected unit, the help and app-info
 * tabs, the tab strip's look and the exit dialog. Menu items are clicked through Robolectric's
 * shadow of the activity, rows through the bench, and the permanent store is read back to check
 * what was saved or deleted. restart stops the app and launches it again with fresh units, so
 * settings and saved entries are checked across a launch.
 */
package com.branotra.smartcontrollerapp

import android.app.AlertDialog
import android.content.Intent
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import appstart.AppBench
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeviceListTest : AppTestBase() {

    /**
     * Items are looked up in the toolbar's menu, so the enabled state is read as the toolbar holds
     * it.
     */
    private fun menuItem(id: Int) = bench.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    private fun clickMenu(id: Int) {
        // Goes through the activity's menu handling without opening the menu; the 100 ms pump lets
        // whatever it starts run.
        shadowOf(bench.activity).clickMenuItem(id)
        bench.pump(100)
    }

    private fun multiSelect(): Switch = bench.activity.findViewById(R.id.sw_multimode)

    private fun checked(name: String) = (rowView(name, R.id.chkDeviceSelect) as CheckBox).isChecked

    private fun saved(): List<String> {
        val store = permanentDatastore()
        // Reads slot 0, 1, 2 and so on and stops at the first slot whose name comes back empty;
        // the sequence is lazy, so no slot past that one is read.
        return generateSequence(0) { it + 1 }.map { store.getSavedPowerpackListItem(bench.activity, it)[0] }.takeWhile { it != "" }.toList()
    }

    /**
     * The flag decides whether the new units answer, so a test can tell saved entries from scanned
     * ones.
     */
    private fun restart(advertising: Boolean) {
        bench.stop()
        bench.standardUnits()
        bench.units.forEach { it.answering = advertising }
        bench.launch()
        bench.waitForDeviceList()
        bench.pump(500)
    }

    /**
     * Null while no fragment of the type is resumed, which the waits below treat as not yet shown.
     */
    private fun resumed(type: Class<*>) = bench.activity.supportFragmentManager.fragments.firstOrNull { type.isInstance(it) && it.isResumed }

    @Test
    fun multiSelectChecksUnitsInsteadOfConnectingAndIsKept() {
        startWithUnits()
        multiSelect().performClick()
        bench.pump(200)
        assertEquals(bench.activity.getString(R.string.multimode_sw_stat_enable), bench.activity.findViewById<TextView>(R.id.txtMultimodeStat).text)
        val notice = bench.activity.findViewById<TextView>(R.id.snackbar_text)
        assertEquals(bench.activity.getString(R.string.deviceselect_playbutton_notify), notice.text)
        // Index 0 of compoundDrawables is the left drawable, so the notice must carry an icon
        // before its text.
        assertNotNull(notice.compoundDrawables[0])
        bench.activity.findViewById<View>(R.id.snackbar_action).performClick()
        bench.waitFor("the notice dismissed") { bench.activity.findViewById<View>(R.id.snackbar_text) == null }

        // Play stays disabled until at least one unit is checked.
        assertFalse(menuItem(R.id.playbutton).isEnabled)
        bench.tapRow("Loco")
        bench.pump(200)
        assertTrue(checked("Loco"))
        // In multi-select mode a tap only checks the row and queues no connection.
        assertEquals(0, ApplicationClass.mConnManager.getNewConnectionListItemCount())
        // One checked unit enables both play and config; a second checked unit turns config off
        // again.
        assertTrue(menuItem(R.id.playbutton).isEnabled && menuItem(R.id.configbutton).isEnabled)
        bench.tapRow("Tram")
        assertTrue(menuItem(R.id.playmenu).isEnabled)
        assertFalse(menuItem(R.id.configbutton).isEnabled)
        // A second tap on the same row unchecks it.
        bench.tapRow("Tram")
        assertFalse(checked("Tram"))

        // The switch state and its caption must survive the new launch.
        restart(true)
        assertTrue(multiSelect().isChecked)
        assertEquals(bench.activity.getString(R.string.multimode_sw_stat_enable), bench.activity.findViewById<TextView>(R.id.txtMultimodeStat).text)
    }

    @Test
    fun playConnectsEveryCheckedUnit() {
        startWithUnits()
        multiSelect().performClick()
        bench.tapRow("Loco")
        bench.tapRow("Tram")
        clickMenu(R.id.playbutton)
        // Up to 30000 ms for both tabs; their order is not checked.
        bench.waitFor("both controller tabs", 30000) { tabTitles().containsAll(listOf("Loco", "Tram")) }
        assertEquals(3, ApplicationClass.mConnManager.getStatus(AppBench.SOUNDBOX_ADDR))
        assertEquals(3, ApplicationClass.mConnManager.getStatus(AppBench.PLAIN_ADDR))
    }

    @Test
    fun configMenuItemOpensTheConfigTabOfTheOneCheckedUnit() {
        startWithUnits()
        multiSelect().performClick()
        bench.tapRow("Loco")
        clickMenu(R.id.configbutton)
        // as for a tap: the scan stops, and the list's next layout draws the row as connecting
        assertFalse(scanning())
        val list = bench.listView()
        // Measured at the list's current size in EXACTLY mode, so the forced layout keeps the
        // list's bounds and only redraws its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        assertEquals(View.VISIBLE, rowView("Loco", R.id.progress_btcon).visibility)
        bench.waitFor("the config tab", 20000) { resumed(BPWConfigFragment::class.java) != null }
        // The title is the config title with the unit's name, and the tab strip stays hidden while
        // the config tab is up.
        assertEquals(bench.activity.getString(R.string.bpw_config_title_w_name, "Loco"), bench.activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(View.GONE, tabs().visibility)
    }

    @Test
    fun deleteRemovesSavedUnitsForGood() {
        val store = permanentDatastore()
        // Both units are saved before launch, so the list shows them as saved entries.
        store.setSavedPowerpackListItem(org.robolectric.RuntimeEnvironment.getApplication(), "Loco", AppBench.SOUNDBOX_ADDR)
        store.setSavedPowerpackListItem(org.robolectric.RuntimeEnvironment.getApplication(), "Tram", AppBench.PLAIN_ADDR)
        startWithUnits()
        // out of range from here on, or a deleted unit comes back as a new one
        bench.units.forEach { it.answering = false }
        multiSelect().performClick()
        bench.tapRow("Loco")
        // The menu item deletes the checked unit and the long-press item the other; each row goes
        // at once and the store ends up empty.
        clickMenu(R.id.deletemenu)
        assertEquals(null, bench.rowOf("Loco"))
        pickContextItem("Tram", R.id.devicelist_delete)
        bench.pump(100)
        assertEquals(null, bench.rowOf("Tram"))
        assertEquals(emptyList<String>(), saved())

        restart(false)
        // After a launch with no unit answering the list is empty, so neither deleted unit was
        // kept anywhere.
        assertEquals(0, bench.listView().count)
    }

    @Test
    fun longPressMenuFitsTheRowAndConnects() {
        // This address is saved, but no unit on the bench advertises it.
        permanentDatastore().setSavedPowerpackListItem(org.robolectric.RuntimeEnvironment.getApplication(), "Gone", "C0:00:00:00:00:09")
        startWithUnits()
        // Item ids in menu order, so both the content and the order are checked.
        fun ids(name: String) = contextMenu(name).first.let { m -> (0 until m.size()).map { m.getItem(it).itemId } }
        // A saved unit that is not seen offers only delete, a seen unconnected one offers connect,
        // config and delete, and a connected one only disconnect.
        assertEquals(listOf(R.id.devicelist_delete), ids("Gone"))
        assertEquals(listOf(R.id.devicelist_connect, R.id.devicelist_config, R.id.devicelist_delete), ids("Loco"))
        pickContextItem("Loco", R.id.devicelist_connect)
        bench.waitFor("Loco's controller tab", 20000) { tabTitles().contains("Loco") && selectedTab() == "Loco" }
        showDeviceList()
        bench.waitFor("Loco shown connected") { rowView("Loco", R.id.btnDisconnect).visibility == View.VISIBLE }
        assertEquals(listOf(R.id.devicelist_disconnect), ids("Loco"))
    }

    @Test
    fun tappingAConnectedUnitSelectsItsTab() {
        startWithUnits()
        connect("Loco")
        showDeviceList()
        bench.waitFor("Loco shown connected") { rowView("Loco", R.id.btnDisconnect).visibility == View.VISIBLE }
        bench.tapRow("Loco")
        bench.waitFor("Loco's tab selected") { selectedTab() == "Loco" }
    }

    @Test
    fun helpOpensPagesAndAppInfoAndBackClosesEachTab() {
        // No units are set up here; only the app is launched.
        bench.phone().launch()
        bench.waitForDeviceList()
        clickMenu(R.id.helpbutton)
        bench.waitFor("the help tab") { resumed(HelpMenuFragment::class.java) != null }
        assertEquals(bench.activity.getString(R.string.help_title), bench.activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(View.GONE, tabs().visibility)
        val list = bench.activity.findViewById<ListView>(R.id.listHelp)
        // Cleared so nextStartedActivity returns only the intents started by the clicks below.
        shadowOf(bench.activity).clearNextStartedActivities()
        // Items 0 to 3 each start a VIEW intent carrying the matching help URL string, in order.
        for (i in 0..3) {
            list.performItemClick(list.getChildAt(i), i, i.toLong())
            val intent = shadowOf(bench.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(bench.activity.getString(listOf(R.string.help_menu_1_url, R.string.help_menu_2_url, R.string.help_menu_3_url, R.string.help_menu_4_url)[i]), intent.dataString)
        }
        // Item 4 opens the app-info tab instead, making three tabs.
        list.performItemClick(list.getChildAt(4), 4, 4L)
        bench.waitFor("the app-info tab") { resumed(AppInfoFragment::class.java) != null && tabs().tabCount == 3 }
        val info = resumed(AppInfoFragment::class.java)!!.view!!
        info.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        info.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Back from app info drops to two tabs with the help tab, at position 1, selected.
        bench.waitFor("back on the help tab") { tabs().tabCount == 2 && tabs().selectedTabPosition == 1 && resumed(HelpMenuFragment::class.java) != null }
        // The toolbar back item closes the help tab as well, leaving only the device list with the
        // strip visible again.
        clickMenu(R.id.actionback)
        bench.waitFor("back on the device list") { tabs().tabCount == 1 && bench.listView().isShown }
        assertEquals(View.VISIBLE, tabs().visibility)
    }

    @Test
    fun tabsShowTheSelectionInColourAndHideBarsAndIgnoreSwipes() {
        startWithUnits()
        connect("Loco")
        // The TabLayout's first child is the strip holding one view per tab; label picks the first
        // TextView inside a tab.
        val strip = tabs().getChildAt(0) as ViewGroup
        fun label(i: Int): TextView {
            val tab = strip.getChildAt(i) as ViewGroup
            return (0 until tab.childCount).map { tab.getChildAt(it) }.first { it is TextView } as TextView
        }
        val primary = bench.activity.resources.getColor(R.color.colorPrimary)
        val other = bench.activity.resources.getColor(R.color.dialogBackground)
        // The selected tab's label is in colorPrimary and the others in dialogBackground, in the
        // app's shared typeface; the toolbar hides while a controller tab is selected.
        bench.waitFor("the selected tab in colorPrimary") { label(1).currentTextColor == primary }
        assertEquals(other, label(0).currentTextColor)
        assertTrue(label(1).typeface === ApplicationClass.typeface_common)
        assertEquals(View.GONE, bench.activity.findViewById<Toolbar>(R.id.toolbar).visibility)

        val pager = bench.activity.findViewById<View>(R.id.container)
        val t = SystemClock.uptimeMillis()
        // A leftward drag from x 300 to x 10 within 100 ms, which the pager must ignore: the Loco
        // tab and page 1 stay selected.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f, 300f, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, 300f, 0))
        bench.pump(300)
        assertEquals("Loco", selectedTab())
        assertEquals(1, (pager as NonSwipeableViewPager).currentItem)

        // Selecting the device tab in code brings back the list and the toolbar and recolours its
        // label.
        tabs().getTabAt(0)!!.select()
        bench.waitFor("the device list") { bench.listView().isShown }
        assertEquals(View.VISIBLE, bench.activity.findViewById<Toolbar>(R.id.toolbar).visibility)
        assertEquals(primary, label(0).currentTextColor)
    }

    @Test
    fun backOnTheDeviceListAsksBeforeExiting() {
        startWithUnits()
        connect("Tram")
        showDeviceList()
        fun back() {
            val root = deviceSelect().view!!
            root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            bench.pump(200)
        }
        // Null when no fragment has this tag or it has no dialog yet; the !! at each call then
        // fails the test.
        fun exitDialog() = (bench.activity.supportFragmentManager.findFragmentByTag("app_exit_dialog") as DialogFragment?)?.dialog as AlertDialog?
        back()
        // Cancelling keeps the activity and the connection at status 3; confirming on the second
        // back finishes the activity and drops the connection to -1.
        exitDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        bench.pump(200)
        assertFalse(bench.activity.isFinishing)
        assertEquals(3, ApplicationClass.mConnManager.getStatus(AppBench.PLAIN_ADDR))
        back()
        exitDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        bench.pump(200)
        assertTrue(bench.activity.isFinishing)
        assertEquals(-1, ApplicationClass.mConnManager.getStatus(AppBench.PLAIN_ADDR))
    }
}
