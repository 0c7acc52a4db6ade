/*
 * STAND-IN for the BPW power unit, a device. It is not the real unit's firmware: it answers the
 * app's protocol (ASCII-hex frames over the unit's GATT service) from its own state, reached only
 * through Android's Bluetooth API as Robolectric shadows it. ShadowBpwGatt hands it the app's
 * writes. It advertises as "BPW1-<name>" with the BPW service UUID, and keeps what the app sent
 * for tests and the start to read.
 */
package bpwstandin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.util.UUID

class BpwUnit(
    val address: String,
    var name: String,
    /** Sound-box address 1-4, or 0 for a unit without a sound box. */
    val soundBoxAddr: Int = 0,
    /** The ID string of the sound card in the sound box. */
    var cardName: String = "",
    var storedPin: Int = 0,
    var rssi: Int = -60,
) {
    companion object {
        val SERVICE: UUID = UUID.fromString("dd3e0001-9649-43a8-880f-d7b0a0ae8bdb")
        val TX: UUID = UUID.fromString("dd3e0002-9649-43a8-880f-d7b0a0ae8bdb")
        val RX: UUID = UUID.fromString("dd3e0003-9649-43a8-880f-d7b0a0ae8bdb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val DEFAULT_NAME = "BPW"
        const val NOTIFY_SIZE = 20

        private val units = HashMap<String, BpwUnit>()

        fun find(address: String): BpwUnit? = synchronized(units) { units[address] }

        fun clearAll() = synchronized(units) { units.clear() }

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
    }

    // ---- the unit's state
    /** False: the unit accepts no connection and answers nothing. */
    @Volatile var answering = true
    /** False: the unit still relays and echoes sound-box commands, but the sound box does nothing and never answers. */
    @Volatile var soundBoxAnswers = true
    var selectedPin = 0
    var speed = 0
    var direction = 0
    var bias = 0
    var sync = 0
    var volume = 128
    var whistleCount = 3
    var whistleSelect = 0
    /** Bits 0-5: sound functions 1-6 switched on. */
    var functions = 0
    /** Every function switch the app sent: "<mask>:<value>". */
    val functionLog = ArrayList<String>()
    var romStatus = 1
    /** Track status: 0 normal, 2 short circuit. */
    var trackStatus = 0
    var edm = 0
    var firmwareRevision = 0x00011B
    var knobsInput = true
    var blinkCount = 0
    var recoveryCount = 0
    /** Every frame the app wrote, as text, for tests to read. */
    val received = ArrayList<String>()
    private val nameBuffer = ByteArrayOutputStream()
    private val gatts = ArrayList<BluetoothGatt>()
    private val pending = StringBuilder()

    val device: BluetoothDevice get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** Registers the unit at its address and lets it take GATT connections. */
    fun install(): BpwUnit {
        synchronized(units) { units[address] = this }
        shadowOf(device).setName("BPW1-$name")
        shadowOf(device).setGattConnectionInterceptor(ShadowBluetoothDevice.BluetoothGattConnectionInterceptor { onNewGatt(it) })
        return this
    }

    /** One advertisement: every running LE scan hears the unit's name, service UUID and RSSI. */
    fun advertise() {
        if (!answering) return
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (!adapter.isEnabled) return
        shadowOf(device).setName("BPW1-$name")
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), rssi, SystemClock.elapsedRealtimeNanos())
        for (callback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    private fun advertisingData(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 0x01, 0x06))
        out.write(17); out.write(0x07)
        // a 128-bit UUID goes least significant byte first
        out.write(java.nio.ByteBuffer.allocate(16).putLong(SERVICE.mostSignificantBits).putLong(SERVICE.leastSignificantBits).array().reversedArray())
        val nameBytes = "BPW1-$name".toByteArray()
        out.write(nameBytes.size + 1); out.write(0x09); out.write(nameBytes)
        return out.toByteArray()
    }

    private fun onNewGatt(gatt: BluetoothGatt) {
        if (!answering) return
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        rx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        synchronized(gatts) { gatts.add(gatt) }
        // the radio answers the connection request after the app has its BluetoothGatt
        Handler(Looper.getMainLooper()).post { if (answering) shadow.notifyConnection(address) }
    }

    /** The app wrote [value] to a characteristic of [gatt]. */
    fun onWrite(gatt: BluetoothGatt, uuid: UUID, value: ByteArray) {
        if (!answering || uuid != TX) return
        synchronized(this) {
            pending.append(String(value, Charsets.US_ASCII))
            while (true) {
                val start = pending.indexOfFirst { it == '<' || it == '\n' }
                if (start < 0) { pending.setLength(0); return }
                val end = pending.indexOf(if (pending[start] == '<') ">" else ":", start + 1)
                if (end < 0) { pending.delete(0, start); return }
                val frame = pending.substring(start, end + 1)
                pending.delete(0, end + 1)
                received.add(frame.replace("\n", "\\n"))
                val raw = decode(frame.substring(1, frame.length - 1)) ?: continue
                if (raw.isEmpty() || raw.fold(0) { x, b -> x xor (b.toInt() and 0xFF) } != 0) continue
                if (frame[0] == '<') bpwCommand(gatt, raw) else ksbCommand(gatt, frame, raw)
            }
        }
    }

    private fun decode(text: String): ByteArray? {
        if (text.length % 2 != 0) return null
        return ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toIntOrNull(16)?.toByte() ?: return null }
    }

    private fun u(b: Byte) = b.toInt() and 0xFF

    private fun withChecksum(vararg bytes: Int): ByteArray {
        val out = ByteArray(bytes.size + 1)
        var ck = 0
        for (i in bytes.indices) { out[i] = bytes[i].toByte(); ck = ck xor (bytes[i] and 0xFF) }
        out[bytes.size] = ck.toByte()
        return out
    }

    private fun bpwCommand(gatt: BluetoothGatt, raw: ByteArray) {
        val op = u(raw[0])
        val reply: ByteArray? = when (op) {
            0x23 -> withChecksum(0x43, 0x01, 0x00, if (soundBoxAddr != 0) 0x04 else 0x00)
            0x25 -> withChecksum(0x45, soundBoxAddr)
            0x22 -> withChecksum(0x42, speed and 0xFF, (speed shr 8) and 0xFF)
            0x21 -> withChecksum(0x41, direction)
            0x12 -> { speed = u(raw[1]) or (u(raw[2]) shl 8); withChecksum(0x42, u(raw[1]), u(raw[2])) }
            0x11 -> { direction = if (u(raw[1]) != 0) 1 else 0; withChecksum(0x41, direction) }
            0x13 -> { recoveryCount++; trackStatus = 0; withChecksum(0x43, 0x01, 0x00, if (soundBoxAddr != 0) 0x04 else 0x00) }
            0xA0 -> { writeName(u(raw[1]), raw.copyOfRange(2, 6)); withChecksum(0xC0, u(raw[1])) }
            0xA1 -> { blinkCount++; withChecksum(0xC1) }
            0xA2 -> { storedPin = u(raw[1]) or (u(raw[2]) shl 8); withChecksum(0xC2) }
            0xA3 -> { selectedPin = u(raw[1]) or (u(raw[2]) shl 8); withChecksum(0xC3) }
            0xA4 -> withChecksum(0xC4, if (selectedPin == storedPin) 1 else 0)
            else -> null
        }
        if (reply != null) notify(gatt, "<" + hex(reply) + ">")
    }

    private fun writeName(mode: Int, chunk: ByteArray) {
        when (mode) {
            0xFE -> nameBuffer.reset()
            0xFF -> {
                val bytes = nameBuffer.toByteArray().takeWhile { it != 0xFF.toByte() && it != 0.toByte() }.toByteArray()
                name = if (bytes.isEmpty()) DEFAULT_NAME else String(bytes, Charsets.UTF_8)
                shadowOf(device).setName("BPW1-$name")
            }
            in 0..7 -> nameBuffer.write(chunk)
        }
    }

    private fun ksbCommand(gatt: BluetoothGatt, frame: String, raw: ByteArray) {
        if (soundBoxAddr == 0 || u(raw[0]) != soundBoxAddr || raw.size < 4) return
        notify(gatt, frame)   // the BPW relays the command to the sound box and echoes it
        if (!soundBoxAnswers) return
        val a = soundBoxAddr
        val ack = withChecksum(a)
        fun value16(v: Int) = withChecksum(a, 0x01, 0x01, (v shr 8) and 0xFF, v and 0xFF)
        val reply: ByteArray? = when (u(raw[1]) to u(raw[2])) {
            0x00 to 0x01 -> withChecksum(a, 0x00, 0x01, 0x00, (firmwareRevision shr 16) and 0xFF, (firmwareRevision shr 8) and 0xFF, firmwareRevision and 0xFF)
            0x01 to 0x01 -> when (u(raw[3])) {
                0x01 -> value16(direction)
                0x02 -> value16(speed)
                0x03 -> value16(bias)
                0x05 -> value16(sync)
                else -> null
            }
            0x01 to 0x81 -> {
                val v = (u(raw[4]) shl 8) or u(raw[5])
                when (u(raw[3])) {
                    0x01 -> direction = v
                    0x02 -> speed = v
                    0x03 -> bias = v
                    0x05 -> sync = v
                }
                ack
            }
            0x01 to 0x03 -> withChecksum(a, 0x01, 0x03, whistleCount)
            0x01 to 0x04 -> withChecksum(a, 0x01, 0x04, whistleSelect)
            0x01 to 0x84 -> { whistleSelect = u(raw[3]); ack }
            0x01 to 0x06 -> withChecksum(*(intArrayOf(a, 0x01, 0x06) + cardName.toByteArray(Charsets.US_ASCII).map { u(it) } + 0x00))
            0x01 to 0x80 -> {
                val mask = (u(raw[3]) shl 8) or u(raw[4])
                val value = (u(raw[5]) shl 8) or u(raw[6])
                functions = (functions and mask.inv()) or (value and mask)
                functionLog.add("$mask:$value")
                ack
            }
            0x03 to 0x00 -> withChecksum(a, 0x03, 0x00, volume)
            0x03 to 0x80 -> { volume = u(raw[3]); ack }
            0x04 to 0x00 -> withChecksum(a, 0x04, 0x00, romStatus)
            0x04 to 0x80 -> { romStatus = u(raw[3]); ack }
            0x05 to 0x03 -> withChecksum(a, 0x05, 0x03, trackStatus)
            0x05 to 0x04 -> withChecksum(a, 0x05, 0x04, edm)
            0x05 to 0x80 -> { edm = u(raw[3]); withChecksum(a, 0x05, 0x80, edm) }
            0x07 to 0x80 -> { knobsInput = u(raw[3]) == 0x1B; ack }
            else -> null
        }
        if (reply != null) notify(gatt, " " + hex(reply) + ".")
    }

    /** Sends [text] as notifications of RX, at most NOTIFY_SIZE bytes each. */
    private fun notify(gatt: BluetoothGatt, text: String) {
        val shadow = shadowOf(gatt)
        val rx = gatt.getService(SERVICE)?.getCharacteristic(RX) ?: return
        val callback = shadow.gattCallback ?: return
        val bytes = text.toByteArray(Charsets.US_ASCII)
        var pos = 0
        while (pos < bytes.size) {
            val chunk = bytes.copyOfRange(pos, minOf(bytes.size, pos + NOTIFY_SIZE))
            callback.onCharacteristicChanged(gatt, rx, chunk)
            pos += NOTIFY_SIZE
        }
    }

    /** Drops every GATT connection, as when the unit is switched off. */
    fun dropConnections() {
        val list = synchronized(gatts) { gatts.toList().also { gatts.clear() } }
        for (gatt in list) shadowOf(gatt).notifyDisconnection(address)
    }
}
