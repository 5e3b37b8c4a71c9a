// Stand-in helper for the card data of a Chinese ID card (no vendor counterpart): a made-up holder and
// the sectors that the card and reader stand-ins serve and DecodeServer reads back. The text sector is
// the 256-byte UTF-16LE block in the layout ReadCardSamSerialport.parseIdCard reads (name 15 chars,
// sex 1, nation 2, birth 8, address 35, id 18, issue 15, start 8, end 8, then blanks; char 124 is
// the card type, blank for an ID card). The photo sector is 1024 opaque WLT-sized bytes (no WLT codec).
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public final class IdCardHolder {
    static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8};

    /** sex: code "1" man, "2" woman; nation: two-digit code ("01" Han); dates yyyyMMdd (end may be "长期"). */
    public final String name, sex, nation, birth, address, id, issue, start, end;

    public IdCardHolder(String name, String sex, String nation, String birth, String address,
                        String id, String issue, String start, String end) {
        this.name = name; this.sex = sex; this.nation = nation; this.birth = birth; this.address = address;
        this.id = id; this.issue = issue; this.start = start; this.end = end;
    }

    String[] fields() { return new String[]{name, sex, nation, birth, address, id, issue, start, end}; }

    /** The 256-byte text sector (128 UTF-16LE chars, each field blank-padded to its width). */
    public byte[] toTextSector() {
        StringBuilder sb = new StringBuilder();
        String[] f = fields();
        for (int i = 0; i < f.length; i++) {
            String v = f[i].length() > WIDTHS[i] ? f[i].substring(0, WIDTHS[i]) : f[i];
            sb.append(v).append(" ".repeat(WIDTHS[i] - v.length()));
        }
        while (sb.length() < 128) sb.append(' ');
        return sb.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    /** A 1024-byte photo sector, made up from the id number (never all zero). */
    public byte[] toPhotoSector() {
        byte[] out = new byte[1024];
        try {
            byte[] h = id.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < out.length; i += 32) {
                h = MessageDigest.getInstance("SHA-256").digest(h);
                System.arraycopy(h, 0, out, i, 32);
            }
        } catch (Exception e) { throw new IllegalStateException(e); }
        return out;
    }

    /** Reads a text sector back (trimmed fields); as the decode server does. */
    public static IdCardHolder fromTextSector(byte[] sector) {
        String s = new String(Arrays.copyOf(sector, 256), StandardCharsets.UTF_16LE);
        String[] f = new String[WIDTHS.length];
        for (int i = 0, at = 0; i < f.length; at += WIDTHS[i++]) f[i] = s.substring(at, at + WIDTHS[i]).trim();
        return new IdCardHolder(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]);
    }
}
