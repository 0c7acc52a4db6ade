/*
 * Holds the app's shared constants in a companion object, so other code reads them as
 * bpw_defines.NAME without making an instance. The four GATT identifiers are kept as strings and
 * each is parsed twice, once into ParcelUuid and once into java.util.UUID, so the same value is
 * ready for APIs that take either type. The rest are string keys and integer codes for local
 * broadcasts and for messages to a global handler. Related codes are grouped by a shared high
 * prefix, and some are derived from their neighbours by addition.
 */
package com.branotra.smartcontrollerapp

import android.os.ParcelUuid
import java.util.UUID

class bpw_defines {

    companion object {
        //----------------------------------------------------------------------------------------------
        // GATT Characteristics
        const val BPW_KSB_SERVICE_UUID_BASE = "dd3e0001-9649-43a8-880f-d7b0a0ae8bdb"
        const val BPW_KSB_TX_CHAR_UUID_BASE = "dd3e0002-9649-43a8-880f-d7b0a0ae8bdb"
        const val BPW_KSB_RX_CHAR_UUID_BASE = "dd3e0003-9649-43a8-880f-d7b0a0ae8bdb"
        const val BPW_KSB_STAT_CHAR_UUID_BASE= "dd3e0004-9649-43a8-880f-d7b0a0ae8bdb"
        /**
         * These are parsed once, when the companion object is first initialized. Each ParcelUuid
         * here and its _UUID_UUID partner below are built from the same _BASE string, so editing
         * one _BASE string updates both forms together.
         */
        val BPW_KSB_SERVICE_UUID = ParcelUuid.fromString(BPW_KSB_SERVICE_UUID_BASE)
        val BPW_KSB_TX_CHAR_UUID = ParcelUuid.fromString(BPW_KSB_TX_CHAR_UUID_BASE)
        val BPW_KSB_RX_CHAR_UUID = ParcelUuid.fromString(BPW_KSB_RX_CHAR_UUID_BASE)
        val BPW_KSB_STAT_CHAR_UUID = ParcelUuid.fromString(BPW_KSB_STAT_CHAR_UUID_BASE)
        val BPW_KSB_SERVICE_UUID_UUID = UUID.fromString(BPW_KSB_SERVICE_UUID_BASE)
        val BPW_KSB_TX_CHAR_UUID_UUID = UUID.fromString(BPW_KSB_TX_CHAR_UUID_BASE)
        val BPW_KSB_RX_CHAR_UUID_UUID = UUID.fromString(BPW_KSB_RX_CHAR_UUID_BASE)
        val BPW_KSB_STAT_CHAR_UUID_UUID = UUID.fromString(BPW_KSB_STAT_CHAR_UUID_BASE)
        val BPW_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") // the standard UUID for client characteristic configuration descriptor
        /**
         * Both entries are name prefixes. A name such as "BPW1-7" starts with both of them, while
         * "BPW1X" starts only with the second.
         */
        val BPW_NAME_SEARCH_PREFIX = arrayOf("BPW1-", "BPW1")

        //----------------------------------------------------------------------------------------------
        // BPW App Local Bluetooth Broadcast Messages
        const val APP_BROADCAST_NOTIFY_TABPAGE = "TABPAGE"
        /**
         * Unlike the other keys here, this one ends in an underscore and is named as a prefix
         * rather than a complete key.
         */
        const val APP_BROADCAST_NOTIFY_BT_DEV_NAME_PREFIX = "BT_DEV_"
        const val APP_BROADCAST_NOTIFY_BT_DEV_STAT = "STAT"
        const val APP_BROADCAST_NOTIFY_BT_NEW_DEVICE_CONNECTED = "BT_DEV_CONNECTED"
        const val APP_BROADCAST_NOTIFY_BT_NEW_DEVICE_FAILURE = "BT_DEV_CON_FAILURE"
        const val APP_BROADCAST_NOTIFY_BT_NEW_DEVICE_CON_MGR: String = "BT_NEW_CON_MANAGER"
        const val APP_BROADCAST_NOTIFY_BT_ADP_STAT_NAME = "BT_ADP_STAT"
        /**
         * The adapter group and the location group each reuse their NAME string as their KEY, so
         * changing a NAME also changes its KEY. Their DISABLE and ENABLE codes
         * (0x6F000001/0x6F000002 and 0x6F000011/0x6F000012) must stay distinct from each other.
         */
        const val APP_BROADCAST_NOTIFY_BT_ADP_STAT_KEY = APP_BROADCAST_NOTIFY_BT_ADP_STAT_NAME
        const val APP_BROADCAST_NOTIFY_BT_ADP_STAT_DISABLE = 0x6F000001
        const val APP_BROADCAST_NOTIFY_BT_ADP_STAT_ENABLE = 0x6F000002
        const val APP_BROADCAST_NOTIFY_LOCATION_STAT_CHANGE_NAME = "LOCATION_STAT"
        const val APP_BROADCAST_NOTIFY_LOCATION_STAT_CHANGE_KEY =
            APP_BROADCAST_NOTIFY_LOCATION_STAT_CHANGE_NAME
        const val APP_BROADCAST_NOTIFY_LOCATION_STAT_CHANGE_DISABLE = 0x6F000011
        const val APP_BROADCAST_NOTIFY_LOCATION_STAT_CHANGE_ENABLE = 0x6F000012

        const val APP_BROADCAST_NOTIFY_BT_NEW_DEVICE_NAME_KEY = "DEV_NAME"

        const val APP_BROADCAST_NOTIFY_BT_NEW_DEVICE_MAC_KEY = "MAC_ADDR"

        //----------------------------------------------------------------------------------------------
        // BPW App Local Broadcast Messages
        const val APP_BROADCAST_NOTIFY_CLOCKINFO = "CLOCK"
        const val APP_BROADCAST_NOTIFY_TABCHANGE = "TABCHANGE"
        const val APP_BROADCAST_NOTIFY_BT_NEW_DEVICE_MODE_KEY = "BT_CONN_MODE"

        //----------------------------------------------------------------------------------------------
        // Activity Global Handler Constants
        const val GLOBAL_HANDLER_GENERAL_INFO_KEY_HELP = "GI_HELP"
        const val GLOBAL_HANDLER_GENERAL_INFO_KEY_BPWCONFIG = "GI_BPWCONFIG"
        const val GLOBAL_HANDLER_GENERAL_INFO_KEY_APPINFO = "GI_APPINFO"
        /**
         * CLOSE is derived as OPEN + 1, which gives 0x7FF00012. The general-info pair below uses
         * literals instead, so these codes stay unique only while those literals stay apart from
         * the derived ones.
         */
        const val GLOBAL_HANDLER_MSG_OPEN_TRAINCONTROLLER = 0x7FF00011
        const val GLOBAL_HANDLER_MSG_CLOSE_TRAINCONTROLLER =
            GLOBAL_HANDLER_MSG_OPEN_TRAINCONTROLLER + 1
        const val GLOBAL_HANDLER_MSG_OPEN_GENERAL_INFO = 0x7FF00101
        const val GLOBAL_HANDLER_MSG_CLOSE_GENERAL_INFO = 0x7FF00102
        /**
         * The numeric order of these codes differs from their order in the source: LIST is
         * 0x7FE00001, SELECT is 0x7FE00002 and MACADDR is 0x7FE00003.
         */
        const val GLOBAL_HANDLER_MSG_CHANGETAB_SELECT = 0x7FE00002
        const val GLOBAL_HANDLER_MSG_CHANGETAB_LIST = 0x7FE00001
        const val GLOBAL_HANDLER_MSG_CHANGETAB_MACADDR = 0x7FE00003
        const val GLOBAL_HANDLER_MSG_ACTIONBAR_SHOW = 0x7F000001
        const val GLOBAL_HANDLER_MSG_ACTIONBAR_HIDE = 0x7F000002
        const val GLOBAL_HANDLER_MSG_ACTIONBAR_CHANGE_TITLE = 0x7F000010
        /**
         * CHANGE_TITLE_STR works out to 0x7F000011 and DEFAULT_TITLE below to 0x7F000012. Any new
         * handler code placed near 0x7F000010 must avoid both of these, and also SHOW and HIDE at
         * 0x7F000001 and 0x7F000002.
         */
        const val GLOBAL_HANDLER_MSG_ACTIONBAR_CHANGE_TITLE_STR =
            GLOBAL_HANDLER_MSG_ACTIONBAR_CHANGE_TITLE + 1
        const val GLOBAL_HANDLER_MSG_ACTIONBAR_DEFAULT_TITLE =
            GLOBAL_HANDLER_MSG_ACTIONBAR_CHANGE_TITLE + 2
    }

}
