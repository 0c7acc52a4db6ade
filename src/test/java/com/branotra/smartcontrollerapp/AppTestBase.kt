package com.branotra.smartcontrollerapp

import android.bluetooth.BluetoothAdapter
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.AdapterView
import appstart.AppBench
import com.android.internal.view.menu.ContextMenuBuilder
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** Runs each test on the bench of the start, and stops the app's endless tasks after it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
abstract class AppTestBase {
    val bench = AppBench()

    @After
    fun stopApp() = bench.stop()

    fun tabs(): TabLayout = bench.activity.findViewById(R.id.tabCtrl)

    fun tabTitles(): List<String> = (0 until tabs().tabCount).map { tabs().getTabAt(it)!!.text.toString() }

    fun selectedTab(): String = tabs().getTabAt(tabs().selectedTabPosition)!!.text.toString()

    fun deviceSelect(): DeviceSelectFragment =
        bench.activity.supportFragmentManager.fragments.first { it is DeviceSelectFragment } as DeviceSelectFragment

    /** Starts the app with the stand-in units and waits until both are listed. */
    fun startWithUnits() {
        bench.phone().standardUnits().launch()
        bench.waitForDeviceList()
        bench.waitFor("both units listed, not greyed") {
            listOf("Loco", "Tram").all { rowView(it, R.id.chkDeviceSelect).isEnabled }
        }
    }

    /** Taps the unit's row and waits until its controller tab is selected. */
    fun connect(name: String) {
        bench.tapRow(name)
        bench.waitFor("the controller tab of $name", 20000) { tabTitles().contains(name) && selectedTab() == name }
    }

    fun showDeviceList() {
        tabs().getTabAt(0)!!.select()
        bench.waitFor("the device list shown") { bench.listView().isShown }
    }

    /** The long-press menu of the unit's row, as the list builds it. */
    fun contextMenu(name: String): Pair<ContextMenuBuilder, AdapterView.AdapterContextMenuInfo> {
        val list = bench.listView()
        val row = bench.rowOf(name)!!
        val pos = list.getPositionForView(row)
        val info = AdapterView.AdapterContextMenuInfo(row, pos, list.adapter.getItemId(pos))
        val menu = ContextMenuBuilder(bench.activity)
        deviceSelect().onCreateContextMenu(menu, list, info)
        return menu to info
    }

    /** Picks the long-press menu item [id] on the unit's row. */
    fun pickContextItem(name: String, id: Int) {
        val (menu, info) = contextMenu(name)
        check(menu.findItem(id) != null) { "no item $id in the menu of $name" }
        deviceSelect().onContextItemSelected(object : RoboMenuItem(id) {
            override fun getMenuInfo(): android.view.ContextMenu.ContextMenuInfo = info
        })
    }

    fun rowView(name: String, id: Int): View = bench.rowOf(name)!!.findViewById(id)

    /** Whether an LE scan is running. */
    fun scanning(): Boolean = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isNotEmpty()
}
