/*
 * Exercises the device list's connect path end to end against the bench's simulated units: the
 * scan listing, a tap that connects and opens a controller tab, the saved entry that survives a
 * restart, both ways to disconnect, and a unit that never answers. Each test starts from
 * startWithUnits, drives the real views and waits on conditions through bench.waitFor rather than
 * fixed sleeps. Connection state is read from ApplicationClass.mConnManager by address: the tests
 * expect 3 once connected and -1 after a disconnect or a failed attempt.
 */
package com.branotra.smartcontrollerapp

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import appstart.AppBench
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectTest : AppTestBase() {

    @Test
    fun listsBothUnitsAsTheScanFindsThem() {
        startWithUnits()
        for (name in listOf("Loco", "Tram")) {
            assertEquals(View.VISIBLE, rowView(name, R.id.txtNew).visibility)
            // Both the icon and its drawable are checked, so a row shown with an empty icon fails
            // here.
            val rssi = rowView(name, R.id.imgRSSI) as ImageView
            assertEquals(View.VISIBLE, rssi.visibility)
            assertNotNull(rssi.drawable)
        }
        assertEquals(2, bench.listView().count)
    }

    @Test
    fun tapConnectsOpensTheTabAndSavesTheUnit() {
        startWithUnits()
        val list = bench.listView()
        // The position is taken before the tap so the row can be rendered again through the
        // adapter by index once the list changes.
        val pos = list.getPositionForView(bench.rowOf("Loco"))
        assertTrue(scanning())
        bench.tapRow("Loco")
        assertFalse("the scan stops while connecting", scanning())
        // the row as the list draws it now, before the connection can finish
        assertEquals(View.VISIBLE, list.adapter.getView(pos, null, list).findViewById<View>(R.id.progress_btcon).visibility)
        // Up to 20000 ms, since the connection and the tab switch both have to finish; the tab
        // list must be exactly the device tab followed by the unit's tab, with that tab selected.
        bench.waitFor("the controller tab", 20000) { tabTitles() == listOf("Devices", "Loco") && selectedTab() == "Loco" }
        assertEquals(3, ApplicationClass.mConnManager.getStatus(AppBench.SOUNDBOX_ADDR))
        bench.waitFor("the status read") { bench.unit(AppBench.SOUNDBOX_ADDR).received.contains("<2323>") }
        // Slot 0 of the permanent store must hold the unit's name followed by its address, in that
        // order.
        val saved = permanentDatastore().getSavedPowerpackListItem(bench.activity, 0)
        assertEquals(listOf("Loco", AppBench.SOUNDBOX_ADDR), saved.toList())

        // a restart: the saved unit is listed greyed while unseen, normal once seen again
        bench.stop()
        bench.standardUnits()
        // With no unit answering, Loco can only appear through its saved entry, which the
        // greyed-out check below relies on.
        bench.units.forEach { it.answering = false }
        bench.launch()
        bench.waitForDeviceList()
        bench.waitFor("the saved unit listed") { bench.rowOf("Loco") != null }
        val name = rowView("Loco", R.id.txtdevicename) as TextView
        val disabled = ContextCompat.getColor(bench.activity, R.color.devicelist_disabled_fontcolor)
        assertEquals(disabled, name.currentTextColor)
        assertEquals(View.GONE, rowView("Loco", R.id.txtNew).visibility)
        // Once the unit answers again the scan sees it, and its name leaves the disabled colour.
        bench.units.forEach { it.answering = true }
        bench.waitFor("the saved unit seen again") {
            (rowView("Loco", R.id.txtdevicename) as TextView).currentTextColor != disabled
        }
    }

    @Test
    fun disconnectFromTheRowIconAndFromTheLongPressMenu() {
        startWithUnits()
        connect("Loco")
        showDeviceList()
        bench.waitFor("the disconnect icon") { rowView("Loco", R.id.btnDisconnect).visibility == View.VISIBLE }
        rowView("Loco", R.id.btnDisconnect).performClick()
        bench.waitFor("Loco's tab closed") { tabTitles() == listOf("Devices") }
        // The address reports -1 once the tab has closed, so the icon ends the connection and not
        // just the tab.
        assertEquals(-1, ApplicationClass.mConnManager.getStatus(AppBench.SOUNDBOX_ADDR))

        connect("Tram")
        showDeviceList()
        bench.waitFor("Tram shown connected") { rowView("Tram", R.id.btnDisconnect).visibility == View.VISIBLE }
        pickContextItem("Tram", R.id.devicelist_disconnect)
        bench.waitFor("Tram's tab closed") { tabTitles() == listOf("Devices") }
        assertEquals(-1, ApplicationClass.mConnManager.getStatus(AppBench.PLAIN_ADDR))
    }

    @Test
    fun aUnitThatStopsAnsweringFailsAfterTheRetries() {
        startWithUnits()
        // Set before the tap, so the unit is silent from the first attempt onward.
        bench.unit(AppBench.PLAIN_ADDR).answering = false
        bench.tapRow("Tram")
        bench.waitFor("the row connecting") { rowView("Tram", R.id.progress_btcon).visibility == View.VISIBLE }
        // The attempt counts as given up once the manager holds no pending new connections; the
        // 20000 ms wait leaves room for every retry.
        bench.waitFor("the attempt given up", 20000) { ApplicationClass.mConnManager.getNewConnectionListItemCount() == 0 }
        bench.waitFor("the row back to normal") { rowView("Tram", R.id.progress_btcon).visibility == View.GONE }
        assertEquals(listOf("Devices"), tabTitles())
        assertEquals(-1, ApplicationClass.mConnManager.getStatus(AppBench.PLAIN_ADDR))
        // No tab was added, the status is -1 and the row has no disconnect icon, so the failed
        // attempt leaves the list as it was before the tap.
        assertFalse(rowView("Tram", R.id.btnDisconnect).visibility == View.VISIBLE)
        assertTrue(bench.listView().isShown)
    }
}
