/*
 * Defines handler message codes as fixed offsets from one base value, so the codes stay distinct
 * from each other if the base changes.
 */
package com.branotra.smartcontrollerapp

class STARTSPLASH_MSG_STRUCT {

    companion object {
        const val HAN_MSG_SS_BASE                = (0x2AF8)

        const val HAN_MSG_SS_FINISH              = (HAN_MSG_SS_BASE + 0x01)

        const val HAN_MSG_SS_BLE_DEV_NOTFOUND    = (HAN_MSG_SS_BASE + 10)

        const val HAN_MSG_SS_BLE_DEV_TURNON_FAILURE  = (HAN_MSG_SS_BASE + 11)
    }
}
