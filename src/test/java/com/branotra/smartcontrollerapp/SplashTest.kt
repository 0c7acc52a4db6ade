/*
 * Checks the start-up splash of MainActivity under Robolectric. Each test sets up the phone
 * through the inherited bench, launches the app, and pumps the main looper until a dialog, a text
 * or a warning bar appears, then asserts on it. Dialogs are looked up by fragment tag and driven
 * by clicking their framework buttons. Started activities and permission requests are read back
 * through Robolectric shadows of the activity, the application and the package manager. Tests that
 * launch twice call bench.stop() between the launches.
 */
package com.branotra.smartcontrollerapp

import android.Manifest
import android.app.AlertDialog
import android.app.DialogFragment
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SplashTest : AppTestBase() {

    /**
     * Yields null while no fragment has the tag or its dialog is not yet created, so a waitFor
     * condition built on it stays false instead of throwing.
     */
    private fun splashDialog(tag: String): AlertDialog? =
        (bench.activity.fragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog?

    private fun waitForDialog(tag: String): AlertDialog {
        bench.waitFor("the dialog $tag") { splashDialog(tag)?.isShowing == true }
        // The !! cannot fail here, because the condition that waitFor just passed saw a showing
        // dialog under the same tag.
        return splashDialog(tag)!!
    }

    /** Clicks a button of a framework AlertDialog; its listener runs from the main looper. */
    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // The listener only runs once the looper is pumped, so without this an assertion such as
        // isFinishing right after a click would still see the state from before the click.
        bench.pump(100)
    }

    private fun bar(id: Int): View = bench.activity.findViewById(id)

    @Test
    fun splashShowsItsProgressAndEndsInTheDeviceList() {
        bench.phone().launch()
        // The progress text changes between polls, so every distinct text seen is kept once, in
        // the order it appeared, instead of reading only the final text.
        val seen = LinkedHashSet<String>()
        bench.waitFor("the device list") {
            bench.activity.findViewById<TextView>(R.id.txt_init_progress_msg)?.let { seen.add(it.text.toString()) }
            bench.activity.findViewById<View>(R.id.listBPW)?.isShown == true
        }
        // Only the turn-on-location step must have been seen; other steps may pass unseen between
        // two polls.
        assertTrue(seen.contains(bench.activity.getString(R.string.startsplash_msg_turnon_location)))
        assertEquals(View.VISIBLE, bench.activity.findViewById<Toolbar>(R.id.toolbar).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, bench.activity.requestedOrientation)
    }

    @Test
    fun aPhoneWithoutBluetoothOrWithoutLeGetsADialogThatEndsTheApp() {
        bench.phone(bluetooth = false).launch()
        click(waitForDialog("bt_adapter_not_available_dialog"), AlertDialog.BUTTON_POSITIVE)
        assertTrue(bench.activity.isFinishing)
        // The first run is torn down before relaunching on a phone that has Bluetooth but no LE.
        bench.stop()

        bench.phone(le = false).launch()
        click(waitForDialog("ble_not_support_dialog"), AlertDialog.BUTTON_POSITIVE)
        assertTrue(bench.activity.isFinishing)
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        bench.phone(adapterOn = false).launch()
        val dialog = waitForDialog("bt_turnon_dialog")
        val progress = bench.activity.findViewById<TextView>(R.id.txt_init_progress_msg)
        assertEquals(bench.activity.getString(R.string.startsplash_msg_check_bluetooth_adapter), progress.text)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        // The positive button enables the default adapter at once, so this already holds before
        // the progress text moves on to the turn-on message.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
        bench.waitFor("the turn-on text") { progress.text == bench.activity.getString(R.string.startsplash_msg_turnon_bluetooth_adapter) }
        bench.waitForDeviceList()
        bench.stop()

        bench.phone(adapterOn = false).launch()
        // On a second launch, the negative button refuses to turn Bluetooth on, which ends the
        // app.
        click(waitForDialog("bt_turnon_dialog"), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(bench.activity.isFinishing)
    }

    @Test
    fun locationPermissionDeniedShowsItsDialogAgainUntilCancelled() {
        bench.phone(permissions = false).launch()
        // Clears activities started earlier, so that nextStartedActivity below returns the one
        // started by this dialog's button.
        shadowOf(bench.activity).clearNextStartedActivities()
        click(waitForDialog("location_perm_dialog"), AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(bench.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + bench.activity.packageName, settings.dataString)
        // The dialog shows again after both the positive and the neutral buttons, so it is waited
        // for anew each time; only the negative button finishes the activity.
        click(waitForDialog("location_perm_dialog"), AlertDialog.BUTTON_NEUTRAL)
        val info = shadowOf(bench.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, info.action)
        assertEquals(bench.activity.getString(R.string.location_info_url), info.dataString)
        click(waitForDialog("location_perm_dialog"), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(bench.activity.isFinishing)
    }

    @Test
    fun permissionsAreRequestedAtStartAndADenialIsRecorded() {
        bench.phone().launch()
        val request = shadowOf(bench.activity).lastRequestedPermission
        // Request code 1 is the same code passed to onRequestPermissionsResult below.
        assertEquals(1, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())

        val perm = Manifest.permission.ACCESS_COARSE_LOCATION
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perm)
        shadowOf(bench.activity.packageManager).setShouldShowRequestPermissionRationale(perm, false)
        // neverAskAgainSelected turns true only after a denial has been reported with no rationale
        // to show. It is false before the result, true after it, and false again once the
        // rationale flag is set.
        assertFalse(PermissionUtils().neverAskAgainSelected(bench.activity, perm))
        bench.activity.onRequestPermissionsResult(1, arrayOf(perm), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(PermissionUtils().neverAskAgainSelected(bench.activity, perm))
        shadowOf(bench.activity.packageManager).setShouldShowRequestPermissionRationale(perm, true)
        assertFalse(PermissionUtils().neverAskAgainSelected(bench.activity, perm))
    }

    @Test
    fun bluetoothSwitchedOffShowsTheRedBarWhoseButtonTurnsItOn() {
        bench.phone().launch()
        bench.waitForDeviceList()
        // Extra pumping lets the list settle, so the hidden state of the bar is not just a
        // momentary one.
        bench.pump(300)
        assertEquals(View.GONE, bar(R.id.btwarningbar).visibility)
        bench.setAdapter(false)
        bench.waitFor("the red bar") { bar(R.id.btwarningbar).visibility == View.VISIBLE }
        // The bar is red while the adapter is off. After its button is pressed, the text switches
        // to the enabling message, the background turns green and a progress spinner shows, until
        // the bar hides.
        assertEquals(0xFFCC0000.toInt(), (bar(R.id.btwarningbar).background as ColorDrawable).color)
        assertEquals(bench.activity.getString(R.string.bt_adapter_disable_warning_msg), bench.activity.findViewById<TextView>(R.id.txtBTAdapterDisabled).text)
        bar(R.id.btn_BTEnable).performClick()
        assertEquals(bench.activity.getString(R.string.bt_adapter_enabling_msg), bench.activity.findViewById<TextView>(R.id.txtBTAdapterDisabled).text)
        assertEquals(0xFF3BC039.toInt(), (bar(R.id.btwarningbar).background as ColorDrawable).color)
        assertEquals(View.VISIBLE, bar(R.id.progress_BTEnable).visibility)
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
        bench.waitFor("the bar hidden") { bar(R.id.btwarningbar).visibility == View.GONE }
    }

    @Test
    fun locationBarFollowsPermissionsAndProvidersAndItsButtonOpensTheRightSettings() {
        bench.phone().launch()
        bench.waitForDeviceList()
        // Clears activities started so far, so nextStartedActivity after each button press is the
        // settings screen that press opened.
        shadowOf(bench.activity).clearNextStartedActivities()
        val app = RuntimeEnvironment.getApplication()
        val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Denying both location permissions while the providers stay on brings up the bar, and its
        // button opens the app details settings. Below, disabled providers make the same button
        // open the location source settings instead.
        shadowOf(app).denyPermissions(*perms)
        bench.waitFor("the bar for the permissions") { bar(R.id.locationwarningbar).visibility == View.VISIBLE }
        bar(R.id.btn_LocationEnable).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(bench.activity).nextStartedActivity.action)
        shadowOf(app).grantPermissions(*perms)
        bench.waitFor("the bar hidden") { bar(R.id.locationwarningbar).visibility == View.GONE }

        bench.setLocation(false)
        bench.waitFor("the bar for the providers") { bar(R.id.locationwarningbar).visibility == View.VISIBLE }
        bar(R.id.btn_LocationEnable).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(bench.activity).nextStartedActivity.action)
        bench.setLocation(true)
        bench.waitFor("the bar hidden again") { bar(R.id.locationwarningbar).visibility == View.GONE }
    }
}
