/*
 * Message codes that share the 0x03000000 high part and are numbered 1 to 3.
 */
package com.branotra.smartcontrollerapp

class BT_Manager_Handle_Msg {
    companion object{
        const val BT_MANAGER_NEWCONNECTION = 0x03000001
        const val BT_MANAGER_DISCONNECT = 0x03000002
        const val BT_MANAGER_DISCONNECT_ALL = 0x03000003
    }

}
