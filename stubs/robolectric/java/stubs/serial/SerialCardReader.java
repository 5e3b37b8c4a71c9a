// Stand-in for the plain serial reader board (ReadCardSerialPort's device): answers the commands of
// com.vallerex.constants.LocalCmd, as the USB HID reader does, with 60-byte replies (sector reads
// with the length the command asks for), from the card the test puts on it. Each auto-scan started
// (01 01) reports the card on the reader once, as soon as there is one. An IC card is reported
// by its id; an ID card answers the decode server stand-in's authentication (DecodeServer's made-up
// key scheme over its DN) and then gives its files: 0x11 its id and DN, 0x12 text, 0x13 photo,
// 0x21 no fingerprint (zeros); before that a file read is refused with "ER". Also
// takes a firmware upgrade (AutoGradeMannger: 01 03 + record count, then Intel HEX records).
package stubs.serial;

import stubs.server.DecodeServer;
import stubs.server.IdCardHolder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SerialCardReader extends SerialDevice {
    private final byte[] firmware, serialNumber;
    private volatile byte[] icId, dn, random;
    private IdCardHolder holder;
    private boolean authenticated;
    private volatile boolean scanning, reported;
    private int upgradeLeft;
    private boolean upgradeOk;
    private final List<String> upgrade = new ArrayList<>();

    /** firmware: 2 bytes of version; serialNumber: the board's 6-byte hardware number. */
    public SerialCardReader(SerialLink link, byte[] firmware, byte[] serialNumber) {
        super(link);
        this.firmware = firmware;
        this.serialNumber = serialNumber;
        start();
    }

    /** Puts an IC card (any tag that is not an ID card) with this id on the reader. */
    public synchronized void presentIcCard(byte[] id) {
        presentIdCard(id, null, null);
    }

    /** Puts an ID card on the reader: its 8-byte chip id, its 32-byte DN and its holder. */
    public synchronized void presentIdCard(byte[] id, byte[] dn, IdCardHolder holder) {
        icId = id;
        this.dn = dn;
        this.holder = holder;
        authenticated = false;
        report();
    }

    /** Takes the card off the reader. */
    public synchronized void removeCard() {
        icId = null;
        dn = null;
    }

    /** The Intel HEX records of the last upgrade, once all of them came. */
    public synchronized List<String> upgradeRecords() {
        return upgradeLeft == 0 ? new ArrayList<>(upgrade) : List.of();
    }

    /** The auto-scan report of the card on the reader: 01, 10 for an ID card else 01, its id length and id. */
    private void report() {
        if (!scanning || reported || icId == null) return;
        reported = true;
        byte[] r = padded(60, (byte) 1, (byte) (dn != null ? 0x10 : 1), (byte) icId.length);
        System.arraycopy(icId, 0, r, 3, icId.length);
        send(r);
    }

    @Override
    synchronized int handle(byte[] in) {
        if (upgradeLeft > 0) return upgradeRecord(in);
        int cmd = in[0] & 0xFF;
        switch (cmd) {
            case 0xAB: // wake byte
                return 1;
            case 0x65: // 65 32: beep
                return in.length < 2 ? 0 : 2;
            case 100: // firmware version
                send(padded(60, (byte) 100, (byte) 0, firmware[0], firmware[1]));
                return 1;
            case 0x30: { // hardware number
                byte[] r = padded(60, (byte) 0x30, (byte) 0);
                System.arraycopy(serialNumber, 0, r, 2, 6);
                send(r);
                return 1;
            }
            case 1: // 01 00 stop / 01 01 start auto scan / 01 03 + count: upgrade
                if (in.length < 2) return 0;
                if (in[1] == 3) {
                    if (in.length < 6) return 0;
                    upgradeLeft = ((in[2] & 0xFF) << 24) | ((in[3] & 0xFF) << 16) | ((in[4] & 0xFF) << 8) | (in[5] & 0xFF);
                    upgradeOk = upgradeLeft > 0;
                    upgrade.clear();
                    return 6;
                }
                scanning = in[1] == 1;
                reported = false;
                send(padded(60, (byte) 1, (byte) 0));
                report();
                return 2;
            case 6: // DN
                if (dn == null) break;
                send(padded(60, concat(new byte[]{6, 0}, dn)));
                return 1;
            case 7: // internal authentication: 07 + challenge -> 07 00, answer, card random
                if (in.length < 9) return 0;
                if (dn == null) break;
                random = new byte[8];
                new SecureRandom().nextBytes(random);
                byte[] challenge = Arrays.copyOfRange(in, 1, 9);
                send(padded(60, concat(new byte[]{7, 0}, concat(DecodeServer.internalAuth(dn, challenge), random))));
                return 9;
            case 8: // external authentication: 08 + the server's answer to the card random
                if (in.length < 9) return 0;
                authenticated = dn != null && random != null
                        && Arrays.equals(Arrays.copyOfRange(in, 1, 9), DecodeServer.externalAuth(dn, random));
                send(padded(60, authenticated ? new byte[]{8, 0} : new byte[]{0, 0}));
                return 9;
            case 11: { // file read: 0B, file, length (2 bytes)
                if (in.length < 4) return 0;
                int length = (in[2] & 0xFF) << 8 | in[3] & 0xFF;
                send(padded(length, !authenticated ? new byte[]{'E', 'R'}
                        : in[1] == 0x11 ? concat(icId, dn)
                        : in[1] == 0x12 ? holder.toTextSector()
                        : in[1] == 0x13 ? holder.toPhotoSector() : new byte[0]));
                return 4;
            }
        }
        send(padded(60, (byte) 0, (byte) 0)); // a command this card cannot answer
        return in.length;
    }

    /** One Intel HEX record (":" LL AAAA TT data CC, sent without line end); "ok"/"no" after the last. */
    private int upgradeRecord(byte[] in) {
        try {
            if (in[0] != ':') throw new NumberFormatException("not a record");
            if (in.length < 3) return 0;
            int size = 11 + 2 * Integer.parseInt(new String(in, 1, 2, StandardCharsets.US_ASCII), 16);
            if (in.length < size) return 0;
            String rec = new String(in, 0, size, StandardCharsets.US_ASCII);
            int sum = 0;
            for (int i = 1; i < size; i += 2) sum += Integer.parseInt(rec.substring(i, i + 2), 16);
            upgradeOk &= (sum & 0xFF) == 0;
            upgrade.add(rec);
            return finishRecord(size);
        } catch (NumberFormatException e) { // the rest is no upgrade: it fails
            upgradeOk = false;
            upgradeLeft = 1;
            return finishRecord(in.length);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private int finishRecord(int used) {
        if (--upgradeLeft == 0) send(padded(60, upgradeOk ? new byte[]{'o', 'k'} : new byte[]{'n', 'o'}));
        return used;
    }
}
