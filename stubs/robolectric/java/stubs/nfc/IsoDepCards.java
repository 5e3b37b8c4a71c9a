// Stand-ins for the ISO 14443-A (NfcA + IsoDep) cards that ReadCardNfc's other-card readers know: an
// LCT transit card, a social security card and a SIM card. Each answers the APDUs of its reader
// (LCTCardReader, SHBZCardReader, SimCardReader) from the data it is given, and refuses the others'.
package stubs.nfc;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public final class IsoDepCards {
    private IsoDepCards() {}

    abstract static class TypeA extends NfcCard {
        private final byte[] historicalBytes;

        TypeA(byte[] uid, byte[] historicalBytes) {
            super(uid);
            this.historicalBytes = historicalBytes;
        }

        @Override protected int[] techs() { return new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP}; }

        @Override protected Bundle[] techExtras() { return new Bundle[] {nfcA(), isoDep(historicalBytes)}; }
    }

    /** LCT transit card: the public file (SFI 5) holds the issuer, the 8-byte card number (its bytes 2..3 the card kind, 66xx) and the validity. */
    public static final class Lct extends TypeA {
        private final byte[] publicFile;

        public Lct(byte[] uid, String cardNumberHex, String validFrom, String validTo) {
            super(uid, new byte[0]);
            publicFile = concat(Arrays.copyOf("LCT".getBytes(), 8), hex(cardNumberHex), hex(validFrom), hex(validTo));
        }

        @Override
        protected byte[] answer(byte[] apdu) {
            // READ BINARY with a short file id: P1 = 0x80 | SFI, P2 = offset.
            if (apdu.length >= 4 && apdu[0] == 0 && apdu[1] == (byte) 0xB0 && apdu[2] == (byte) 0x85) {
                int off = apdu[3] & 0xFF;
                if (off > publicFile.length) return sw(0x6B, 0x00);
                return concat(Arrays.copyOfRange(publicFile, off, publicFile.length), OK);
            }
            return sw(0x6A, 0x82);
        }
    }

    /** Social security card: its application is selected by name; the card number is in the historical bytes. */
    public static final class SocialSecurity extends TypeA {
        static final byte[] AID = hex("7378312E73682EC9E7BBE1B1A3D5CF");

        public SocialSecurity(byte[] uid, byte[] historicalBytes) {
            super(uid, historicalBytes);
        }

        @Override
        protected byte[] answer(byte[] apdu) {
            byte[] selectByName = concat(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) AID.length}, AID);
            if (Arrays.equals(apdu, selectByName)) {
                return concat(new byte[] {0x6F, (byte) (AID.length + 2), (byte) 0x84, (byte) AID.length}, AID, OK);
            }
            return sw(0x6A, 0x82);
        }
    }

    /** SIM card: EF ICCID (2FE2) holds the ICCID as nibble-swapped BCD padded with F. */
    public static final class Sim extends TypeA {
        private final byte[] efIccid = new byte[10];
        private boolean iccidSelected;

        public Sim(byte[] uid, String iccid) {
            super(uid, new byte[0]);
            String digits = (iccid + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20);
            for (int i = 0; i < 10; i++) {
                efIccid[i] = (byte) Integer.parseInt("" + digits.charAt(2 * i + 1) + digits.charAt(2 * i), 16);
            }
        }

        @Override
        protected byte[] answer(byte[] apdu) {
            if (apdu.length >= 5 && apdu[0] == 0 && apdu[1] == (byte) 0xA4) {
                iccidSelected = apdu.length == 7 && apdu[2] == 0 && apdu[5] == 0x2F && apdu[6] == (byte) 0xE2;
                if (!iccidSelected) return sw(0x6A, 0x82);
                // FCP template: file id and size.
                return concat(new byte[] {0x62, 0x08, (byte) 0x83, 0x02, 0x2F, (byte) 0xE2, (byte) 0x80, 0x02, 0x00, 0x0A}, OK);
            }
            if (apdu.length == 5 && apdu[0] == 0 && apdu[1] == (byte) 0xB0 && (apdu[2] & 0x80) == 0) {
                if (!iccidSelected) return sw(0x69, 0x86);
                int off = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
                int len = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
                if (off + len > efIccid.length) return sw(0x6B, 0x00);
                return concat(Arrays.copyOfRange(efIccid, off, off + len), OK);
            }
            return sw(0x6A, 0x82);
        }
    }
}
