// Stand-in for the SAM serial module (ReadCardSamSerialport's device): answers the AA AA AA 96 69
// frames of com.vallerex.local.sam.usb.SamCmd (length, command, parameter, XOR check) with status
// 90 / 9F or an error status, and the AA .. BB frame that reads an ISO 14443 A card's id. An ID
// card's text and photo files are its holder's (stubs.server.IdCardHolder), handed over as read
// from the card (the SDK decodes them locally). After a read the ID card is not found again until presented anew.
package stubs.serial;

import stubs.server.IdCardHolder;

import java.util.Arrays;

public final class SamSerialModule extends SerialDevice {
    private static final byte[] HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private byte[] text, photo, icId;
    private boolean found, selected;

    public SamSerialModule(SerialLink link) {
        super(link);
        start();
    }

    public synchronized void presentIdCard(IdCardHolder holder) {
        text = holder.toTextSector();
        photo = holder.toPhotoSector();
        icId = null;
        found = true;
        selected = false;
    }

    /** An ISO 14443 A card with a 4-byte id. */
    public synchronized void presentIcCard(byte[] id) {
        text = null;
        icId = id;
        found = false;
    }

    @Override
    synchronized int handle(byte[] in) {
        if (in[0] != (byte) 0xAA) return 1;
        if (in.length < 3) return 0;
        if (in[1] != (byte) 0xAA) { // AA, length(2), command, parameters, check, BB
            int size = 5 + ((in[1] & 0xFF) << 8 | in[2] & 0xFF);
            if (in.length < size) return 0;
            if (in[3] == 0x25) send(icFrame(icId == null ? new byte[]{0x25, 1} : concat(new byte[]{0x25, 0}, icId)));
            return size;
        }
        if (in.length < 7) return 0;
        int size = 7 + ((in[5] & 0xFF) << 8 | in[6] & 0xFF);
        if (in.length < size) return 0;
        byte[] f = Arrays.copyOf(in, size);
        if (!Arrays.equals(Arrays.copyOf(f, 5), HEAD)) return 1;
        if (xor(f, 5, size - 1) != f[size - 1]) {
            send(reply(0x10));
        } else {
            send(answer((f[7] & 0xFF) << 8 | f[8] & 0xFF));
        }
        return size;
    }

    private byte[] answer(int cmd) {
        switch (cmd) {
            case 0x10FF: // field reset
            case 0x11FF: // module status
                return reply(0x90);
            case 0x2001: // find card
                return found ? reply(0x9F, new byte[4]) : reply(0x80);
            case 0x2002: // select card
                selected = found;
                return found ? reply(0x90, new byte[8]) : reply(0x81);
            case 0x3001: // read text and photo
                if (!selected) return reply(0x41);
                found = selected = false;
                return reply(0x90, concat(new byte[]{1, 0, 4, 0}, concat(text, photo)));
            default:
                return reply(0x21);
        }
    }

    /** AA AA AA 96 69, length, 00 00 status, data, XOR of length to data. */
    private static byte[] reply(int status, byte[]... data) {
        byte[] body = concat(new byte[]{0, 0, (byte) status}, data.length > 0 ? data[0] : new byte[0]);
        int len = body.length + 1;
        byte[] f = concat(HEAD, concat(new byte[]{(byte) (len >> 8), (byte) len}, concat(body, new byte[1])));
        f[f.length - 1] = xor(f, 5, f.length - 1);
        return f;
    }

    /** AA, length(2), data, XOR of length and data, BB. */
    private static byte[] icFrame(byte[] data) {
        byte[] f = concat(new byte[]{(byte) 0xAA, (byte) (data.length >> 8), (byte) data.length}, concat(data, new byte[]{0, (byte) 0xBB}));
        f[f.length - 2] = xor(f, 1, f.length - 2);
        return f;
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) x ^= b[i];
        return x;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
