/*
 * Runs the app under Robolectric as a phone would: sets the phone's side (Bluetooth, LE,
 * permissions, location), installs the stand-in BPW units, starts the Application from the
 * manifest and MainActivity, and pumps the main looper in real time while the app's own threads
 * run. The start and the tests share it.
 */
package appstart

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import bpwstandin.BpwUnit
import com.branotra.smartcontrollerapp.ApplicationClass
import com.branotra.smartcontrollerapp.MainActivity
import com.branotra.smartcontrollerapp.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

class AppBench {
    val units = ArrayList<BpwUnit>()
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    private var lastAdvertise = 0L

    companion object {
        const val SOUNDBOX_ADDR = "C0:00:00:00:00:01"
        const val PLAIN_ADDR = "C0:00:00:00:00:02"
    }

    /** The phone: Bluetooth with LE, adapter on, permissions granted, location on. */
    fun phone(bluetooth: Boolean = true, le: Boolean = true, adapterOn: Boolean = true,
              permissions: Boolean = true, location: Boolean = true): AppBench {
        val app = RuntimeEnvironment.getApplication()
        ShadowBluetoothAdapter.setIsBluetoothSupported(bluetooth)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, bluetooth)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le)
        if (bluetooth) setAdapter(adapterOn)
        val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        if (permissions) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        setLocation(location)
        return this
    }

    fun setAdapter(on: Boolean) {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setState(if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        adapter.setEnabled(on)
    }

    fun setLocation(on: Boolean) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)) {
            shadowOf(lm).setProviderEnabled(p, on)
        }
    }

    /** Two stand-in units: "Loco" with a sound box whose card soundcardinfo.json knows, "Tram" without. */
    fun standardUnits(): AppBench {
        BpwUnit.clearAll()
        units.clear()
        units.add(BpwUnit(SOUNDBOX_ADDR, "Loco", soundBoxAddr = 1, cardName = "SL-C57", rssi = -55).install())
        units.add(BpwUnit(PLAIN_ADDR, "Tram", rssi = -80).install())
        return this
    }

    fun unit(addr: String): BpwUnit = units.first { it.address == addr }

    fun launch(): AppBench {
        // a new process starts the splash from its first step
        com.branotra.smartcontrollerapp.StartLogo.StartSplash_Progress = com.branotra.smartcontrollerapp.StartLogo.INIT_PROGRESS_CHECK_BT_ADAPTER
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return this
    }

    /** Runs the main looper for [ms] of real time; the units advertise about every 300 ms. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            val now = System.currentTimeMillis()
            if (now - lastAdvertise >= 300) {
                lastAdvertise = now
                for (u in units) u.advertise()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Pumps until [condition] holds; fails after [timeoutMs]. */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!runCatching(condition).getOrDefault(false)) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${screenTexts()}")
            pump(50)
        }
    }

    fun waitForDeviceList() = waitFor("the device list") { activity.findViewById<View>(R.id.listBPW)?.isShown == true }

    /** The texts of the shown views of the activity's window, top to bottom. */
    fun screenTexts(root: View? = controller?.get()?.window?.decorView): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown || !v.getGlobalVisibleRect(android.graphics.Rect())) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        if (root != null) walk(root)
        return out
    }

    fun listView(): ListView = activity.findViewById(R.id.listBPW)

    /** The row of the device list that shows [name], or null. */
    fun rowOf(name: String): View? {
        val list = listView()
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            if ((row.findViewById<TextView>(R.id.txtdevicename))?.text?.toString() == name) return row
        }
        return null
    }

    fun tapRow(name: String) {
        val list = listView()
        val row = rowOf(name) ?: throw AssertionError("no row $name; screen: ${screenTexts()}")
        val pos = list.getPositionForView(row)
        list.performItemClick(row, pos, list.adapter.getItemId(pos))
    }

    fun screenshot(file: File, activity: Activity = this.activity) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Stops the app's endless tasks; the connection manager is static and outlives a test. */
    fun stop() {
        val cm = ApplicationClass.mConnManager
        cm.stopBTAdapterMonitor()
        cm.stopBLEscanner()
        cm.clearBLEscannerCallback()
        cm.DisconnectAll()
        cm.NewConnection_Stack.clear()
        controller?.let { runCatching { it.pause().stop().destroy() } }
        pump(200)
        BpwUnit.clearAll()
    }
}
