/*
 * Holds one command entry: its raw packet, the bytes to send, a progress flag, two counters and a
 * burst mode. The companion constants name the values used for flag (1 to 6) and BurstMode, plus
 * caps named for timeout and retry count.
 */
package com.branotra.smartcontrollerapp

data class BPWcommandCtrlArray(
    var packetRAW: ByteArray,
    var senddata: ByteArray,
    var flag: Int,
    var counter: Int,
    var retry_counter: Int, var BurstMode: Int) {
    companion object{
        const val BPW_CMD_FLAG_WAIT = 1
        const val BPW_CMD_FLAG_SENDING = 2
        const val BPW_CMD_FLAG_SEND = 3
        const val BPW_CMD_FLAG_BROADCASTING = 4
        const val BPW_CMD_FLAG_BROADCAST = 5
        const val BPW_CMD_FLAG_RESPONDED = 6

        const val BPW_CMD_BURSTMODE_DISABLE = 0
        const val BPW_CMD_BURSTMODE_ENABLE = 1
        const val BPW_CMD_BURSTMODE_NORESPONSE = 7

        const val BPW_CMD_TIMEOUT_MAX = 150
        const val BPW_CMD_RETRY_COUNT_MAX = 5
    }


}
