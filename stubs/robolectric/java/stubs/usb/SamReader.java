// Stand-in for the SAM ID-card reader (vendor 1024, product 50010) that SamUsbDevice drives for
// ReadCardSamUsb: its security module reads the ID card itself. Frames AA AA AA 96 69 LEN(2) CMD PARAM
// CHK in, replies AA AA AA 96 69 LEN(2) SW1 SW2 SW3 DATA CHK (SW3 90 done, 9F card found, other codes
// for no card), the read giving the text and photo sectors of the ID card on its field.
package stubs.usb;

import android.hardware.usb.UsbConstants;

public class SamReader extends UsbReader {
    public SamReader() {
        super(1024, 50010, UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_ENDPOINT_XFER_BULK);
    }

    @Override
    protected void handle(byte[] f) {
        if (f.length < 10 || f[3] != (byte) 0x96 || f[4] != 0x69) return;
        Card c = card;
        boolean id = c != null && c.kind == Card.Kind.ID;
        int cmd = ((f[7] & 0xFF) << 8) | (f[8] & 0xFF);
        switch (cmd) {
            case 0x11FF: case 0x10FF: answer(0x90, new byte[0]); return;          // module status, field reset
            case 0x2001: answer(id ? 0x9F : 0x80, new byte[4]); return;           // find card
            case 0x2002: answer(id ? 0x90 : 0x81, new byte[id ? 8 : 0]); return;  // select card
            case 0x3001:                                                          // read text and photo
                answer(id ? 0x90 : 0x41, id ? Card.cat(new byte[]{1, 0, 4, 0}, c.text, c.photo) : new byte[0]);
                return;
            default: answer(0x21, new byte[0]);
        }
    }

    private void answer(int sw3, byte[] data) {
        int len = 3 + data.length + 1;
        byte[] frame = Card.cat(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, (byte) (len >> 8), (byte) len, 0, 0, (byte) sw3}, data, new byte[1]);
        byte chk = 0;
        for (int i = 5; i < frame.length - 1; i++) chk ^= frame[i];
        frame[frame.length - 1] = chk;
        reply(frame);
    }
}
