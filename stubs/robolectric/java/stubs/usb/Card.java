// Stand-in for the cards that a test puts on a USB reader's field (no vendor part): a plain IC card
// (UID only), an M1 card (UID and a data block), an LCT transit card and a social security card
// (ISO 14443-4 cards with a card number), and a resident ID card (an IdCardHolder's sectors, with a
// DN and UID made from the id number; it proves itself and checks the reader with the key scheme that
// the decode server stand-in shares). Each answers the APDUs that the readers pass on, from the data
// it was made with.
package stubs.usb;

import stubs.server.DecodeServer;
import stubs.server.IdCardHolder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public final class Card {
    public enum Kind { ID, IC, M1, LCT, SB }

    final Kind kind;
    final byte[] uid;
    /** M1: the data block; LCT: the 8-byte card number; SB: the 13-byte card number. */
    final byte[] data;

    /** ID card: DN, then the sectors 11 (identity), 12 (text), 13 (photo), 21 (fingerprint, none here). */
    final byte[] dn, identity, text, photo, fingerprint;
    private byte[] random = new byte[8];
    private volatile boolean authenticated;

    private Card(Kind kind, byte[] uid, byte[] data) {
        this(kind, uid, data, null, null, null, null, null);
    }

    private Card(Kind kind, byte[] uid, byte[] data, byte[] dn, byte[] identity, byte[] text, byte[] photo, byte[] fingerprint) {
        this.kind = kind;
        this.uid = uid;
        this.data = data;
        this.dn = dn;
        this.identity = identity;
        this.text = text;
        this.photo = photo;
        this.fingerprint = fingerprint;
    }

    public static Card idCard(IdCardHolder h) {
        return new Card(Kind.ID, Arrays.copyOf(digest("uid", h.id), 8), new byte[0], digest("dn", h.id),
                Arrays.copyOf(Card.cat(digest("id1", h.id), digest("id2", h.id), digest("id3", h.id), digest("id4", h.id),
                        digest("id5", h.id), digest("id6", h.id), digest("id7", h.id)), 0xD6),
                h.toTextSector(), h.toPhotoSector(), new byte[1024]);
    }

    /** The ID card's sector (0x11, 0x12, 0x13, 0x21), readable once the reader has passed external authentication. */
    byte[] sector(int id) {
        if (kind != Kind.ID || !authenticated) return null;
        return id == 0x11 ? identity : id == 0x12 ? text : id == 0x13 ? photo : id == 0x21 ? fingerprint : null;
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
        if (kind == Kind.ID) return idApdu(ins, Arrays.copyOfRange(a, Math.min(a.length, 7), a.length));
        if (kind == Kind.LCT && ins == 0xA4) return sw(new byte[0], 0x9000);
        if (kind == Kind.LCT && ins == 0xB0 && (a[2] & 0xFF) == 0x85) return sw(lctFile(), 0x9000);
        return sw(new byte[0], kind == Kind.LCT ? 0x6A82 : 0x6D00);
    }

    /** 80 88 internal authenticate (+ challenge), 00 84 get challenge, 80 82 external authenticate (+ cryptogram). */
    private synchronized byte[] idApdu(int ins, byte[] eight) {
        if (ins == 0x88 && eight.length == 8) return sw(DecodeServer.internalAuth(dn, eight), 0x9000);
        if (ins == 0x84) {
            new SecureRandom().nextBytes(random);
            authenticated = false;
            return sw(random.clone(), 0x9000);
        }
        if (ins == 0x82) {
            authenticated = Arrays.equals(eight, DecodeServer.externalAuth(dn, random));
            return sw(new byte[0], authenticated ? 0x9000 : 0x6300);
        }
        return sw(new byte[0], 0x6D00);
    }

    private static byte[] digest(String label, String id) {
        try {
            return MessageDigest.getInstance("SHA-256").digest((label + id).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
