// Stand-in for an ICAO 9303 e-passport chip (the LDS applet behind an IsoDep tag). It holds DG1
// (MRZ), DG11 (full name), DG2 (face, when given), DG14 (chip authentication key) and the SOD,
// built with jmrtd's LDS classes from the holder that a test or example gives, signed by a document
// signer key made here. It answers BAC with the MRZ key (a wrong document number or date fails the
// MAC check), 3DES secure messaging, chip authentication (MSE:Set KAT, ECDH), SELECT and READ BINARY.
// Present it with ChipsInField.register(tagId, chip).
package stubs.passport;

import android.graphics.BitmapFactory;

import net.sf.scuba.data.Gender;
import net.sf.scuba.tlv.TLVUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class PassportChip implements ChipsInField.Card {
    /** The passport holder as the data page prints it (dates YYMMDD). */
    public static class Holder {
        public String documentNumber, dateOfBirth, dateOfExpiry, surname, givenNames, nationality, fullName;
        public Gender gender = Gender.UNSPECIFIED;
        /** JPEG face for DG2; none when null. */
        public byte[] faceJpeg;
    }

    private static final byte[] AID = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 1};
    private static final BigInteger CA_KEY_ID = BigInteger.ONE;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<Short, byte[]> files = new HashMap<>();
    private final byte[] bacKeySeed;
    private final KeyPair caKey;
    private boolean appletSelected;
    private byte[] rndIcc;
    private SecretKey ksEnc, ksMac, nextEnc, nextMac;
    private long ssc;
    private byte[] selected;

    public PassportChip(Holder h) throws GeneralSecurityException, IOException {
        bacKeySeed = Util.computeKeySeed(h.documentNumber, h.dateOfBirth, h.dateOfExpiry, "SHA-1", true);
        MRZInfo mrz = MRZInfo.createTD3MRZInfo("P<", h.nationality, h.surname, h.givenNames, h.documentNumber,
                h.nationality, h.dateOfBirth, h.gender, h.dateOfExpiry, "");
        Map<Integer, byte[]> hashes = new TreeMap<>();
        put(1, PassportService.EF_DG1, new DG1File(mrz), hashes);
        put(11, PassportService.EF_DG11, new DG11File(h.fullName, null, null, (String) null, null, null,
                null, null, null, null, null, null, null), hashes);
        if (h.faceJpeg != null) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(h.faceJpeg, 0, h.faceJpeg.length, size);
            FaceImageInfo face = new FaceImageInfo(h.gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                    FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0, new int[3], new int[3],
                    FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                    FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, null, size.outWidth, size.outHeight,
                    new ByteArrayInputStream(h.faceJpeg), h.faceJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
            put(2, PassportService.EF_DG2,
                    new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face)))), hashes);
        }
        KeyPairGenerator ec = Util.getKeyPairGenerator("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        caKey = ec.generateKeyPair();
        put(14, PassportService.EF_DG14, new DG14File(Arrays.asList(
                new ChipAuthenticationInfo(ChipAuthenticationInfo.ID_CA_ECDH_3DES_CBC_CBC,
                        ChipAuthenticationInfo.VERSION_1, CA_KEY_ID),
                new ChipAuthenticationPublicKeyInfo(caKey.getPublic(), CA_KEY_ID))), hashes);
        KeyPair signer = ec.generateKeyPair();
        files.put(PassportService.EF_SOD, new SODFile("SHA-256", "SHA256withECDSA", hashes,
                signer.getPrivate(), certificate(signer, h.nationality)).getEncoded());
    }

    private void put(int dg, short fid, LDSFile file, Map<Integer, byte[]> hashes) throws GeneralSecurityException {
        byte[] bytes = file.getEncoded();
        files.put(fid, bytes);
        hashes.put(dg, Util.getMessageDigest("SHA-256").digest(bytes));
    }

    /** A self-signed document signer certificate. */
    private static X509Certificate certificate(KeyPair key, String state) throws GeneralSecurityException, IOException {
        // The document signer certificate is self-signed and issued by no country signing CA,
        // unlike a real passport's, so a reader that checks the chain up to a CSCA will reject it.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        X500Name name = new X500Name("CN=Document Signer " + state);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(algorithm);
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86_400_000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650 * 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key.getPrivate());
        signature.update(certificate.getEncoded(ASN1Encoding.DER));
        byte[] der = new DERSequence(new ASN1Encodable[]{certificate, algorithm, new DERBitString(signature.sign())})
                .getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Override
    public synchronized byte[] transceive(byte[] apdu) {
        try {
            if ((apdu[0] & 0x0C) == 0x0C) {
                return secure(apdu);
            }
            ksEnc = ksMac = null; // a plain command ends secure messaging
            byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
            // In plain, only SELECT, GET CHALLENGE and EXTERNAL AUTHENTICATE work. There is no
            // EF.CardAccess and no PACE, unlike many current passports, so BAC is the only way to
            // open secure messaging.
            switch (apdu[1]) {
                case (byte) 0xA4:
                    appletSelected = apdu[2] == 4 && Arrays.equals(data, AID);
                    return sw(appletSelected ? 0x9000 : 0x6A82);
                case (byte) 0x84:
                    if (!appletSelected) return sw(0x6985);
                    rndIcc = new byte[8];
                    RANDOM.nextBytes(rndIcc);
                    return concat(rndIcc, sw(0x9000));
                case (byte) 0x82:
                    return externalAuthenticate(data);
                default:
                    return sw(0x6982);
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return sw(0x6F00);
        }
    }

    /** BAC: checks the terminal's cryptogram under the MRZ keys and starts secure messaging. */
    private byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] challenge = rndIcc;
        rndIcc = null;
        if (challenge == null || data.length != 40) return sw(0x6985);
        SecretKey kEnc = Util.deriveKey(bacKeySeed, Util.ENC_MODE), kMac = Util.deriveKey(bacKeySeed, Util.MAC_MODE);
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (!Arrays.equals(mac(kMac, eIfd), Arrays.copyOfRange(data, 32, 40))) return sw(0x6300);
        byte[] s = cipher(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) return sw(0x6300);
        byte[] rndIfd = Arrays.copyOf(s, 8), kIcc = new byte[16];
        RANDOM.nextBytes(kIcc);
        byte[] eIcc = cipher(Cipher.ENCRYPT_MODE, kEnc, concat(challenge, rndIfd, kIcc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) seed[i] = (byte) (s[16 + i] ^ kIcc[i]);
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = ByteBuffer.wrap(concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8))).getLong();
        return concat(eIcc, mac(kMac, eIcc), sw(0x9000));
    }

    /** A command under secure messaging: check its MAC, decrypt it, run it, wrap the answer. */
    private byte[] secure(byte[] apdu) throws GeneralSecurityException {
        if (ksMac == null) return sw(0x6988);
        byte[] body = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        byte[] do87 = new byte[0], do97 = new byte[0], cryptogram = null, mac = null;
        for (int i = 0; i < body.length; ) {
            int start = i, tag = body[i++] & 0xFF, length = body[i++] & 0xFF;
            if (length == 0x81) length = body[i++] & 0xFF;
            else if (length == 0x82) { length = ((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF); i += 2; }
            byte[] object = Arrays.copyOfRange(body, start, i + length);
            if (tag == 0x87) {
                do87 = object;
                cryptogram = Arrays.copyOfRange(body, i + 1, i + length); // after the padding indicator
            }
            else if (tag == 0x97) do97 = object;
            else if (tag == 0x8E) mac = Arrays.copyOfRange(body, i, i + length);
            i += length;
        }
        ssc++;
        byte[] header = Util.pad(Arrays.copyOf(apdu, 4), 8);
        if (mac == null || !Arrays.equals(mac(ksMac, concat(counter(), header, do87, do97)), mac)) {
            ksEnc = ksMac = null; // an SM error ends the session
            return sw(0x6988);
        }
        byte[] data = cryptogram == null ? new byte[0] : Util.unpad(cipher(Cipher.DECRYPT_MODE, ksEnc, cryptogram));
        int le = do97.length == 0 ? 0 : (do97[2] & 0xFF) == 0 ? 256 : do97[2] & 0xFF;
        byte[] answer = command(apdu[1], apdu[2] & 0xFF, apdu[3] & 0xFF, data, le);
        int status = ((answer[answer.length - 2] & 0xFF) << 8) | (answer[answer.length - 1] & 0xFF);
        byte[] plain = Arrays.copyOf(answer, answer.length - 2);
        ssc++;
        byte[] out87 = plain.length == 0 ? new byte[0]
                : TLVUtil.wrapDO(0x87, concat(new byte[]{1}, cipher(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(plain, 8))));
        byte[] out99 = TLVUtil.wrapDO(0x99, sw(status));
        byte[] reply = concat(out87, out99, TLVUtil.wrapDO(0x8E, mac(ksMac, concat(counter(), out87, out99))), sw(status));
        if (nextEnc != null) { // chip authentication: the new keys hold from the next command on
            ksEnc = nextEnc;
            ksMac = nextMac;
            nextEnc = nextMac = null;
            ssc = 0;
        }
        return reply;
    }

    private byte[] command(byte ins, int p1, int p2, byte[] data, int le) throws GeneralSecurityException {
        switch (ins) {
            case (byte) 0xA4:
                // Only the files built in the constructor can be selected. There is no EF.COM,
                // which ICAO 9303 chips carry, so a reader that selects it first gets 6A82.
                selected = p1 == 2 && data.length == 2 ? files.get((short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF))) : null;
                return sw(selected == null ? 0x6A82 : 0x9000);
            case (byte) 0xB0:
                // READ BINARY by short file identifier (P1 bit 8 set) is accepted by ICAO 9303
                // chips, but here it gets 6986. A file must be selected by its id first.
                if (selected == null || (p1 & 0x80) != 0) return sw(0x6986);
                int offset = (p1 << 8) | p2;
                if (offset > selected.length) return sw(0x6B00);
                return concat(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le)), sw(0x9000));
            case 0x22:
                // Only chip authentication by MSE:Set KAT is supported. There is no DG15, and
                // INTERNAL AUTHENTICATE falls to 6D00, unlike chips that offer active
                // authentication.
                return p1 == 0x41 && p2 == 0xA6 ? chipAuthentication(data) : sw(0x6A86);
            default:
                return sw(0x6D00);
        }
    }

    /** MSE:Set KAT: ECDH with the terminal's ephemeral key gives the next session keys. */
    private byte[] chipAuthentication(byte[] data) throws GeneralSecurityException {
        if (data.length < 2 || data[0] != (byte) 0x91) return sw(0x6A80);
        byte[] point = Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF));
        PublicKey terminal = Util.getPublicKey("EC",
                new ECPublicKeySpec(Util.os2ECPoint(point), ((ECPublicKey) caKey.getPublic()).getParams()));
        KeyAgreement agreement = Util.getKeyAgreement("ECDH");
        agreement.init(caKey.getPrivate());
        agreement.doPhase(terminal, true);
        byte[] secret = agreement.generateSecret();
        nextEnc = Util.deriveKey(secret, "DESede", 128, Util.ENC_MODE);
        nextMac = Util.deriveKey(secret, "DESede", 128, Util.MAC_MODE);
        return sw(0x9000);
    }

    private byte[] counter() {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        return Arrays.copyOf(Util.getMac("ISO9797Alg3Mac", key).doFinal(Util.pad(data, 8)), 8);
    }

    private static byte[] cipher(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] sw(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
