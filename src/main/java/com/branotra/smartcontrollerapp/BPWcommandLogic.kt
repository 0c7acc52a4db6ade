/*
 * Builds and sends control packets for one connected device and turns its replies into listener
 * calls. Each request method picks a path from soundbox_addr: when it is zero, a short BPW packet
 * (opcode first) goes through SendCommand_BPW; otherwise a KSB packet addressed to the sound box
 * (address, command group, function, arguments) goes through SendCommand_KSB, and several KSB-only
 * requests send nothing. Every multi-byte packet ends with bHC.calc_checksum, computed while its
 * last byte is still zero. Replies arrive at mCommandListener, which updates shared state
 * (soundbox_addr, SBfirmRevCode, the last_* caches) and calls whichever listener is registered.
 * Discovery runs as a chain: getBPWstatus, then a status reply with bit 0x04 triggers getSBaddr,
 * and the address reply sets soundbox_addr and, when a mode listener is set, requests the firmware
 * revision that unlocks the EDM requests.
 */
package com.branotra.smartcontrollerapp

import java.nio.charset.Charset

/**
 * device_addr is passed unchanged to every ConnManager send and to ResetCommandCache, so an
 * instance is tied to one device address.
 */
class BPWcommandLogic(val device_addr: String) {
    /**
     * Zero means no sound box is known and selects the BPW path in every branching request; within
     * this class it is set only by a KSB address reply and cleared by a status reply without bit
     * 0x04.
     */
    var soundbox_addr: Byte = 0

    /**
     * Supplies calc_checksum, called on each packet whose last byte is the checksum slot.
     */
    val bHC = byte_hex_conv()

    /**
     * Minimum SBfirmRevCode for EDM requests; SBfirmRevCode starts at 0, so getSBEdmStatus and
     * setSBEdmStatus send nothing until a firmware revision reply has been parsed.
     */
    val EnableEDMFunctionRevCode = 0x11B
    /**
     * Packed as high*0x10000 + mid*0x100 + low from a firmware revision reply; for example bytes
     * 00 01 1B give 0x11B, exactly the EDM threshold.
     */
    var SBfirmRevCode = 0

    /**
     * Listeners stay null until set and every dispatch checks for null, so replies with no
     * listener are dropped, except that KSB throttle and bias replies still refresh the last-sent
     * caches.
     */
    private var spdcallback: getSpeedCallback? = null
    private var biascallback: getBiasCallback? = null
    private var synccallback: getSyncCallback? = null
    private var volumecallback: getMainVolumeCallback? = null
    private var directioncallback: getDirectionCallback? = null
    private var whistlecallback: getWhistleCallback? = null
    /**
     * Besides receiving the address, its presence decides whether the address reply handler goes
     * on to request the firmware revision.
     */
    var bpwmodecallback: BPWModeCallbackListener? = null
    private var edmCallBack: getEDMCallback? = null
    var mStatusChangeCallback: StatusChangeCallback? = null
    var mBPWconfigCallback: BPWconfigCallback? = null

    /**
     * Receives the sound box address after each address reply, and 0 when a status reply shows no
     * sound box.
     */
    interface BPWModeCallbackListener {
        fun BPWModeChangeListener(ksb_addr: Int)
    }

    interface getSpeedCallback {
        fun getSpeed(spd: Int)
    }

    interface getDirectionCallback {
        fun getDirection(dir: Int)
    }

    interface getBiasCallback {
        fun getBias(bias: Int)
    }

    interface getSyncCallback {
        fun getSync(sync: Int)
    }

    interface getMainVolumeCallback {
        fun getMainVolume(volume: Int)
    }

    interface getWhistleCallback {
        fun getWhistleCount(count: Int)
        fun getWhistleSelect(index: Int)
    }

    interface getEDMCallback {
        fun EDMmodeCallbackListener(mode: Int)
    }

    /**
     * notifyStatusChange carries codes from two sets, SB_STAT_CHANGE_SoundContainer_ON/OFF from
     * status replies and NOTIFY_INTERFACE_TRACK_* from track status replies; both sets use the
     * values 0 and 1.
     */
    interface StatusChangeCallback {
        fun notifyStatusChange(status: Int)
        fun notifySBROMStatusChange(status: Int)
        fun notifySBCardName(card: String)
    }

    /**
     * notifyWriteDeviceName gets the whole raw reply packet; notifyVerifyPINcode gets its byte 1
     * as a signed Int.
     */
    interface BPWconfigCallback {
        fun notifyWriteDeviceName(packet: ByteArray?)
        fun notifyVerifyPINcode(stat: Int)
    }

    /**
     * Two-byte BPW requests repeat the opcode in the second byte instead of calling calc_checksum.
     * The RespStatus reply drives sound box discovery in mCommandListener.
     */
    fun getBPWstatus() {
        val data = ByteArray(2)
        data[0] = BPW_CMD_GetStatus
        data[1] = BPW_CMD_GetStatus
        ApplicationClass.mConnManager.SendCommand_BPW(device_addr, data)
    }

    /**
     * The RespKSBAddr reply sets soundbox_addr.
     */
    fun getSBaddr() {
        val data = ByteArray(2)
        data[0] = BPW_CMD_GetKSBAddr
        data[1] = BPW_CMD_GetKSBAddr
        ApplicationClass.mConnManager.SendCommand_BPW(device_addr, data)
    }

    /**
     * Uses the no-response send, so no reply is expected or parsed.
     */
    fun setBlinkLED() {
        val data = ByteArray(2)
        data[0] = BPW_CMD_DeviceSearch_Blink
        data[1] = BPW_CMD_DeviceSearch_Blink
        ApplicationClass.mConnManager.SendCommand_BPW_NoResponse(device_addr, data)
    }

    /**
     * Layout is opcode, mode, four data bytes, checksum. BPW_CMD_WriteDeviceName is stored as an
     * Int (-96) and toByte restores 0xA0; the reply goes unparsed to notifyWriteDeviceName.
     */
    fun writeDeviceName(mode: Byte, dat0: Byte, dat1: Byte, dat2: Byte, dat3: Byte) {
        val data = ByteArray(7)
        data[0] = BPW_CMD_WriteDeviceName.toByte()
        data[1] = mode
        data[2] = dat0
        data[3] = dat1
        data[4] = dat2
        data[5] = dat3
        data[6] = bHC.calc_checksum(data)
        ApplicationClass.mConnManager.SendCommand_BPW(device_addr, data)
    }

    /**
     * The PIN goes low byte first and only its low 16 bits are kept: 1234 (0x04D2) becomes D2 04.
     * No reply is read here; requestVerifyPINcode asks for the result.
     */
    fun setSelectPINcode(pincode: Int) {
        val data = ByteArray(4)
        data[0] = BPW_CMD_SelectPINCode
        data[1] = (pincode and 0xFF).toByte()
        data[2] = (((pincode and 0xFF00) shr 8)).toByte()
        data[3] = bHC.calc_checksum(data)
        ApplicationClass.mConnManager.SendCommand_BPW_NoResponse(device_addr, data)
    }

    /**
     * Same layout and byte order as setSelectPINcode; only the opcode differs.
     */
    fun setStorePINcode(pincode: Int) {
        val data = ByteArray(4)
        data[0] = BPW_CMD_StorePINCode
        data[1] = (pincode and 0xFF).toByte()
        data[2] = (((pincode and 0xFF00) shr 8)).toByte()
        data[3] = bHC.calc_checksum(data)
        ApplicationClass.mConnManager.SendCommand_BPW_NoResponse(device_addr, data)
    }

    /**
     * The result returns as BPW_CMD_Resp_VerifyPINCode and is passed to notifyVerifyPINcode.
     */
    fun requestVerifyPINcode() {
        val data = ByteArray(2)
        data[0] = BPW_CMD_VerifyPINCode
        data[1] = BPW_CMD_VerifyPINCode
        ApplicationClass.mConnManager.SendCommand_BPW(device_addr, data)
    }

    /**
     * Caches of the last value sent or reported; recoveryShortCircuit replays speed and bias from
     * them. setSpeed writes the speed cache on both paths, while setBias and setSync write theirs
     * only when a sound box is present.
     */
    var last_send_spd_value = 0
    var last_send_bias_value = 0
    var last_send_sync_value = 0
    /**
     * Variable id of the last GetVariable request seen by KSBSendbackListener; the GetVariable
     * reply handler routes by it and then resets it to 0, which matches no variable case.
     */
    var sb_psp_get_lastsendtype = 0

    /**
     * With a sound box the caches are copied first because setBias(0) and setSpeed(0) overwrite
     * them; bias and speed are driven to zero and then the saved values are resent, bias before
     * speed both times. Without a sound box it sends BPW SetStatus with arguments 01 01 instead.
     */
    fun recoveryShortCircuit() {
        if (soundbox_addr.toInt() != 0) {
            val recv_spd_value = last_send_spd_value
            val recv_bias_value = last_send_bias_value

            setBias(0)
            setSpeed(0)

            setBias(recv_bias_value)
            setSpeed(recv_spd_value)
        } else {
            val data = ByteArray(4)
            data[0] = BPW_CMD_SetStatus
            data[1] = 0x01
            data[2] = 0x01
            data[3] = bHC.calc_checksum(data)
            ApplicationClass.mConnManager.SendCommand_BPW(device_addr, data)
        }
    }

    /**
     * The reply fills SBfirmRevCode. Like the other KSB-only requests, nothing is sent while
     * soundbox_addr is 0.
     */
    fun getSBFirmwareRevision() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(4)
            data[0] = soundbox_addr
            data[1] = SB_CMD_KSB
            data[2] = SB_CMD_KSB_GetFirmwareRevision
            data[3] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    /**
     * -1 marks the status as unknown; the ROM status handler notifies only when a reply byte
     * differs from this value, and it is reset to -1 when the sound box disappears.
     */
    var last_sb_rom_status = -1
    fun getSBROMStatus() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(4)
            data[0] = soundbox_addr
            data[1] = SB_CMD_ROM
            data[2] = SB_FUNC_ROM_GetRomStatus
            data[3] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    fun setSBROMStatus_OFF() {
        setSBROMStatus(0x00)
    }

    fun setSBROMStatus_ON() {
        setSBROMStatus(0x01)
    }

    /**
     * Only the new byte is sent; the resulting state is seen through getSBROMStatus, whose reply
     * notifies only on change.
     */
    fun setSBROMStatus(newstat: Byte) {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(5)
            data[0] = soundbox_addr
            data[1] = SB_CMD_ROM
            data[2] = SB_FUNC_ROM_SetRomStatus
            data[3] = newstat
            data[4] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    /**
     * Last track status byte, -1 until the first reply and after the sound box disappears; track
     * notifications fire only when the reported byte changes.
     */
    var sb_track_last_status = -1
    fun getSBTrackStatus() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(4)
            data[0] = soundbox_addr
            data[1] = SB_CMD_TRK
            data[2] = SB_FUNC_TRK_GetTrackStatus
            data[3] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    /**
     * Same threshold test that gates getSBEdmStatus and setSBEdmStatus, for callers deciding
     * whether to offer EDM.
     */
    fun enableEDMfuncs(): Boolean {
        return SBfirmRevCode >= EnableEDMFunctionRevCode
    }

    /**
     * The SB_FUNC_TRK_GetEDM reply is passed to edmCallBack with byte 3 as the mode.
     */
    fun getSBEdmStatus() {
        if (soundbox_addr.toInt() != 0 && SBfirmRevCode >= EnableEDMFunctionRevCode) {
            val data = ByteArray(4)
            data[0] = soundbox_addr
            data[1] = SB_CMD_TRK
            data[2] = SB_FUNC_TRK_GetEDM
            data[3] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    fun setSBEdmStatus_OFF() {
        setSBEdmStatus(0x00)
    }

    fun setSBEdmStatus_ON() {
        setSBEdmStatus(0x01)
    }

    /**
     * The SetEDM reply handler calls getSBEdmStatus, so edmCallBack receives the state read back
     * afterwards rather than newstat itself.
     */
    fun setSBEdmStatus(newstat: Byte) {
        if (soundbox_addr.toInt() != 0 && SBfirmRevCode >= EnableEDMFunctionRevCode) {
            val data = ByteArray(5)
            data[0] = soundbox_addr
            data[1] = SB_CMD_TRK
            data[2] = SB_FUNC_TRK_SetEDM
            data[3] = newstat
            data[4] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    fun setWhistleCallback(
        callback: getWhistleCallback
    ) {
        whistlecallback = callback
    }

    fun clearWhistleCallback() {
        whistlecallback = null
    }

    /**
     * Reply byte 3 goes to getWhistleCount.
     */
    fun getWhistleCount() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(4)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_GetNumWhistle
            data[3] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    fun getWhistleSelect() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(4)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_GetWhistleSelect
            data[3] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    /**
     * select is truncated to its low byte.
     */
    fun setWhistle(select: Int) {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(5)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_SetWhistleSelect
            data[3] = select.toByte()
            data[4] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    /**
     * The reply is cut by extractSoundcardName and delivered as notifySBCardName.
     */
    fun getIDString() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(4)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_GetSoundIDString
            data[3] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    /**
     * Shorthand for the non-burst send.
     */
    fun setFuncButton(select: Int, stat: Boolean) {
        setFuncButton(select, stat, false)
    }

    /**
     * Maps button 1 to 6 onto bits 0x01 to 0x20; any other select leaves the bit 0, so both bit
     * bytes are zero. The bit goes in byte 4 and, only when stat is true, in byte 6 too, with
     * bytes 3 and 5 zero: select 3 on gives 00 04 00 04, off gives 00 04 00 00. burstmode only
     * chooses SendCommand_KSB_Burst over SendCommand_KSB.
     */
    fun setFuncButton(select: Int, stat: Boolean, burstmode: Boolean) {
        if (soundbox_addr.toInt() != 0) {
            var dat: Byte = 0
            when (select) {
                1 -> dat = 0x01
                2 -> dat = 0x02
                3 -> dat = 0x04
                4 -> dat = 0x08
                5 -> dat = 0x10
                6 -> dat = 0x20
                else -> {}
            }
            val data = ByteArray(8)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_SetSwitch
            data[3] = 0
            data[4] = dat
            data[5] = 0
            if (stat) {
                data[6] = dat
            } else {
                data[6] = 0
            }
            data[7] = bHC.calc_checksum(data)

            if (burstmode) {
                ApplicationClass.mConnManager.SendCommand_KSB_Burst(device_addr, data)
            } else {
                ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
            }
        }
    }

    /**
     * true sends argument 0x1B and false 0x0B; nothing is sent without a sound box.
     */
    fun setKnobsInputState(state: Boolean) {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(5)
            data[0] = soundbox_addr
            data[1] = SB_CMD_EVC
            data[2] = SB_FUNC_EVC_SetKnobsInputState
            if (state) {
                data[3] = 0x1B
            } else {
                data[3] = 0x0B
            }
            data[4] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    fun setSpeedCallback(
        callback: getSpeedCallback
    ) {
        spdcallback = callback
    }

    fun clearSpeedCallback() {
        spdcallback = null
    }

    /**
     * With a sound box the reply is a KSB GetVariable routed to getSpeed through
     * sb_psp_get_lastsendtype; otherwise BPW GetSpeed is sent and RespSpeed answers.
     */
    fun getSpeed() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(5)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_GetVariable
            data[3] = SB_FUNC_PSP_VAR_THROTTLE
            data[4] = bHC.calc_checksum(data)
            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        } else {
            val data = ByteArray(2)
            data[0] = BPW_CMD_GetSpeed
            data[1] = BPW_CMD_GetSpeed
            ApplicationClass.mConnManager.SendCommand_BPW(device_addr, data)
        }
    }

    /**
     * Byte order differs by path: the KSB packet puts the high byte first, the BPW packet the low
     * byte first. For example 300 (0x012C) goes out as 01 2C on KSB and 2C 01 on BPW; only the low
     * 16 bits are sent.
     */
    fun setSpeed(spd: Int) {
        last_send_spd_value = spd
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(7)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_SetVariable
            data[3] = SB_FUNC_PSP_VAR_THROTTLE
            data[4] = (((spd and 0xFF00) shr 8)).toByte()
            data[5] = (spd and 0xFF).toByte()
            data[6] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        } else {
            val data = ByteArray(4)
            data[0] = BPW_CMD_SetSpeed
            data[1] = (spd and 0xFF).toByte()
            data[2] = (((spd and 0xFF00) shr 8)).toByte()
            data[3] = bHC.calc_checksum(data)
            ApplicationClass.mConnManager.SendCommand_BPW(device_addr, data)
        }
    }

    fun setDirectionCallback(
        callback: getDirectionCallback
    ) {
        directioncallback = callback
    }

    fun clearDirectionCallback() {
        directioncallback = null
    }

    fun getDirection() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(5)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_GetVariable
            data[3] = SB_FUNC_PSP_VAR_DIRECTION
            data[4] = bHC.calc_checksum(data)
            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        } else {
            val data = ByteArray(2)
            data[0] = BPW_CMD_GetDirection
            data[1] = BPW_CMD_GetDirection
            ApplicationClass.mConnManager.SendCommand_BPW(device_addr, data)
        }
    }

    /**
     * Any nonzero dir becomes 1. The KSB form writes it as the 16-bit value 00 01, the BPW form as
     * a single byte.
     */
    fun setDirection(dir: Int) {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(7)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_SetVariable
            data[3] = SB_FUNC_PSP_VAR_DIRECTION
            data[4] = 0
            if (dir != 0) {
                data[5] = 1
            } else {
                data[5] = 0
            }
            data[6] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        } else {
            val data = ByteArray(3)
            data[0] = BPW_CMD_SetDirection
            if (dir != 0) {
                data[1] = 0x01
            } else {
                data[1] = 0x00
            }
            data[2] = bHC.calc_checksum(data)
            ApplicationClass.mConnManager.SendCommand_BPW(device_addr, data)
        }
    }

    fun setBiasCallback(
        callback: getBiasCallback
    ) {
        biascallback = callback
    }

    fun clearBiasCallback() {
        biascallback = null
    }

    /**
     * No BPW form exists: without a sound box nothing is sent and no bias reply comes.
     */
    fun getBias() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(5)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_GetVariable
            data[3] = SB_FUNC_PSP_VAR_BIAS
            data[4] = bHC.calc_checksum(data)
            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    /**
     * Same high-byte-first layout as the KSB speed packet; the bias cache changes only when a
     * sound box is present.
     */
    fun setBias(bias: Int) {
        if (soundbox_addr.toInt() != 0) {
            last_send_bias_value = bias
            val data = ByteArray(7)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_SetVariable
            data[3] = SB_FUNC_PSP_VAR_BIAS
            data[4] = (((bias and 0xFF00) shr 8)).toByte()
            data[5] = (bias and 0xFF).toByte()
            data[6] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    fun setSyncCallback(
        callback: getSyncCallback
    ) {
        synccallback = callback
    }

    fun clearSyncCallback() {
        synccallback = null
    }

    fun getSync() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(5)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_GetVariable
            data[3] = SB_FUNC_PSP_VAR_SYNC
            data[4] = bHC.calc_checksum(data)
            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    /**
     * Same 16-bit high-byte-first layout as setBias.
     */
    fun setSync(sync: Int) {
        if (soundbox_addr.toInt() != 0) {
            last_send_sync_value = sync
            val data = ByteArray(7)
            data[0] = soundbox_addr
            data[1] = SB_CMD_PSP
            data[2] = SB_FUNC_PSP_SetVariable
            data[3] = SB_FUNC_PSP_VAR_SYNC
            data[4] = (((sync and 0xFF00) shr 8)).toByte()
            data[5] = (sync and 0xFF).toByte()
            data[6] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    fun setMainVolumeCallback(callback: getMainVolumeCallback) {
        volumecallback = callback
    }

    fun clearMainVolumeCallback() {
        volumecallback = null
    }

    /**
     * The reply byte is reported unsigned, 0 to 255.
     */
    fun getMainVolume() {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(4)
            data[0] = soundbox_addr
            data[1] = SB_CMD_AUD
            data[2] = SB_FUNC_AUD_GetMasterVolume
            data[3] = bHC.calc_checksum(data)
            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    /**
     * Only the low 8 bits of volume are sent, so 256 goes out as 0.
     */
    fun setMainVolume(volume: Int) {
        if (soundbox_addr.toInt() != 0) {
            val data = ByteArray(5)
            data[0] = soundbox_addr
            data[1] = SB_CMD_AUD
            data[2] = SB_FUNC_AUD_SetMasterVolume
            data[3] = volume.toByte()
            data[4] = bHC.calc_checksum(data)

            ApplicationClass.mConnManager.SendCommand_KSB(device_addr, data)
        }
    }

    fun setBPWModeCallbackListener(callback: BPWModeCallbackListener) {
        bpwmodecallback = callback
    }

    fun clearBPWModeCallbackListener() {
        bpwmodecallback = null
    }

    fun setEDMCallbackListener(edmcallback: getEDMCallback) {
        edmCallBack = edmcallback
    }

    fun clearEDMCallbackListener() {
        edmCallBack = null
    }

    fun setStatusChangeCallback(changecallback: StatusChangeCallback) {
        mStatusChangeCallback = changecallback
    }

    fun clearStatusChangeCallback() {
        mStatusChangeCallback = null
    }

    fun setBPWconfigCallback(configcallback: BPWconfigCallback) {
        mBPWconfigCallback = configcallback
    }

    fun clearBPWconfigCallback() {
        mBPWconfigCallback = null
    }

    /**
     * Receives parsed BPW replies, KSB replies and KSB requests passed through
     * KSBSendbackListener. Handlers run on whatever thread calls them and can send new requests
     * themselves (address, firmware revision, EDM readback).
     */
    val mCommandListener: BPWcommand.CommandReceiverCallback =
        object : BPWcommand.CommandReceiverCallback {
            override fun BPWCommandListener(packet: ByteArray?, length: Int) {
                if (packet != null) {
                    // Dispatches on the BPW opcode in byte 0; unknown opcodes are ignored.
                    when (packet[0]) {
                        BPW_CMD_RespStatus -> {
                            // Only replies with byte 1 equal to 01 are handled. Byte 3 is tested
                            // bit by bit, so bits 0x02 and 0x01 can both notify from one reply.
                            if (packet[1] == 0x01.toByte()) {
                                if ((packet[3].toInt() and 0x04) == 0x04) {
                                    // Bit 0x04 set: a sound box is present, so ask for its
                                    // address; soundbox_addr changes later when RespKSBAddr
                                    // arrives.
                                    getSBaddr()
                                } else {
                                    // No sound box: back to the BPW path, forgetting cached ROM
                                    // and track states so their next replies are reported again;
                                    // the mode listener receives 0.
                                    soundbox_addr = 0x00
                                    sb_track_last_status = -1
                                    last_sb_rom_status = -1
                                    ApplicationClass.mConnManager.ResetCommandCache(device_addr)
                                    if (bpwmodecallback != null) {
                                        bpwmodecallback!!.BPWModeChangeListener(soundbox_addr.toInt())
                                    }
                                }
                                if ((packet[3].toInt() and 0x02) == 0x02) {
                                    if (mStatusChangeCallback != null) mStatusChangeCallback!!.notifyStatusChange(SB_STAT_CHANGE_SoundContainer_ON)
                                }
                                if ((packet[3].toInt() and 0x01) == 0x01) {
                                    if (mStatusChangeCallback != null) mStatusChangeCallback!!.notifyStatusChange(SB_STAT_CHANGE_SoundContainer_OFF)
                                }
                            }
                        }

                        BPW_CMD_RespSpeed -> {
                            if (spdcallback != null) {
                                var spd: Int
                                // Byte 1 is the low byte, made unsigned; byte 2, the high byte, is
                                // used as signed. For example C8 00 gives 0*256 + 200 = 200.
                                if (packet[1] < 0) {
                                    spd = packet[2] * 256 + (packet[1] + 256)
                                } else {
                                    spd = packet[2] * 256 + packet[1]
                                }
                                spdcallback!!.getSpeed(spd)
                                // The speed cache is updated here only when a speed listener is
                                // set.
                                last_send_spd_value = spd
                            }
                        }

                        BPW_CMD_RespDirection -> if (directioncallback != null) directioncallback!!.getDirection(
                            packet[1].toInt()
                        )

                        BPW_CMD_RespKSBAddr -> {
                            // From here on every branching request takes the KSB path to this
                            // address.
                            soundbox_addr = packet[1]
                            if (bpwmodecallback != null) {
                                bpwmodecallback!!.BPWModeChangeListener(soundbox_addr.toInt())
                                // The firmware revision is requested only inside this check, so
                                // without a mode listener SBfirmRevCode keeps its previous value.
                                getSBFirmwareRevision()
                            }
                        }

                        BPW_CMD_Resp_WriteDeviceName -> {
                            if (mBPWconfigCallback != null) {
                                mBPWconfigCallback!!.notifyWriteDeviceName(packet)
                            }
                        }

                        BPW_CMD_Resp_VerifyPINCode -> {
                            if (mBPWconfigCallback != null) mBPWconfigCallback!!.notifyVerifyPINcode(
                                packet[1]
                                    .toInt()
                            )
                        }
                    }
                }
            }

            override fun KSBCommandListener(packet: ByteArray?, length: Int) {
                // Only packets whose byte 0 equals the current soundbox_addr are handled; byte 1
                // is the command group and byte 2 the function.
                if (packet != null && packet[0] == soundbox_addr) {
                    when (packet[1]) {
                        SB_CMD_KSB -> {
                            when (packet[2]) {
                                SB_CMD_KSB_GetFirmwareRevision -> {
                                    // Bytes 4 to 6 are masked to unsigned and packed into a 24-bit
                                    // revision; byte 3 is not used.
                                    SBfirmRevCode = ((packet[4].toInt() and 0xFF) * 0x10000) + ((packet[5].toInt() and 0xFF) * 0x100) + (packet[6].toInt() and 0xFF)
                                }

                                else -> {}
                            }
                        }

                        SB_CMD_PSP -> {
                            when (packet[2]) {
                                SB_FUNC_PSP_GetVariable -> {
                                    var value: Int
                                    // The value is byte 3 (high, signed) then byte 4 (low, made
                                    // unsigned), so 01 2C gives 300. The reply carries no variable
                                    // id, so it is routed by the id recorded from the request.
                                    if (packet[4] < 0) {
                                        value = packet[3] * 256 + (packet[4] + 256)
                                    } else {
                                        value = packet[3] * 256 + packet[4]
                                    }
                                    when (sb_psp_get_lastsendtype) {
                                        SB_FUNC_PSP_VAR_THROTTLE.toInt() -> {
                                            if (spdcallback != null) spdcallback!!.getSpeed(value)
                                            last_send_spd_value = value
                                        }

                                        SB_FUNC_PSP_VAR_DIRECTION.toInt() -> directioncallback?.getDirection(
                                            value
                                        )

                                        SB_FUNC_PSP_VAR_SYNC.toInt() -> synccallback?.getSync(value)
                                        SB_FUNC_PSP_VAR_BIAS.toInt() -> {
                                            if (biascallback != null) biascallback!!.getBias(value)
                                            last_send_bias_value = value
                                        }
                                    }
                                    // Cleared so that a later reply without a recorded request
                                    // reaches no listener.
                                    sb_psp_get_lastsendtype = 0
                                }

                                SB_FUNC_PSP_GetNumWhistle -> if (whistlecallback != null) {
                                    whistlecallback!!.getWhistleCount(
                                        packet[3]
                                            .toInt()
                                    )
                                }

                                SB_FUNC_PSP_GetWhistleSelect -> if (whistlecallback != null) {
                                    whistlecallback!!.getWhistleSelect(
                                        packet[3]
                                            .toInt()
                                    )
                                }

                                SB_FUNC_PSP_GetSoundIDString -> {
                                    // Packets of four bytes or fewer are ignored as carrying no
                                    // name.
                                    if (packet.size > 4) {
                                        val cutt_data = extractSoundcardName(packet)
                                        val card = String(cutt_data, Charset.forName("US-ASCII"))

                                        if (mStatusChangeCallback != null) {
                                            mStatusChangeCallback!!.notifySBCardName(card)
                                        }
                                    }
                                }

                                else -> {}
                            }

                        }

                        SB_CMD_AUD -> {
                            when (packet[2]) {
                                // Byte 3 is made unsigned, so FF is reported as 255.
                                SB_FUNC_AUD_GetMasterVolume -> if (volumecallback != null) if (packet[3] < 0) {
                                    volumecallback!!.getMainVolume(packet[3] + 256)
                                } else {
                                    volumecallback!!.getMainVolume(packet[3].toInt())
                                }

                                else -> {}
                            }
                        }

                        SB_CMD_ROM -> {
                            when (packet[2]) {
                                // Notifies and records only when the byte differs from
                                // last_sb_rom_status and a listener exists; with no listener the
                                // cache stays put, so a listener set later still receives the
                                // current status.
                                SB_FUNC_ROM_GetRomStatus -> if ((last_sb_rom_status != packet[3].toInt()) && (mStatusChangeCallback != null)) {
                                    mStatusChangeCallback!!.notifySBROMStatusChange(packet[3].toInt())
                                    last_sb_rom_status = packet[3].toInt()
                                }

                                else -> {}
                            }
                        }

                        SB_CMD_TRK -> {
                            when (packet[2]) {
                                // The set reply is answered by reading EDM back, which comes in
                                // through the GetEDM case below.
                                SB_FUNC_TRK_SetEDM -> getSBEdmStatus()

                                SB_FUNC_TRK_GetEDM -> edmCallBack?.EDMmodeCallbackListener(packet[3].toInt())

                                // Only changes notify. Overloaded maps to
                                // NOTIFY_INTERFACE_TRACK_SHORTCIRCUIT and Normal to
                                // NOTIFY_INTERFACE_TRACK_NORMAL; Limit or any other value is
                                // stored without notifying, so Normal after Limit still notifies.
                                SB_FUNC_TRK_GetTrackStatus ->
                                    if (sb_track_last_status != packet[3].toInt()) {
                                        if (packet[3].toInt() == SB_TRACK_STATUS_Overloaded) {
                                            if (mStatusChangeCallback != null) mStatusChangeCallback!!.notifyStatusChange(
                                                NOTIFY_INTERFACE_TRACK_SHORTCIRCUIT
                                            )
                                        } else if (packet[3].toInt() == SB_TRACK_STATUS_Normal) {
                                            if (mStatusChangeCallback != null) mStatusChangeCallback!!.notifyStatusChange(
                                                NOTIFY_INTERFACE_TRACK_NORMAL
                                            )
                                        }
                                        sb_track_last_status =
                                            packet[3].toInt()
                                    }

                                else -> {}
                            }
                        }

                        else -> {}
                    }
                }
            }

            // Matches packets laid out like the GetVariable requests from getSpeed, getDirection,
            // getBias and getSync for the current sound box, and stores byte 3, their variable id,
            // for the reply handler.
            override fun KSBSendbackListener(packet: ByteArray?, length: Int) {
                if (packet != null && packet[0] == soundbox_addr && packet[1] == SB_CMD_PSP.toByte() && packet[2] == SB_FUNC_PSP_GetVariable.toByte()) {
                    sb_psp_get_lastsendtype = packet[3].toInt()
                }
            }
        }

    /**
     * Skips the first three bytes (address, group, function) and copies from byte 3 up to, but not
     * including, the first zero at index 4 or later; with no zero it copies through the last byte.
     * For [a, 01, 06, 'A', 'B', 00, cs] the scan finds 00 at index 5 and returns the two bytes 'A'
     * 'B'. A zero at index 3 is not treated as the delimiter.
     */
    fun extractSoundcardName(packet: ByteArray): ByteArray {
        val offset = 3 // 最初に除外する要素数を指定
        val delimiter = 0x00.toByte() // 区切り文字
        var dynamicLength = packet.size // 抽出データの長さが未定なので初期値をセット
        for (i in offset + 1 until packet.size) {
            if (packet[i] == delimiter) {
                dynamicLength = i
                break
            }
        }
        val cutt_data = ByteArray(dynamicLength - offset)
        for (i in 0 until cutt_data.size) {
            cutt_data[i] = packet[i + offset]
        }
        return cutt_data
    }

    companion object {
        private const val DEBUG_MODE = false

        const val BPW_CMD_SetStatus: Byte = 0x13
        const val BPW_CMD_StorePINCode: Byte = 0xA2.toByte()

        const val BPW_CMD_DeviceSearch_Blink: Byte = 0xA1.toByte()

        /**
         * Declared as Int (-96) rather than Byte; writeDeviceName converts it back with toByte.
         */
        const val BPW_CMD_WriteDeviceName: Int = 0xA0.toByte().toInt()
        const val BPW_CMD_SelectPINCode: Byte = 0xA3.toByte()
        const val BPW_CMD_VerifyPINCode: Byte = 0xA4.toByte()
        const val BPW_CMD_GetStatus: Byte = 0x23
        const val BPW_CMD_GetSpeed: Byte = 0x22
        const val BPW_CMD_GetDirection: Byte = 0x21
        const val BPW_CMD_GetKSBAddr: Byte = 0x25
        const val BPW_CMD_SetSpeed: Byte = 0x12
        const val BPW_CMD_SetDirection: Byte = 0x11
        /**
         * Each reply opcode here is its request opcode plus 0x20, for example 0x23 and 0x43, 0xA4
         * and 0xC4.
         */
        const val BPW_CMD_RespStatus: Byte = 0x43
        const val BPW_CMD_RespSpeed: Byte = 0x42
        const val BPW_CMD_RespDirection: Byte = 0x41
        const val BPW_CMD_RespKSBAddr: Byte = 0x45

        const val BPW_CMD_Resp_WriteDeviceName: Byte = 0xC0.toByte()
        const val BPW_CMD_Resp_VerifyPINCode: Byte = 0xC4.toByte()

        /**
         * Command groups sent in byte 1 of KSB packets; function codes below are only unique
         * within a group, which is why replies dispatch on byte 1 before byte 2.
         */
        const val SB_CMD_KSB: Byte = 0x00
        const val SB_CMD_PSP: Byte = 0x01
        const val SB_CMD_AUD: Byte = 0x03
        const val SB_CMD_ROM: Byte = 0x04
        const val SB_CMD_TRK: Byte = 0x05
        const val SB_CMD_EVC: Byte = 0x07

        const val SB_CMD_KSB_GetDeviceType: Byte = 0x00
        const val SB_CMD_KSB_GetFirmwareRevision: Byte = 0x01

        const val SB_FUNC_PSP_GetVariable: Byte = 0x01
        /**
         * Several setter codes are their getter with bit 0x80 set, such as 0x01 and 0x81 or 0x04
         * and 0x84.
         */
        const val SB_FUNC_PSP_SetVariable: Byte = 0x81.toByte()
        const val SB_FUNC_PSP_VAR_NULL: Byte = 0x00
        /**
         * Variable ids placed in byte 3 of GetVariable and SetVariable packets and recorded by
         * KSBSendbackListener.
         */
        const val SB_FUNC_PSP_VAR_DIRECTION: Byte = 0x01
        const val SB_FUNC_PSP_VAR_THROTTLE: Byte = 0x02
        const val SB_FUNC_PSP_VAR_BIAS: Byte = 0x03
        const val SB_FUNC_PSP_VAR_BEMF: Byte = 0x04
        const val SB_FUNC_PSP_VAR_SYNC: Byte = 0x05
        const val SB_FUNC_PSP_VAR_CURRENT: Byte = 0x06

        const val SB_FUNC_PSP_GetSwitch: Byte = 0x00
        const val SB_FUNC_PSP_SetSwitch: Byte = 0x80.toByte()
        const val SB_FUNC_PSP_GetNumWhistle: Byte = 0x03
        const val SB_FUNC_PSP_GetWhistleSelect: Byte = 0x04
        const val SB_FUNC_PSP_SetWhistleSelect: Byte = 0x84.toByte()
        const val SB_FUNC_PSP_GetSoundIDString: Byte = 0x06
        const val SB_FUNC_PSP_GetSoundContainerType: Byte = 0x05

        const val SB_FUNC_AUD_GetMasterVolume: Byte = 0x00
        const val SB_FUNC_AUD_SetMasterVolume: Byte = 0x80.toByte()

        const val SB_FUNC_ROM_GetRomStatus: Byte = 0x00
        const val SB_FUNC_ROM_SetRomStatus: Byte = 0x80.toByte()

        const val SB_FUNC_TRK_GetDirection: Byte = 0x00
        const val SB_FUNC_TRK_GetThrottle: Byte = 0x01
        const val SB_FUNC_TRK_GetBias: Byte = 0x02
        const val SB_FUNC_TRK_GetTrackStatus: Byte = 0x03
        const val SB_FUNC_TRK_GetEDM: Byte = 0x04
        const val SB_FUNC_TRK_SetEDM: Byte = 0x80.toByte()
        /**
         * Values compared with byte 3 of a track status reply.
         */
        const val SB_TRACK_STATUS_Normal: Int = 0x00
        const val SB_TRACK_STATUS_Limit: Int = 0x01
        const val SB_TRACK_STATUS_Overloaded: Int = 0x02

        const val SB_FUNC_EVC_SetKnobsInputState: Byte = 0x80.toByte()

        /**
         * Codes sent to notifyStatusChange for status reply bits 0x01 (OFF) and 0x02 (ON).
         */
        const val SB_STAT_CHANGE_SoundContainer_OFF: Int = 0x00
        const val SB_STAT_CHANGE_SoundContainer_ON: Int = 0x01
        const val SB_STAT_CHANGE_SoundContainer_Error: Int = 0x02

        /**
         * Codes sent to notifyStatusChange from track status replies.
         */
        const val NOTIFY_INTERFACE_TRACK_NORMAL: Int = 0x00
        const val NOTIFY_INTERFACE_TRACK_SHORTCIRCUIT: Int = 0x01
    }
}
