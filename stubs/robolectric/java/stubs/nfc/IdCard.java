// Stand-in for a Chinese ID card held to the phone (NfcB): it answers NFcCmd's APDUs and the two card
// commands that the decode server stand-in sends, from the data it is given (UID, DN, the four files
// 0101..0104 that ReadCardNfc reads as sectors). The server's commands are checked with the made-up
// key scheme of stubs.server.DecodeServer (internalAuth/externalAuth): the files can only be read after
// the server's external authentication. Each reply ends in 90 00 (or an error status) and one more
// byte, as the reader's frames do (NfcManager.writeMsg drops the last three bytes).
package stubs.nfc;

import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import stubs.server.DecodeServer;
import stubs.server.IdCardHolder;

public final class IdCard extends NfcCard {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final byte[] dn;
    /** Files 0101..0104: 214, 256 (the holder's text), 1024 (photo) and 1024 (fingerprints) bytes. */
    private final byte[][] files;
    private int selected;
    private byte[] cardRandom;
    private boolean unlocked;

    public IdCard(byte[] uid, byte[] dn, byte[] file0101, byte[] text, byte[] photo, byte[] fingerprints) {
        super(uid);
        this.dn = dn;
        this.files = new byte[][] {file0101, text, photo, fingerprints};
    }

    /** A card for a made-up holder: UID, DN and file 0101 derived from the id number, no fingerprints. */
    public static IdCard of(IdCardHolder holder) {
        byte[] seed = digest(holder.id.getBytes(StandardCharsets.UTF_8));
        byte[] file0101 = new byte[214];
        for (int i = 0; i < file0101.length; i += 32) {
            seed = digest(seed);
            System.arraycopy(seed, 0, file0101, i, Math.min(32, file0101.length - i));
        }
        return new IdCard(Arrays.copyOf(digest(seed), 8), digest(file0101), file0101,
                holder.toTextSector(), holder.toPhotoSector(), new byte[1024]);
    }

    private static byte[] digest(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override protected int[] techs() { return new int[] {TagTechnology.NFC_B}; }

    @Override
    protected Bundle[] techExtras() {
        Bundle b = new Bundle();
        b.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        b.putByteArray(NfcB.EXTRA_PROTINFO, new byte[] {0x00, (byte) 0x81, 0x71});
        return new Bundle[] {b};
    }

    @Override
    protected byte[] answer(byte[] apdu) {
        return concat(reply(apdu), new byte[1]);
    }

    private byte[] reply(byte[] a) {
        int cla = a.length > 1 ? a[0] & 0xFF : -1, ins = a.length > 1 ? a[1] & 0xFF : -1;
        if (cla == 0x00 && ins == 0x36 && a.length == 5) return concat(Arrays.copyOf(uid, a[4] & 0xFF), OK);
        if (cla == 0x00 && ins == 0xA4 && a.length == 7) {
            int fid = ((a[5] & 0xFF) << 8) | (a[6] & 0xFF);
            if (fid != 0x6002 && (fid < 0x0101 || fid > 0x0104)) return sw(0x6A, 0x82);
            if (fid == 0x6002) unlocked = false;
            selected = fid;
            return OK;
        }
        if (cla == 0x80 && ins == 0xB0 && a.length == 5) {
            return selected == 0x6002 ? concat(Arrays.copyOf(dn, a[4] & 0xFF), OK) : sw(0x69, 0x86);
        }
        if (startsWith(a, DecodeServer.INTERNAL_AUTH) && a.length == DecodeServer.INTERNAL_AUTH.length + 8) {
            byte[] challenge = Arrays.copyOfRange(a, DecodeServer.INTERNAL_AUTH.length, a.length);
            return concat(DecodeServer.internalAuth(dn, challenge), OK);
        }
        if (cla == 0x00 && ins == 0x88) {
            cardRandom = new byte[8];
            RANDOM.nextBytes(cardRandom);
            return concat(cardRandom, OK);
        }
        if (startsWith(a, DecodeServer.EXTERNAL_AUTH) && a.length == DecodeServer.EXTERNAL_AUTH.length + 8) {
            byte[] cryptogram = Arrays.copyOfRange(a, DecodeServer.EXTERNAL_AUTH.length, a.length);
            unlocked = cardRandom != null && Arrays.equals(cryptogram, DecodeServer.externalAuth(dn, cardRandom));
            return unlocked ? OK : sw(0x63, 0x00);
        }
        if (cla == 0x00 && ins == 0xB0 && a.length == 5) {
            if (selected < 0x0101 || selected > 0x0104) return sw(0x69, 0x86);
            if (!unlocked) return sw(0x69, 0x82);
            byte[] file = files[selected - 0x0101];
            int off = ((a[2] & 0xFF) << 8) | (a[3] & 0xFF), len = a[4] & 0xFF;
            if (off + len > file.length) return sw(0x6B, 0x00);
            return concat(Arrays.copyOfRange(file, off, off + len), OK);
        }
        return sw(0x6D, 0x00);
    }
}
