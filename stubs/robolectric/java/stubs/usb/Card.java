// Stand-in for the cards that a test puts on a USB reader's field (no vendor part): a plain IC card
// (UID only), an M1 card (UID and a data block), an LCT transit card and a social security card
// (ISO 14443-4 cards with a card number), and a resident ID card. Each answers the APDUs that the
// readers pass on, from the data it was made with.
package stubs.usb;

import java.util.Arrays;

public final class Card {
    public enum Kind { ID, IC, M1, LCT, SB }

    final Kind kind;
    final byte[] uid;
    /** M1: the data block; LCT: the 8-byte card number; SB: the 13-byte card number. */
    final byte[] data;

    private Card(Kind kind, byte[] uid, byte[] data) {
        this.kind = kind;
        this.uid = uid;
        this.data = data;
    }

    public static Card ic(String uidHex) { return new Card(Kind.IC, hex(uidHex), new byte[0]); }

    public static Card m1(String uidHex, String blockHex) { return new Card(Kind.M1, hex(uidHex), hex(blockHex)); }

    /** numberHex: 16 hex digits; digits 5..8 give the kind ("6604" student, "6605" senior, "66xx" plain). */
    public static Card lct(String uidHex, String numberHex) { return new Card(Kind.LCT, hex(uidHex), hex(numberHex)); }

    /** numberHex: 26 hex digits (13 bytes). */
    public static Card socialSecurity(String uidHex, String numberHex) { return new Card(Kind.SB, hex(uidHex), hex(numberHex)); }

    /** SAK of the card's type A answer: 0x20 for ISO 14443-4 cards, 0x08 for memory cards. */
    int sak() { return kind == Kind.LCT || kind == Kind.SB ? 0x20 : 0x08; }

    /** The LCT card's public file (SFI 05): issuer code (8 bytes, blank) then the card number. */
    byte[] lctFile() { return cat(new byte[8], data); }

    /** The card's answer (data + SW1 SW2) to an ISO 7816 APDU. */
    byte[] apdu(byte[] a) {
        int ins = a.length > 1 ? a[1] & 0xFF : 0;
        if (kind == Kind.LCT && ins == 0xA4) return sw(new byte[0], 0x9000);
        if (kind == Kind.LCT && ins == 0xB0 && (a[2] & 0xFF) == 0x85) return sw(lctFile(), 0x9000);
        return sw(new byte[0], kind == Kind.LCT ? 0x6A82 : 0x6D00);
    }

    static byte[] sw(byte[] data, int sw) { return cat(data, new byte[]{(byte) (sw >> 8), (byte) sw}); }

    static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, out, n, p.length); n += p.length; }
        return out;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static byte[] pad(byte[] b, int n) { return Arrays.copyOf(b, n); }
}
