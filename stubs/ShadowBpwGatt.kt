/*
 * Part of the STAND-IN for the BPW power unit: a Robolectric shadow of BluetoothGatt that hands
 * the app's characteristic writes to the stand-in unit at the device's address and answers RSSI
 * reads with the unit's signal level. Listed in src/test/resources/robolectric.properties.
 */
package bpwstandin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class ShadowBpwGatt : ShadowBluetoothGatt() {

    @RealObject
    private lateinit var gatt: BluetoothGatt

    @Implementation(minSdk = 33)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val result = super.writeCharacteristic(characteristic, value, writeType)
        if (result == BluetoothStatusCodes.SUCCESS) BpwUnit.find(gatt.device.address)?.onWrite(gatt, characteristic.uuid, value.copyOf())
        return result
    }

    @Implementation
    override fun readRemoteRssi(): Boolean {
        BpwUnit.find(gatt.device.address)?.let { setRssi(it.rssi) }
        return super.readRemoteRssi()
    }
}
