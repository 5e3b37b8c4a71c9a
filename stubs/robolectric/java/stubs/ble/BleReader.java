// Stand-in for the BLE ID-card reader (the CSHT_BLE_02 kind that Ble2Manager talks to), built on
// Robolectric's Bluetooth shadows: an LE device that advertises its name and a scan record to the
// LeScanCallbacks registered with the adapter, accepts a GATT connection, offers one service with a
// write/notify characteristic, and answers each written A5 5A frame with notifications computed from
// the card data that the test gives (uid, dn, sectors; or icId for an IC card).
package stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleReader {
    /** The device's own GATT layout: a service with one characteristic for writes and notifications. */
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Notification payload per frame; longer replies go out in parts ending 63 10. */
    private static final int CHUNK = 500;
    private static final Map<String, BleReader> READERS = new HashMap<>();

    public final String name;
    public final String address;
    public int rssi = -60;
    /** Card on the reader: an ID card (uid, dn, sectors by id 0x11..0x21) or an IC card (icId); null fields = absent. */
    public byte[] uid, dn, icId;
    public final Map<Integer, byte[]> sectors = new HashMap<>();
    /** A RuntimeException that the app's callback threw: the Bluetooth stack (a oneway binder call) logs and drops it. */
    public RuntimeException callbackError;
    public BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic =
            new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

    public BleReader(String name, String address) {
        this.name = name;
        this.address = address;
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
    }

    static BleReader at(String address) {
        synchronized (READERS) {
            return READERS.get(address);
        }
    }

    /** Advertising data: flags (LE general discoverable, no BR/EDR) and the complete local name. */
    public byte[] scanRecord() {
        byte[] n = name.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    /** One advertisement, seen by every LeScanCallback that is scanning now. */
    public void advertise(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (device == null) {
            device = adapter.getRemoteDevice(address);
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(name);
            shadow.setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> accept(gatt)));
            synchronized (READERS) {
                READERS.put(address, this);
            }
        }
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            deliver(() -> callback.onLeScan(device, rssi, scanRecord()));
        }
    }

    /** The link comes up after connectGatt has returned, as on a real stack. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        deliver(() -> shadow.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private void deliver(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            Log.w("BleReader", "exception from the app's Bluetooth callback", e);
            callbackError = e;
        }
    }

    /** A frame written to the characteristic: A5 5A, length (2), command (2) + data, XOR of command + data, 05. */
    void onWrite(BluetoothGatt gatt, byte[] frame) {
        if (frame == null || frame.length < 7 || frame[0] != (byte) 0xA5 || frame[1] != 0x5A
                || frame[frame.length - 1] != 0x05) return;
        int len = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        if (len < 2 || frame.length != len + 6) return;
        byte[] body = Arrays.copyOfRange(frame, 4, 4 + len);
        if (xor(body) != frame[frame.length - 2]) return;
        byte[] data = Arrays.copyOfRange(body, 2, body.length);
        byte[] reply = answer(((body[0] & 0xFF) << 8) | (body[1] & 0xFF), data);
        if (reply == null) return; // no card or unknown command: the reader stays silent
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        for (int off = 0; ; off += CHUNK) {
            boolean last = reply.length - off <= CHUNK;
            byte[] part = Arrays.copyOfRange(reply, off, last ? reply.length : off + CHUNK);
            characteristic.setValue(replyFrame(part, last ? new byte[] {(byte) 0x90, 0} : new byte[] {0x63, 0x10}));
            deliver(() -> shadowGatt.getGattCallback().onCharacteristicChanged(gatt, characteristic));
            if (last) return;
        }
    }

    /** Reply data for a command (LocalCmdBLE, LocalCmd.CMD_CloseAutoScan), or null when there is none. */
    private byte[] answer(int cmd, byte[] data) {
        switch (cmd) {
            case 0x0100: // close auto scan
            case 0x1002: // voice
            case 0x2005: // external authentication
                return new byte[0];
            case 0x2001: return uid;
            case 0x3001: return uid == null ? icId : null;
            case 0x2002: return dn;
            case 0x2004: { // random number
                byte[] r = new byte[8];
                new SecureRandom().nextBytes(r);
                return r;
            }
            case 0x2003: { // internal authentication: the card's code over its dn and the challenge
                if (dn == null) return null;
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(dn);
                    return Arrays.copyOf(md.digest(data), 8);
                } catch (Exception e) {
                    return null;
                }
            }
            case 0x2006: return data.length == 1 ? sectors.get(data[0] & 0xFF) : null;
            default: return null;
        }
    }

    /** A5 5A, length (status + data), status 00 00, data + flag, XOR of data + flag, 05. */
    private static byte[] replyFrame(byte[] part, byte[] flag) {
        byte[] d = Arrays.copyOf(part, part.length + 2);
        System.arraycopy(flag, 0, d, part.length, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xA5);
        out.write(0x5A);
        out.write((d.length + 2) >> 8);
        out.write(d.length + 2);
        out.write(0);
        out.write(0);
        out.write(d, 0, d.length);
        out.write(xor(d));
        out.write(0x05);
        return out.toByteArray();
    }

    private static byte xor(byte[] b) {
        byte x = 0;
        for (byte v : b) x ^= v;
        return x;
    }
}
