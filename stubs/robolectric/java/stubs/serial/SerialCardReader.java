// Stand-in for the plain serial reader board (ReadCardSerialPort's device): answers the commands of
// com.vallerex.constants.LocalCmd, as the USB HID reader does, with 60-byte replies (sector reads
// with the length the command asks for), from the card the test puts on it. Each auto-scan started
// (01 01) reports the card on the reader once, as soon as there is one. An IC card is reported
// by its id; an ID card is searched, authenticated and read for the decode server stand-in. Also
// takes a firmware upgrade (AutoGradeMannger: 01 03 + record count, then Intel HEX records).
package stubs.serial;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SerialCardReader extends SerialDevice {
    private final byte[] firmware, serialNumber;
    private volatile byte[] icId;
    private volatile boolean scanning, reported;
    private int upgradeLeft;
    private boolean upgradeOk;
    private final List<String> upgrade = new ArrayList<>();

    /** firmware: 2 bytes of version; serialNumber: the board's 6-byte hardware number. */
    public SerialCardReader(SerialLink link, byte[] firmware, byte[] serialNumber) {
        super(link);
        this.firmware = firmware;
        this.serialNumber = serialNumber;
    }

    /** Puts an IC card (any tag that is not an ID card) with this id on the reader. */
    public synchronized void presentIcCard(byte[] id) {
        icId = id;
        report();
    }

    public synchronized void removeCard() {
        icId = null;
    }

    /** The Intel HEX records of the last upgrade, once all of them came. */
    public synchronized List<String> upgradeRecords() {
        return upgradeLeft == 0 ? new ArrayList<>(upgrade) : List.of();
    }

    /** The auto-scan report of the card on the reader: 01, 10 for an ID card else 01, its id length and id. */
    private void report() {
        if (!scanning || reported || icId == null) return;
        reported = true;
        byte[] r = padded(60, (byte) 1, (byte) 1, (byte) icId.length);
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
            default: // a command this card cannot answer
                send(padded(60, (byte) 0, (byte) 0));
                return in.length;
        }
    }

    /** One Intel HEX record (":" LL AAAA TT data CC, sent without line end); "ok"/"no" after the last. */
    private int upgradeRecord(byte[] in) {
        if (in[0] != ':') {
            upgradeOk = false;
            upgradeLeft = 1;
            return finishRecord(in.length);
        }
        if (in.length < 3) return 0;
        int size = 11 + 2 * Integer.parseInt(new String(in, 1, 2, StandardCharsets.US_ASCII), 16);
        if (in.length < size) return 0;
        String rec = new String(in, 0, size, StandardCharsets.US_ASCII);
        int sum = 0;
        for (int i = 1; i < size; i += 2) sum += Integer.parseInt(rec.substring(i, i + 2), 16);
        upgradeOk &= (sum & 0xFF) == 0;
        upgrade.add(rec);
        return finishRecord(size);
    }

    private int finishRecord(int used) {
        if (--upgradeLeft == 0) send(padded(60, upgradeOk ? new byte[]{'o', 'k'} : new byte[]{'n', 'o'}));
        return used;
    }
}
