// Stand-in for the HID card reader (vendor 49686, product 258) that UsbHidDevice drives for
// ReadCardUsb and ReadCardUsb_TC: 64-byte reports, command byte first, replies "command 00 ..."
// built from the reader's serial and firmware version and from the card on its field (an ID card's
// DN, authentication and sectors, relayed by the SDK to the decode server). It scans
// automatically after 01 01 (one report per card put on the field), relays F1 frames to an
// ISO 14443-4 card, and takes a firmware upgrade (01 03 + line count, then one line per report).
package stubs.usb;

import android.hardware.usb.UsbConstants;

import stubs.server.DecodeServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HidReader extends UsbReader {
    private final byte[] serial;
    private final int version;
    private final List<String> firmware = new CopyOnWriteArrayList<>();
    private volatile boolean scanning, reported;
    private volatile int upgradeLines, beeps;

    /** serialHex: 12 hex digits; version: the firmware version, read back as 4 hex digits. */
    public HidReader(String serialHex, int version) {
        super(49686, 258, UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT);
        this.serial = Card.hex(serialHex);
        this.version = version;
    }

    /** The firmware lines written by the last upgrade. */
    public List<String> firmware() { return firmware; }

    /** How many times the reader beeped. */
    public int beeps() { return beeps; }

    @Override
    protected void cardPresented(Card c) {
        reported = false;
        if (scanning) reportCard();
    }

    @Override
    protected void handle(byte[] f) {
        if (upgradeLines > 0) {
            int end = 0;
            while (end < f.length && f[end] != 0) end++;
            firmware.add(new String(f, 0, end, StandardCharsets.UTF_8));
            if (--upgradeLines == 0) reply(report(new byte[]{'o', 'k'}));
            return;
        }
        Card c = card;
        int cmd = f[0] & 0xFF;
        switch (cmd) {
            case 0x01:
                if (f[1] == 3) {
                    upgradeLines = ((f[2] & 0xFF) << 24) | ((f[3] & 0xFF) << 16) | ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
                    firmware.clear();
                    return;
                }
                scanning = f[1] == 1;
                reply(report(new byte[]{1, 0}));
                if (scanning) reportCard();
                return;
            case 0x64: reply(report(new byte[]{0x64, 0, (byte) (version >> 8), (byte) version})); return;
            case 0x30: reply(report(new byte[]{0x30, 0}, serial)); return;
            case 0x65: beeps++; return;
            case 0x66: scanning = false; clearReplies(); return;
            case 0x0C:
                reply(c != null && c.kind == Card.Kind.ID ? report(new byte[]{0x0C, 0}, c.uid) : report(new byte[]{0x0C, 1}));
                return;
            case 0x0D:
                reply(typeA(c) ? report(new byte[]{0x0D, 0, (byte) c.sak(), (byte) c.uid.length}, c.uid) : report(new byte[]{0x0D, 1}));
                return;
            case 0x02: reply(report(c != null && c.kind == Card.Kind.M1 ? c.data : new byte[0])); return;
            case 0x14:
                reply(c != null && c.kind == Card.Kind.SB ? report(new byte[]{0x14, 0}, Card.pad(c.uid, 6), c.data) : report(new byte[]{0x14, 1}));
                return;
            case 0x15:
                reply(c != null && c.kind == Card.Kind.LCT ? report(new byte[]{0x15, 0, (byte) 0x90, 0}, c.lctFile()) : report(new byte[]{0x15, 1}));
                return;
            case 0xF1: passThrough(c, f); return;
            case 0x06: reply(c != null && c.kind == Card.Kind.ID ? report(new byte[]{6, 0}, c.dn) : report(new byte[]{0, 0})); return;
            case 0x07: // internal authentication with the server's challenge, then the card's own challenge
                if (c == null || c.kind != Card.Kind.ID) { reply(report(new byte[]{0, 0})); return; }
                byte[] answer = c.apdu(Card.cat(DecodeServer.INTERNAL_AUTH, Arrays.copyOfRange(f, 1, 9)));
                byte[] random = c.apdu(new byte[]{0, (byte) 0x84, 0, 0, 8});
                reply(report(new byte[]{7, 0}, Arrays.copyOf(answer, 8), Arrays.copyOf(random, 8)));
                return;
            case 0x08: // external authentication with the server's cryptogram
                byte[] sw = c == null ? new byte[]{0, 0} : c.apdu(Card.cat(DecodeServer.EXTERNAL_AUTH, Arrays.copyOfRange(f, 1, 9)));
                reply(report(new byte[]{8, (byte) (sw[0] == (byte) 0x90 ? 0 : 1)}));
                return;
            case 0x0B: // sector read: 0B ID LEN_H LEN_L; "ER" when the card does not give it
                byte[] sector = c == null ? null : c.sector(f[1] & 0xFF);
                replyLong(sector != null ? sector : Arrays.copyOf(new byte[]{0x45, 0x52}, ((f[2] & 0xFF) << 8) | (f[3] & 0xFF)));
                return;
            default: reply(report(new byte[]{(byte) cmd, 1}));
        }
    }

    /** F1 LEN PCB CID APDU -> F1 00 LEN PCB CID answer, or F1 01 when no ISO 14443-4 card answers. */
    private void passThrough(Card c, byte[] f) {
        if (c == null || c.sak() != 0x20) { reply(report(new byte[]{(byte) 0xF1, 1})); return; }
        int len = f[1] & 0xFF;
        if ((f[2] & 0xFF) == 0xE0) { // RATS: the card's answer to select
            reply(report(new byte[]{(byte) 0xF1, 0, 5, 5, 0x78, (byte) 0x80, 0x70, 0x02}));
            return;
        }
        byte[] answer = c.apdu(Arrays.copyOfRange(f, 4, 2 + len));
        reply(report(new byte[]{(byte) 0xF1, 0, (byte) (answer.length + 2), f[2], f[3]}, answer));
    }

    private static boolean typeA(Card c) { return c != null && c.kind != Card.Kind.ID; }

    /** One report per card put on the field: 01 10 08 UID for an ID card, 01 01 LEN UID for type A. */
    private void reportCard() {
        Card c = card;
        if (c == null || reported) return;
        reported = true;
        reply(report(new byte[]{1, (byte) (c.kind == Card.Kind.ID ? 0x10 : 1), (byte) c.uid.length}, c.uid));
    }

    /** Data longer than one report goes out 60 bytes a report, as UsbHidDevice.usbReadMsg2 reads it. */
    protected void replyLong(byte[] data) {
        for (int i = 0; i < data.length; i += 60) reply(report(Arrays.copyOfRange(data, i, Math.min(data.length, i + 60))));
    }

    static byte[] report(byte[]... parts) { return Arrays.copyOf(Card.cat(parts), 64); }
}
