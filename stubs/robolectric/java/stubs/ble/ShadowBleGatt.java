// Stand-in for the radio link to the BLE reader: Robolectric's BluetoothGatt shadow, plus handing each
// frame that the app writes to the characteristic to the BleReader at the far end, which answers
// with notifications.
package stubs.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowBleGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;

    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        BleReader reader = BleReader.at(gatt.getDevice().getAddress());
        if (written && reader != null) reader.onWrite(gatt, characteristic.getValue());
        return written;
    }
}
