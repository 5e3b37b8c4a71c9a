// Stand-in for the XZKJ HID card reader (vendor 1155, product 12322) that UsbHidDeviceXZKJ drives for
// ReadCardUsbXZKJ: frames 06 02 LEN(2) CMD(2) DATA BCC 03 in, replies 06 02 LEN(2) 00 00 DATA BCC 03
// (status 00 01 when it cannot answer) in 64-byte reports, from the reader's firmware version and
// serial and from the ID card on its field (UID, DN, APDUs passed to the card, sectors).
package stubs.usb;

import android.hardware.usb.UsbConstants;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class XzkjReader extends UsbReader {
    private final byte[] firmware, serial;
    private volatile int beeps;

    /** firmware: the version text; serialHex: the reader's serial number in hex. */
    public XzkjReader(String firmware, String serialHex) {
        super(1155, 12322, UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT);
        this.firmware = firmware.getBytes(StandardCharsets.UTF_8);
        this.serial = Card.hex(serialHex);
    }

    /** How many times the reader played its sound. */
    public int beeps() { return beeps; }

    @Override
    protected void handle(byte[] f) {
        if (f.length < 8 || f[0] != 6 || f[1] != 2) return;
        int len = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
        int cmd = f[5] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 6, 4 + len);
        Card c = card;
        boolean id = c != null && c.kind == Card.Kind.ID;
        switch (cmd) {
            case 0x02: answer(firmware); return;
            case 0x0C: answer(serial); return;
            case 0x03: if (data[0] == 2) beeps++; return;
            case 0x06: answer(id ? c.uid : null); return;
            case 0x07: answer(id ? c.dn : null); return;
            case 0x05: answer(id ? c.apdu(data) : null); return;
            case 0x0A: answer(id ? c.sector(data[0] & 0xFF) : null); return;
            default: answer(null);
        }
    }

    /** Status 00 00 and the data, or 00 01 and none when data is null. */
    private void answer(byte[] data) {
        byte[] body = Card.cat(new byte[]{0, (byte) (data == null ? 1 : 0)}, data == null ? new byte[0] : data);
        byte bcc = 0;
        for (byte b : body) bcc ^= b;
        byte[] frame = Card.cat(new byte[]{6, 2, (byte) (body.length >> 8), (byte) body.length}, body, new byte[]{bcc, 3});
        for (int i = 0; i < frame.length; i += 64) reply(Arrays.copyOf(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 64)), 64));
    }
}
