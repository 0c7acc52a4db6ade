package com.branotra.smartcontrollerapp

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

/**
 * Records, after a denial, whether Android would still show the rationale for a permission, so
 * that a later start can tell that the user chose "never ask again".
 */
class PermissionUtils {

    companion object {
        const val PREFS_NAME = "permission_status"
    }

    fun setShouldShowStatus(activity: Activity, permission: String) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(permission, activity.shouldShowRequestPermissionRationale(permission))
            .apply()
    }

    /**
     * True when a denial was recorded, the permission is still denied and Android no longer
     * offers its rationale.
     */
    fun neverAskAgainSelected(activity: Activity, permission: String): Boolean {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.contains(permission)
                && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                && !activity.shouldShowRequestPermissionRationale(permission)
    }
}
