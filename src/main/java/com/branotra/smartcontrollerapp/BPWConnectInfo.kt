/*
 * Holds a device's name and addr together with a controller type code in ctrltype.
 */
package com.branotra.smartcontrollerapp

// *****************************************************************************
// BPWConnectInfo Class
//
// -----------------------------------------------------------------------------
// BLE Device Information and Pairing Information Class
//
//
// *****************************************************************************
data class BPWConnectInfo(var name:String,var addr:String,val ctrltype:Int) {
    companion object {
        /**
         * ctrltype is a plain Int, so nothing limits it to these four values.
         */
        const val TRAINCONTROLLER_00 = 0x00
        const val TRAINCONTROLLER_01 = 0x01
        const val TRAINCONTROLLER_02 = 0x02
        const val TRAINCONTROLLER_03 = 0x03
    }
}
