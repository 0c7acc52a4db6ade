/*
 * Turns a signal strength reading into one of seven levels (0 to 6) and loads the matching icon in
 * a white or dark variant. checkRefreshRssiIcon compares two readings by level only, so a caller
 * can skip reloading the icon when it returns false. getRssiIcon decodes a new Bitmap from the
 * resources of the stored context on every call and keeps no cache.
 */
package com.branotra.smartcontrollerapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

class RssiIconManager(mcontext: Context) {

    val context = mcontext

    companion object {
        const val ICON_MODE_WHITE = 0
        const val ICON_MODE_DARK  = 1
    }

    /**
     * True only when the two readings fall in different levels: -85 and -82 are both level 3, so
     * this returns false, while -81 and -80 move from level 3 to level 4.
     */
    fun checkRefreshRssiIcon(rssi:Int, oldrssi:Int): Boolean {
        return (getRssiLevel(rssi) != getRssiLevel(oldrssi))
    }

    /**
     * Any iconMode other than ICON_MODE_WHITE, including unknown values, gets the dark variant.
     */
    fun getRssiIcon(rssi: Int, iconMode:Int): Bitmap {
        val rssilevel = getRssiLevel(rssi)

        return when (rssilevel) {
            // Level 0 covers readings outside every band, so out-of-range input shows the lowest
            // icon.
            0 -> if (iconMode == ICON_MODE_WHITE) {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level0_white) }
                  else {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level0_dark) }
            1 -> if (iconMode == ICON_MODE_WHITE) {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level1_white) }
                  else {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level1_dark) }
            2 -> if (iconMode == ICON_MODE_WHITE) {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level2_white) }
                  else {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level2_dark) }
            3 -> if (iconMode == ICON_MODE_WHITE) {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level3_white) }
                   else {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level3_dark) }
            4 -> if (iconMode == ICON_MODE_WHITE) {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level4_white) }
                  else {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level4_dark) }
            5 -> if (iconMode == ICON_MODE_WHITE) {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level5_white) }
                  else {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level5_dark) }
            6 -> if (iconMode == ICON_MODE_WHITE) {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level6_white) }
                  else {
                    BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level6_dark) }
             else -> if (iconMode == ICON_MODE_WHITE) {
                         BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level0_white) }
                      else {
                         BitmapFactory.decodeResource(context.resources, R.drawable.microwave_level0_dark) }
        }
    }

    /**
     * Five bands, each 10 wide, cover -110 to -61 as levels 1 to 5, and everything from -60 to -1
     * is level 6. For example, -85 gives 3 and -60 gives 6, while anything below -110 and anything
     * 0 or above gives 0.
     */
    private fun getRssiLevel(rssi: Int): Int{
        return when {
            rssi >= -110 && rssi < -100 -> { 1 }
            rssi >= -100 && rssi < -90 -> { 2 }
            rssi >= -90 && rssi < -80 -> { 3 }
            rssi >= -80 && rssi < -70 -> { 4 }
            rssi >= -70 && rssi < -60 -> { 5 }
            rssi >= -60 && rssi < 0 -> { 6 }

            else -> {0}
        }
    }
}
