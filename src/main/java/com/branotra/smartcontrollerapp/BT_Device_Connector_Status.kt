/*
 * Names connection states as integer constants. The negative value marks an adapter error, and
 * states from 11 upward cover adapter-disabled and timeout cases.
 */
package com.branotra.smartcontrollerapp

class BT_Device_Connector_Status {

    companion object{
        const val STAT_BT_ADAPTER_ERROR = -1
        const val STAT_NOCONNECTION = 0
        const val STAT_CONNECTING = 1
        const val STAT_DISCOVERSERVICE = 2
        const val STAT_CONNECTED = 3
        const val STAT_CONNECT_RETRY = 4
        const val STAT_BT_ADAPTER_DISABLE = 11
        const val STAT_CONNECTING_TIMEOUT = 21
    }

}
