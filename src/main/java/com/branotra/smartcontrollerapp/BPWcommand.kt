/*
 * Speaks a framed command protocol over a BLE connection. Outgoing commands are turned into two
 * bytes per raw byte, wrapped in start and end markers, and queued in mBPWcommandCtrlArray; a
 * background AsyncTask then sends, retries or drops them. Incoming chunks reach data_received. A
 * chunk led by 0x3c is decoded on its own; all others are reassembled in a 1024-byte buffer and
 * split into 0x20…0x2e and 0x0a…0x3a frames. The receive side marks the queue head as answered or
 * echoed, and the control thread reads those flags to move the queue forward, both under the
 * list's lock. Queued commands are only transmitted while the thread started by Connect runs.
 */
package com.branotra.smartcontrollerapp

import android.os.AsyncTask
import java.util.Collections

/**
 * Listeners get decoded frames on the thread that calls data_received, while the queue is drained
 * on a pool thread.
 */
class BPWcommand(bpw_devaddr: String) : BLEConnection(bpw_devaddr) {
    /**
     * Used in both directions: get_hex_to_asc turns each 4-bit nibble into one wire byte, and
     * get_asc_to_hex folds two wire bytes back into one value.
     */
    val BHC = byte_hex_conv()
    /**
     * Non-null only between a Connect whose core exists and the next Disconnect.
     */
    var mBPWcommandCtrlThread: BPWcommandCtrlThread? = null
    var mCommandReceiverCallback: CommandReceiverCallback? = null
    var mRSSIReceiverCallback: RSSIReceiverCallback? = null
    /**
     * Reassembly buffer for chunks not led by 0x3c. Bytes 0 until data_packet_pos are held, and
     * index 0 is expected to be a start marker; anything else is shifted out by
     * packet_buffer_get_next_data.
     */
    private var data_packet_buffer = ByteArray(DATA_PACKET_BUFFER_SIZE)
    /**
     * Holds the decoded bytes of the current frame and is reused for every frame, so a listener
     * must copy what it keeps before the next frame is parsed.
     */
    private var data_packet_execute_buffer = ByteArray(DATA_PACKET_BUFFER_SIZE)
    /**
     * Count of bytes stored in data_packet_buffer; it never exceeds the buffer size, and bytes
     * beyond it are not stored.
     */
    private var data_packet_pos = 0
    /**
     * Grows by each whole chunk length. get_packet_length uses it to tell a frame whose terminator
     * is still arriving (result 0) from a complete one.
     */
    private var data_packet_buf_length = 0
    private val DATA_PACKET_TYPE_SB_CMD_MSG = 1
    private val DATA_PACKET_TYPE_SB_RSP_MSG = 2
    /**
     * Set by extract_packet_from_cache from the start marker: 0x0a gives SB_CMD_MSG and 0x20 gives
     * SB_RSP_MSG.
     */
    private var data_packet_type = 0
    /**
     * Set by get_packet_length when a new start marker appears before the terminator. While set,
     * the frame is cut at that marker and its checksum is not compared; it is cleared once the
     * frame is checked or rejected.
     */
    var overrun_packet_flag = false
    /**
     * Send queue; index 0 is the command in flight. Collections.synchronizedList locks on the list
     * itself, so add and clear wait while data_received or the control thread hold
     * synchronized(mBPWcommandCtrlArray).
     */
    val mBPWcommandCtrlArray: MutableList<BPWcommandCtrlArray?> = Collections.synchronizedList(ArrayList())
    override fun Connect() {
        super.Connect()
        // The control thread is only started when the base class produced a core; otherwise queued
        // commands are not transmitted.
        if (super.mBLEConnCore != null) {
            mBPWcommandCtrlThread = BPWcommandCtrlThread()
            // Runs on the shared thread pool so it does not wait behind other AsyncTasks on the
            // serial executor.
            mBPWcommandCtrlThread!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun Disconnect() {
        super.Disconnect()
        if (mBPWcommandCtrlThread != null) {
            // cancel(false) does not interrupt the thread; the loop sees isCancelled within about
            // one sleep tick and exits. The queue itself is left untouched.
            mBPWcommandCtrlThread!!.cancel(false)
            mBPWcommandCtrlThread = null
        }
    }

    override fun data_received(data: ByteArray?) {
        super.data_received(data)
        // Parsing runs under the queue lock, so flag changes on the head entry cannot interleave
        // with the control thread's state checks.
        synchronized(mBPWcommandCtrlArray) { receive_packet(data) }
    }

    override fun stat_changed(stat: Int) {
        super.stat_changed(stat)
        // Notifications are requested each time the status reaches connected, so a reconnect
        // subscribes again.
        if (stat == BT_Device_Connector_Status.STAT_CONNECTED) {
            EnableKSBNotification()
        }
    }

    override fun rssi_received(rssi: Int) {
        super.rssi_received(rssi)
        if (mRSSIReceiverCallback != null) {
            mRSSIReceiverCallback!!.RSSIchangeListener(rssi)
        }
    }

    fun EnableKSBNotification() {
        super.setNotification(
            bpw_defines.BPW_KSB_SERVICE_UUID_UUID,
            bpw_defines.BPW_KSB_RX_CHAR_UUID_UUID
        )
    }

    private fun receive_packet(data: ByteArray?) {
        // Null or empty chunks are ignored without touching the reassembly buffer.
        if (data == null || data.isEmpty()) {
            return
        }
        // A chunk starting with 0x3c is treated as a complete frame by itself. Every other chunk,
        // including continuations of longer frames, goes through the reassembly buffer.
        if (data[0] == 0x3c.toByte()) {
            receive_bpw_packet(data)
        } else {
            receive_ksb_packet(data)
        }
    }

    private fun receive_bpw_packet(data: ByteArray?) {
        val stat_byte = ByteArray(20)
        var byte_count = 0
        var packet_length = 0
        // Example: for 3c h1 l1 h2 l2 3e, indices 1 and 3 are not 0x3e, so pairs (1,2) and (3,4)
        // become stat_byte[0] and [1]. Index 5 is then 0x3e with packet_length 2, and the frame is
        // reported. A frame must end within 20 positions, otherwise it is dropped without a
        // callback.
        while (byte_count < 20) {
            // A chunk that ends before a 0x3e terminator is dropped; nothing carries over to the
            // next chunk.
            if (packet_length * 2 + 1 >= data!!.size) {
                break
            }
            if (data[packet_length * 2 + 1] == 0x3e.toByte()) {
                // A non-zero result means the frame matched the queued head command and the
                // callback is skipped.
                val set_chk = check_bpw_packet_ctrlarray(stat_byte, packet_length)
                if (set_chk == 0) {
                    if (mCommandReceiverCallback != null) {
                        mCommandReceiverCallback!!.BPWCommandListener(stat_byte, packet_length)
                    }
                }
                break
            }
            packet_length = ++byte_count
            if (byte_count >= 20) {
                break
            }
            if (byte_count * 2 >= data.size) {
                break
            }
            stat_byte[byte_count - 1] =
                BHC.get_asc_to_hex(data[byte_count * 2 - 1], data[byte_count * 2])
        }
    }

    private fun check_bpw_packet_ctrlarray(data: ByteArray, length: Int): Int {
        var ret = 0
        if (mBPWcommandCtrlArray.size != 0) {
            // Bits 4 to 6 (mask 0x70) are ignored in both headers. Example: a sent 0x93 and a
            // received 0xF3 both mask to 0x83 and match.
            val header_resp = (data[0].toInt() and 0x8f).toByte()
            val header_cache = (mBPWcommandCtrlArray[0]!!.packetRAW[0].toInt() and 0x8f).toByte()
            if (header_cache == header_resp) {
                mBPWcommandCtrlArray[0]!!.flag = BPWcommandCtrlArray.BPW_CMD_FLAG_RESPONDED
                // Returns 1 only when the headers match and the sent header has bit 0x10 set. An
                // unmatched frame, or an empty queue, returns 0 and is reported to
                // BPWCommandListener.
                ret =
                    if (mBPWcommandCtrlArray[0]!!.packetRAW[0].toInt() and 0x10 == 0x10) 1 else 0
            }
        }
        return ret
    }

    private fun receive_ksb_packet(data: ByteArray?) {
        val length = data!!.size
        var loop_count = 0
        while (loop_count < length) {
            // Copying stops once the buffer is full, and the rest of the chunk is lost.
            if (data_packet_pos > DATA_PACKET_BUFFER_SIZE - 1) {
                break
            }
            data_packet_buffer[data_packet_pos] = data[loop_count]
            loop_count++
            data_packet_pos++
        }
        data_packet_buf_length += length
        // Each chunk triggers a parse of every complete frame buffered so far.
        data_packet_execution_loop()
    }

    fun data_packet_execution_loop() {
        // Stops when fewer than two bytes remain or the front frame is still incomplete (length
        // 0). Each processed or rejected frame shifts the buffer, so the next start marker moves
        // to index 0.
        while (data_packet_pos >= 2) {
            var packet_length = get_packet_length()
            // -1 means the front byte is not a start marker or the terminator belongs to the other
            // frame type. The front is dropped up to the next marker.
            if (packet_length == -1) {
                packet_buffer_get_next_data()
                continue
            } else if (packet_length == 0) {
                break
            }
            // From here packet_length counts decoded bytes, the last being the checksum; 0 means
            // decoding or its checksum failed.
            packet_length = extract_packet_from_cache(packet_length)
            if (packet_length == 0) {
                packet_buffer_get_next_data()
                continue
            }
            PacketByte_Debugout(data_packet_execute_buffer, packet_length)
            var btmp: Byte
            // A frame cut short by an overrun has no terminator, so its last byte is compared with
            // itself and the frame passes unchecked.
            if (overrun_packet_flag) {
                btmp = data_packet_execute_buffer[packet_length - 1]
                overrun_packet_flag = false
            } else {
                btmp = BHC.calc_checksum(data_packet_execute_buffer, packet_length)
            }
            if (btmp != data_packet_execute_buffer[packet_length - 1]) {
                packet_buffer_get_next_data()
                continue
            }
            when (data_packet_type) {
                // Frames led by 0x0a use the same framing that send_command_ksb produces; the
                // listener is called first, then the frame is compared in full with the head's raw
                // command.
                DATA_PACKET_TYPE_SB_CMD_MSG -> {
                    if (mCommandReceiverCallback != null
                    ) {
                        mCommandReceiverCallback!!.KSBSendbackListener(
                            data_packet_execute_buffer,
                            packet_length
                        )
                    }
                    // If every decoded byte equals the head's raw bytes, the head moves to
                    // BROADCAST with its counter reset, giving it a fresh timeout window. A
                    // packetRAW shorter than the frame fails the match.
                    if (mBPWcommandCtrlArray.size != 0) {
                        var compare_flag = true
                        for (i in 0 until packet_length) {
                            if (i >= mBPWcommandCtrlArray[0]!!.packetRAW.size || data_packet_execute_buffer[i] != mBPWcommandCtrlArray[0]!!.packetRAW[i]) {
                                compare_flag = false
                                break
                            }
                        }
                        if (compare_flag) {
                            mBPWcommandCtrlArray[0]!!.flag = BPWcommandCtrlArray.BPW_CMD_FLAG_BROADCAST
                            mBPWcommandCtrlArray[0]!!.counter = 0
                        }
                    }
                }
                DATA_PACKET_TYPE_SB_RSP_MSG -> {
                    // A two-byte response (one byte plus checksum) marks the head RESPONDED, and
                    // no listener is called.
                    if (packet_length == 2) {
                        if (mBPWcommandCtrlArray.size != 0) {
                            mBPWcommandCtrlArray[0]!!.flag = BPWcommandCtrlArray.BPW_CMD_FLAG_RESPONDED
                        }
                        packet_buffer_get_next_data()
                        continue
                    }
                    if (mCommandReceiverCallback != null
                    ) {
                        mCommandReceiverCallback!!.KSBCommandListener(
                            data_packet_execute_buffer,
                            packet_length
                        )
                    }
                    // Only the first three bytes are compared, so any reply sharing them with the
                    // head's raw command completes it. A raw command shorter than three bytes
                    // never matches.
                    if (mBPWcommandCtrlArray.size != 0) {
                        var compare_flag = true
                        for (i in 0..2) {
                            if (i >= mBPWcommandCtrlArray[0]!!.packetRAW.size || data_packet_execute_buffer[i] != mBPWcommandCtrlArray[0]!!.packetRAW[i]) {
                                compare_flag = false
                                break
                            }
                        }
                        if (compare_flag) {
                            mBPWcommandCtrlArray[0]!!.flag = BPWcommandCtrlArray.BPW_CMD_FLAG_RESPONDED
                        }
                    }
                }
            }
            // Drops the processed frame, so the next pass starts at the following marker.
            packet_buffer_get_next_data()
        }
    }

    /**
     * Returns a raw byte index, not a decoded length. It gives the terminator's index for a
     * complete frame, 0 while the terminator has not arrived, -1 for a bad front byte or a
     * mismatched terminator, and 1024 when the full buffer holds no terminator.
     */
    private fun get_packet_length(): Int {
        var packet_length = -1
        if (data_packet_buffer[0] == 0x20.toByte() || data_packet_buffer[0] == 0x0a.toByte()) {
            var byte_count = 1
            while (true) {
                if (byte_count >= DATA_PACKET_BUFFER_SIZE) {
                    packet_length = byte_count
                    break
                }
                // Scanning past the bytes received so far means the frame is still arriving, so
                // the caller waits for the next chunk.
                if (byte_count > data_packet_buf_length) {
                    packet_length = 0
                    break
                }
                // Example: 20 h l h l 2e yields 5, the index of 0x2e, while a 0x3a after a 0x20
                // start yields -1.
                if (data_packet_buffer[byte_count] == 0x2e.toByte()) {
                    if (data_packet_buffer[0] == 0x20.toByte()) {
                        packet_length = byte_count
                    } else {
                        packet_length = -1
                    }
                    break
                } else if (data_packet_buffer[byte_count] == 0x3a.toByte()) {
                    if (data_packet_buffer[0] == 0x0a.toByte()) {
                        packet_length = byte_count
                    } else {
                        packet_length = -1
                    }
                    break
                } else if ((data_packet_buffer[byte_count] == 0x0a.toByte() || data_packet_buffer[byte_count] == 0x20.toByte()) && byte_count > 1) {
                    packet_length = byte_count - 2
                    overrun_packet_flag = true
                    break
                }
                byte_count++
            }
        }
        return packet_length
    }

    /**
     * Decodes the pairs after the start marker into data_packet_execute_buffer and returns the
     * decoded length, or 0 on any failure; it also records data_packet_type.
     */
    private fun extract_packet_from_cache(packet_length: Int): Int {
        var end_byte_count = 0
        if (data_packet_buffer[0] == 0x20.toByte() || data_packet_buffer[0] == 0x0a.toByte()) {
            var byte_count = 0
            if (data_packet_buffer[0] == 0x20.toByte()) {
                data_packet_type = DATA_PACKET_TYPE_SB_RSP_MSG
            } else if (data_packet_buffer[0] == 0x0a.toByte()) {
                data_packet_type = DATA_PACKET_TYPE_SB_CMD_MSG
            }
            // Pair k occupies indices 2k+1 and 2k+2. Each step first checks index 2k+1 for a
            // terminator, then decodes that pair into byte k, so terminators are only seen at odd
            // indices.
            while (true) {
                // Example: 20 h l h l 2e stops at k=2 after two decoded bytes, so end_byte_count
                // is 2. A terminator of the other type is accepted only while overrun_packet_flag
                // is set.
                if (data_packet_buffer[byte_count * 2 + 1] == 0x2e.toByte()) {
                    if (data_packet_buffer[0] == 0x20.toByte()) {
                        end_byte_count = byte_count
                    } else {
                        if (overrun_packet_flag) {
                            end_byte_count = byte_count
                        } else {
                            end_byte_count = 0
                        }
                    }
                    break
                }
                if (data_packet_buffer[byte_count * 2 + 1] == 0x3a.toByte()) {
                    if (data_packet_buffer[0] == 0x0a.toByte()) {
                        end_byte_count = byte_count
                    } else {
                        if (overrun_packet_flag) {
                            end_byte_count = byte_count
                        } else {
                            end_byte_count = 0
                        }
                    }
                    break
                }
                // For a cut frame, the length from get_packet_length sets the stop. With length 3,
                // decoding stops at k=2 because 4 >= 3, giving two bytes.
                if (overrun_packet_flag) {
                    if (byte_count * 2 >= packet_length) {
                        end_byte_count = byte_count
                        break
                    }
                }
                byte_count++
                if (byte_count > 511) {
                    overrun_packet_flag = false
                    return 0
                }
                data_packet_execute_buffer[byte_count - 1] =
                    BHC.get_asc_to_hex(data_packet_buffer[byte_count * 2 - 1], data_packet_buffer[byte_count * 2])
                if (byte_count > 511) {
                    overrun_packet_flag = false
                    return 0
                }
            }
            // A zero count covers both an empty frame and a terminator that did not match the
            // start marker.
            if (end_byte_count == 0) {
                overrun_packet_flag = false
                return 0
            }
            data_packet_execute_buffer[end_byte_count] = 0x00
            if (overrun_packet_flag) {
                return end_byte_count
            } else {
                // The checksum over end_byte_count bytes must equal the last decoded byte; the
                // execution loop repeats this comparison.
                val err_byte =
                    BHC.calc_checksum(data_packet_execute_buffer, end_byte_count)
                return if (err_byte == data_packet_execute_buffer[end_byte_count - 1]) {
                    end_byte_count
                } else {
                    0
                }
            }
        }
        return 0
    }

    /**
     * Discards the front frame by shifting the buffer left to the next start marker at index 1 or
     * later and zero-filling the freed tail. Example: with 10 bytes held and the next marker at 6,
     * four bytes remain at indices 0 to 3. With no marker, the buffer is cleared and both counters
     * reset to 0.
     */
    private fun packet_buffer_get_next_data() {
        var byte_count = 0
        var byte_count2 = 0
        // skip to the next packet start marker after the current one
        while (byte_count < DATA_PACKET_BUFFER_SIZE) {
            if ((data_packet_buffer[byte_count] == 0x20.toByte() || data_packet_buffer[byte_count] == 0x0a.toByte()) && byte_count != 0) {
                break
            }
            byte_count++
        }
        data_packet_pos -= byte_count
        data_packet_buf_length -= byte_count
        if (data_packet_pos < 0) {
            data_packet_pos = 0
            data_packet_buf_length = 0
        }
        while (byte_count2 < DATA_PACKET_BUFFER_SIZE) {
            byte_count2++
            if (byte_count < DATA_PACKET_BUFFER_SIZE) {
                data_packet_buffer[byte_count2 - 1] = data_packet_buffer[byte_count]
                byte_count++
            } else {
                data_packet_buffer[byte_count2 - 1] = 0x00.toByte()
            }
        }
    }

    private fun PacketByte_Debugout(data: ByteArray?) {
        PacketByte_Debugout(data, data!!.size)
    }

    /**
     * Formats the first length bytes as space-separated two-digit hex. Values 0 to 15 get a
     * leading zero, and negative bytes are masked to 0..255, so each prints as two digits. data
     * must be non-null with at least one byte.
     */
    private fun PacketByte_Debugout(data: ByteArray?, length: Int) {
        var log_data: String
        if (data!![0] in 0..15) {
            log_data =
                "0" + Integer.toHexString(data[0].toInt() and 0xff)
        } else {
            log_data = Integer.toHexString(data[0].toInt() and 0xff)
        }
        for (i in 1 until length) {
            if (data[i] in 0..15) {
                log_data =
                    "$log_data 0" + Integer.toHexString(data[i].toInt() and 0xff)
            } else {
                log_data =
                    "$log_data " + Integer.toHexString(data[i].toInt() and 0xff)
            }
        }
    }

    /**
     * Only one command listener is kept; setting a new one replaces the previous one.
     */
    fun setCommCommandListener(callback: CommandReceiverCallback) {
        mCommandReceiverCallback = callback
    }

    fun clearCommCommandListener() {
        mCommandReceiverCallback = null
    }

    fun setRSSIReceiverCallback(callback: RSSIReceiverCallback) {
        mRSSIReceiverCallback = callback
    }

    fun clearRSSIReceiverCallback() {
        mRSSIReceiverCallback = null
    }

    /**
     * Queues a command framed by 0x3c and 0x3e with burstmode 0.
     */
    fun send_command_bpw(data: ByteArray?, length: Int) {
        send_command_core(data, length, 0x3c, 0x3e, 0)
    }

    fun send_command_bpw(data: ByteArray?, length: Int, burstmode: Int) {
        send_command_core(data, length, 0x3c, 0x3e, burstmode)
    }

    fun send_command_ksb(data: ByteArray?, length: Int) {
        send_command_core(data, length, 0x0a, 0x3a, 0)
    }

    fun send_command_ksb(data: ByteArray?, length: Int, burstmode: Int) {
        send_command_core(data, length, 0x0a, 0x3a, burstmode)
    }

    /**
     * Frame size is length*2+2. It holds a start byte, then two bytes per raw byte via
     * get_hex_to_asc (high nibble first, then low), then an end byte; length 2 gives 6 bytes. data
     * must hold at least length bytes, and the whole array is stored as packetRAW for reply
     * matching.
     */
    private fun send_command_core(
        data: ByteArray?,
        length: Int,
        first: Byte,
        last: Byte,
        burstmode: Int
    ) {
        val senddata = ByteArray(length * 2 + 2)
        senddata[0] = first
        for (i in 0 until length) {
            var btmp = ((data!![i].toInt() and 0xf0) shr 4 and 0x0f).toByte()
            senddata[i * 2 + 1] = BHC.get_hex_to_asc(btmp)
            btmp = (data[i].toInt() and 0x0f).toByte()
            senddata[i * 2 + 2] = BHC.get_hex_to_asc(btmp)
        }
        senddata[senddata.size - 1] = last
        add_sendqueue(data!!, senddata, burstmode)
    }

    /**
     * A new entry starts in WAIT with both counters at 0 and goes behind any command in flight;
     * the control thread sends entries in queue order.
     */
    fun add_sendqueue(packetRAW: ByteArray, senddata: ByteArray, burstmode: Int) {
        val newBPWcommandDataArray = BPWcommandCtrlArray(
            packetRAW,
            senddata,
            BPWcommandCtrlArray.BPW_CMD_FLAG_WAIT,
            0,
            0,
            burstmode
        )
        mBPWcommandCtrlArray.add(newBPWcommandDataArray)
    }

    /**
     * Drops queued and in-flight commands alike. A later reply then finds an empty queue and is
     * reported without matching.
     */
    fun clear_sendqueue() {
        mBPWcommandCtrlArray.clear()
    }

    /**
     * Handles the queue head once per loop pass, and each pass sleeps at least 1 ms and may wait
     * for the lock. A timeout is therefore BPW_CMD_TIMEOUT_MAX passes, not a fixed time.
     */
    inner class BPWcommandCtrlThread : AsyncTask<Void?, Int?, Void?>() {
        // flag: WAIT = queued, SEND = sent and waiting, BROADCASTING/BROADCAST = waiting for a reply
        // (resent on timeout), RESPONDED = done
        override fun doInBackground (vararg params: Void?): Void? {
            while (!isCancelled) {
                Thread.sleep(1)
                if (isCancelled) {
                    break
                }
                // the queue is shared with the thread that receives replies and the one that adds commands
                synchronized(mBPWcommandCtrlArray) {
                    try {
                        if (mBPWcommandCtrlArray.size == 0) {
                            continue
                        }
                        if (isCancelled) {
                            break
                        }
                        // Once a BURSTMODE_ENABLE head has been sent, one more WAIT entry is sent
                        // per pass. The scan starts at index 1 and stops at the first
                        // BURSTMODE_DISABLE entry. Entries sent this way stay SEND with counter 0
                        // until they reach the head, where their timeout starts.
                        if (mBPWcommandCtrlArray[0]!!.BurstMode == BPWcommandCtrlArray.BPW_CMD_BURSTMODE_ENABLE && mBPWcommandCtrlArray[0]!!.flag != BPWcommandCtrlArray.BPW_CMD_FLAG_WAIT) {
                            var count = 1
                            while (count != mBPWcommandCtrlArray.size) {
                                if (isCancelled) {
                                    break
                                }
                                if (mBPWcommandCtrlArray[count]!!.flag == BPWcommandCtrlArray.BPW_CMD_FLAG_WAIT) {
                                    data_send_to_bpw(mBPWcommandCtrlArray[count]!!.senddata)
                                    mBPWcommandCtrlArray[count]!!.flag = BPWcommandCtrlArray.BPW_CMD_FLAG_SEND
                                    mBPWcommandCtrlArray[count]!!.counter = 0
                                    mBPWcommandCtrlArray[count]!!.retry_counter = 0
                                    break
                                }
                                if (mBPWcommandCtrlArray[count]!!.BurstMode == BPWcommandCtrlArray.BPW_CMD_BURSTMODE_DISABLE) {
                                    break
                                }
                                count++
                            }
                        }
                        // A WAIT head is sent, its counters are zeroed, and the pass ends.
                        if (mBPWcommandCtrlArray[0]!!.flag == BPWcommandCtrlArray.BPW_CMD_FLAG_WAIT) {
                            data_send_to_bpw(mBPWcommandCtrlArray[0]!!.senddata)
                            mBPWcommandCtrlArray[0]!!.flag = BPWcommandCtrlArray.BPW_CMD_FLAG_SEND
                            mBPWcommandCtrlArray[0]!!.counter = 0
                            mBPWcommandCtrlArray[0]!!.retry_counter = 0
                            continue
                        } else if (mBPWcommandCtrlArray[0]!!.flag == BPWcommandCtrlArray.BPW_CMD_FLAG_SEND) {
                            mBPWcommandCtrlArray[0]!!.counter =
                                mBPWcommandCtrlArray[0]!!.counter + 1
                            // On timeout, a command is resent up to BPW_CMD_RETRY_COUNT_MAX times
                            // and then dropped without notifying any listener.
                            if (mBPWcommandCtrlArray[0]!!.counter >= BPWcommandCtrlArray.BPW_CMD_TIMEOUT_MAX) {
                                if (mBPWcommandCtrlArray[0]!!.retry_counter < BPWcommandCtrlArray.BPW_CMD_RETRY_COUNT_MAX) {
                                    // NORESPONSE commands are removed at their first timeout
                                    // instead of being resent.
                                    if (mBPWcommandCtrlArray[0]!!.BurstMode == BPWcommandCtrlArray.BPW_CMD_BURSTMODE_NORESPONSE) {
                                        mBPWcommandCtrlArray.removeAt(0)
                                        continue
                                    }
                                    mBPWcommandCtrlArray[0]!!.counter = 0
                                    mBPWcommandCtrlArray[0]!!.retry_counter =
                                        mBPWcommandCtrlArray[0]!!.retry_counter + 1
                                    data_send_to_bpw(mBPWcommandCtrlArray[0]!!.senddata)
                                    continue
                                }
                                mBPWcommandCtrlArray.removeAt(0)
                            }
                            continue
                        } else if (mBPWcommandCtrlArray[0]!!.flag == BPWcommandCtrlArray.BPW_CMD_FLAG_BROADCASTING) {
                            mBPWcommandCtrlArray[0]!!.counter =
                                mBPWcommandCtrlArray[0]!!.counter + 1
                            if (mBPWcommandCtrlArray[0]!!.counter >= BPWcommandCtrlArray.BPW_CMD_TIMEOUT_MAX) {
                                if (mBPWcommandCtrlArray[0]!!.retry_counter < BPWcommandCtrlArray.BPW_CMD_RETRY_COUNT_MAX) {
                                    mBPWcommandCtrlArray[0]!!.flag = BPWcommandCtrlArray.BPW_CMD_FLAG_SEND
                                    mBPWcommandCtrlArray[0]!!.counter = 0
                                    mBPWcommandCtrlArray[0]!!.retry_counter =
                                        mBPWcommandCtrlArray[0]!!.retry_counter + 1
                                    data_send_to_bpw(mBPWcommandCtrlArray[0]!!.senddata)
                                    continue
                                }
                                mBPWcommandCtrlArray.removeAt(0)
                            }
                            continue
                        } else if (mBPWcommandCtrlArray[0]!!.flag == BPWcommandCtrlArray.BPW_CMD_FLAG_BROADCAST) {
                            mBPWcommandCtrlArray[0]!!.counter =
                                mBPWcommandCtrlArray[0]!!.counter + 1
                            if (mBPWcommandCtrlArray[0]!!.counter >= BPWcommandCtrlArray.BPW_CMD_TIMEOUT_MAX) {
                                if (mBPWcommandCtrlArray[0]!!.retry_counter < BPWcommandCtrlArray.BPW_CMD_RETRY_COUNT_MAX) {
                                    mBPWcommandCtrlArray[0]!!.flag = BPWcommandCtrlArray.BPW_CMD_FLAG_SEND
                                    mBPWcommandCtrlArray[0]!!.counter = 0
                                    mBPWcommandCtrlArray[0]!!.retry_counter =
                                        mBPWcommandCtrlArray[0]!!.retry_counter + 1
                                    data_send_to_bpw(mBPWcommandCtrlArray[0]!!.senddata)
                                    continue
                                }
                                mBPWcommandCtrlArray.removeAt(0)
                            }
                            continue
                        } else if (mBPWcommandCtrlArray[0]!!.flag == BPWcommandCtrlArray.BPW_CMD_FLAG_RESPONDED) {
                            // Removing a RESPONDED head lets the next entry be sent on the
                            // following pass.
                            mBPWcommandCtrlArray.removeAt(0)
                            continue
                        } else {
                            // Any other flag leaves the head in place without counting, so it
                            // holds the queue until its flag changes or the queue is cleared.
                            continue
                        }
                    } catch (ex: Exception) {
                        // Index and null errors end the thread, and ArrayIndexOutOfBoundsException
                        // already matches the first branch as a subclass. Other exceptions
                        // propagate out of doInBackground. Afterwards nothing is sent until
                        // Connect starts a new thread.
                        if (ex is IndexOutOfBoundsException) {
                            cancel(true)
                        } else if (ex is NullPointerException) {
                            cancel(true)
                        } else if (ex is ArrayIndexOutOfBoundsException) {
                            cancel(true)
                        } else {
                            throw ex
                        }
                        break
                    }
                }
            }
            return null
        }
    }

    /**
     * Called from data_received while the queue lock is held. For 0x3c frames, packet is a fresh
     * 20-byte array; otherwise it is the shared decode buffer, which the next frame overwrites.
     * length gives the valid bytes.
     */
    interface CommandReceiverCallback {
        fun BPWCommandListener(packet: ByteArray?, length: Int)
        fun KSBCommandListener(packet: ByteArray?, length: Int)
        fun KSBSendbackListener(packet: ByteArray?, length: Int)
    }

    interface RSSIReceiverCallback {
        /**
         * Receives the value from rssi_received unchanged.
         */
        fun RSSIchangeListener(rssi: Int)
    }

    fun data_send_to_bpw(data: ByteArray) {
        // Writes go to the TX characteristic of the same service whose RX characteristic
        // EnableKSBNotification subscribes to.
        super.senddata(
            data,
            bpw_defines.BPW_KSB_SERVICE_UUID_UUID,
            bpw_defines.BPW_KSB_TX_CHAR_UUID_UUID
        )
    }

    companion object {
        private const val LogTAG = "BPWcommand"
        private const val DEBUG_MODE = false
        private const val KSB_CORE_DEBUG = DEBUG_MODE
        /**
         * Size of both the reassembly and decode buffers.
         */
        const val DATA_PACKET_BUFFER_SIZE = 1024
        private const val MAX_MTU = 20
        private const val CACHE_SIZE = 1024
    }
}
