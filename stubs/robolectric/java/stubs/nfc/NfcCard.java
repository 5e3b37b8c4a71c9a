// Stand-in for a contactless card held to the phone (no device here): the card side of the NFC
// link. A card makes its Tag with Android's own Tag (as the NFC service would), and the
// ShadowNfcB / ShadowNfcIsoDep shadows hand every APDU sent to that tag to the card's answer().
package stubs.nfc;

import android.nfc.Tag;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class NfcCard {
    private static final Map<String, NfcCard> IN_FIELD = new ConcurrentHashMap<>();

    public final byte[] uid;

    protected NfcCard(byte[] uid) {
        this.uid = uid;
    }

    /** TagTechnology ids of this card, with their extras. */
    protected abstract int[] techs();

    protected abstract Bundle[] techExtras();

    /** The card's reply (data and status word) to one APDU. */
    protected abstract byte[] answer(byte[] apdu);

    /** The tag that the NFC service reports for this card; the card enters the field. */
    public Tag tag() {
        IN_FIELD.put(Arrays.toString(uid), this);
        return Tag.createMockTag(uid, techs(), techExtras(), 0L);
    }

    static byte[] transceive(Tag tag, byte[] apdu) throws java.io.IOException {
        NfcCard card = IN_FIELD.get(Arrays.toString(tag.getId()));
        if (card == null) {
            throw new android.nfc.TagLostException("Tag was lost.");
        }
        synchronized (card) {
            return card.answer(apdu);
        }
    }

    static Bundle nfcA() {
        Bundle b = new Bundle();
        b.putShort(android.nfc.tech.NfcA.EXTRA_SAK, (short) 0x20);
        b.putByteArray(android.nfc.tech.NfcA.EXTRA_ATQA, new byte[] {0x04, 0x00});
        return b;
    }

    static Bundle isoDep(byte[] historicalBytes) {
        Bundle b = new Bundle();
        b.putByteArray(android.nfc.tech.IsoDep.EXTRA_HIST_BYTES, historicalBytes);
        return b;
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    static byte[] sw(int sw1, int sw2) {
        return new byte[] {(byte) sw1, (byte) sw2};
    }

    static final byte[] OK = sw(0x90, 0x00);

    static boolean startsWith(byte[] apdu, byte[] head) {
        return apdu.length >= head.length && Arrays.equals(Arrays.copyOf(apdu, head.length), head);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
