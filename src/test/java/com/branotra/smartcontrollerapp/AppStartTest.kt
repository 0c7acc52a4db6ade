/*
 * Checks the first screen after a launch with no units: the device-select title on a shown
 * toolbar, a single device tab, multi-mode switched off with its disabled text, and an empty
 * device list.
 */
package com.branotra.smartcontrollerapp

import android.support.v7.widget.Toolbar
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTestBase() {

    @Test
    fun startsToTheDeviceSelectScreen() {
        // Launched without standardUnits, so the list is expected to have no rows.
        bench.phone().launch()
        bench.waitForDeviceList()
        val activity = bench.activity
        assertEquals(activity.getString(R.string.deviceselect_title), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).isShown)
        assertEquals(listOf(activity.getString(R.string.deviceselect_tabtitle)), tabTitles())
        assertFalse(activity.findViewById<Switch>(R.id.sw_multimode).isChecked)
        assertEquals(activity.getString(R.string.multimode_sw_stat_disable), activity.findViewById<TextView>(R.id.txtMultimodeStat).text)
        assertEquals(0, bench.listView().count)
    }
}
