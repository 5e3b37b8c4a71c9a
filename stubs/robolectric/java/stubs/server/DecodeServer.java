// Stand-in for the remote ID-card decode server that the SDK reaches through SocketManager,
// SocketSendData and ReadCardUtils.socketCmd: one JSON object a line over TCP on 127.0.0.1.
// It has no security module: the card's answers are checked with the made-up key scheme of
// internalAuth/externalAuth (shared with the card stand-ins), and the result is read from the
// sectors it receives (IdCardHolder layout). Payloads are taken as sent (EncodeTea/DecodeTea pass through).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallerex.utils.NationDeal;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public final class DecodeServer implements Closeable {
    /** Failure replies, by message as com.vallerex.bean's isTokenExpired/isBusy/isOutTime read them. */
    public enum Failure {
        TOKEN_EXPIRED("token已过期，请重新登录"), BUSY("服务器繁忙，请稍后重试"), OUT_TIME("请求超时"), ERROR("服务器拒绝请求");
        final String msg;
        Failure(String msg) { this.msg = msg; }
    }

    static final byte[] DN_HEADER = {(byte) 0xBB, (byte) 0xAA, 1, (byte) 0xAA, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF};
    /** APDU heads of the two card commands; 8 bytes of challenge/cryptogram follow each. */
    public static final byte[] INTERNAL_AUTH = {(byte) 0x80, (byte) 0x88, 0, 0, 0x0A, 0, 1};
    public static final byte[] EXTERNAL_AUTH = {(byte) 0x80, (byte) 0x82, 0, 0, 0x0A, 0, 1};

    private final ServerSocket server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile Failure failNext;
    private volatile boolean cacheResults;

    private static final class Session {
        byte[] dn, challenge, text, photo;
        String imageType = "";
        boolean authenticated;
    }

    private DecodeServer(ServerSocket server) { this.server = server; }

    /** Listens on 127.0.0.1 at a free port; point the SDK at it with buildIpAndPort("127.0.0.1", port()). */
    public static DecodeServer start() throws IOException {
        DecodeServer s = new DecodeServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        daemon(s::acceptLoop);
        return s;
    }

    public int port() { return server.getLocalPort(); }

    /** The next request after login (the DN, as a rule) gets this failure reply; TOKEN_EXPIRED also drops its token. */
    public void failNext(Failure f) { failNext = f; }

    /** When on, a DN already decoded is answered at once with the final result (the SDK's "H4sI" path). */
    public void cacheResults(boolean on) { cacheResults = on; }

    /** The "type" of every request received, in order. */
    public List<String> received() { return received; }

    @Override public void close() throws IOException { server.close(); }

    /** The card's 8-byte answer to INTERNAL_AUTH + challenge. */
    public static byte[] internalAuth(byte[] dn, byte[] challenge) { return mac("int", dn, challenge); }

    /** The 8 bytes that follow EXTERNAL_AUTH for the card's 8-byte random. */
    public static byte[] externalAuth(byte[] dn, byte[] cardRandom) { return mac("ext", dn, cardRandom); }

    private static void daemon(Runnable r) { Thread t = new Thread(r, "DecodeServer"); t.setDaemon(true); t.start(); }

    private void acceptLoop() {
        try {
            while (true) { Socket c = server.accept(); daemon(() -> serve(c)); }
        } catch (IOException closed) { }
    }

    private void serve(Socket c) {
        Session s = new Session();
        try (c; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; out.flush())
                for (String reply : handle(s, JsonParser.parseString(line).getAsJsonObject())) out.write(reply + "\n");
        } catch (Exception e) { }
    }

    private List<String> handle(Session s, JsonObject m) {
        String type = str(m, "type");
        received.add(type);
        Failure f = failNext;
        if (f != null && !type.equals("STOP") && !type.equals("login")) {
            failNext = null;
            if (f == Failure.TOKEN_EXPIRED) tokens.remove(str(m, "token"));
            return List.of(lastStep(type, result("01", f.msg)));
        }
        if (type.equals("login")) {
            String appId = str(m, "appId");
            if (appId.isEmpty()) return List.of(result("01", "appId为空，登录失败").toString());
            String token = hex(mac("token", (appId + "&" + str(m, "deviceNumber") + "&" + tokens.size()).getBytes(StandardCharsets.UTF_8)));
            tokens.add(token);
            JsonObject r = result("00", "登录成功");
            r.addProperty("token", token);
            return List.of(r.toString());
        }
        if (!tokens.contains(str(m, "token"))) return List.of(lastStep(type, result("01", Failure.TOKEN_EXPIRED.msg)));
        byte[] d = bytes(m.get("data"));
        switch (type) {
            case "STOP": return List.of();
            case "BBB2": return List.of(bbb2(s, d).toString());
            case "BB11": case "BB12": case "BB13": case "BB21": {
                int h = Integer.parseInt(type.substring(2), 16);
                if (!s.authenticated || d.length < 3 || d[0] != (byte) 0xBB || d[1] != (byte) h)
                    return List.of(result("02", "扇区数据无效").toString());
                byte[] sector = Arrays.copyOfRange(d, 2, d.length);
                if (h == 0x12) s.text = sector;
                if (h == 0x13) s.photo = sector;
                String ack = result("00", "成功").toString();
                return h == 0x21 ? List.of(ack, finalResult(s)) : List.of(ack);
            }
            case "BB21_2": return List.of(finalResult(s));
            default: return List.of(dn(s, type, d));
        }
    }

    /** DN (type = the decode image type name): DN_HEADER + dn + 90 00 00 -> the first card command. */
    private String dn(Session s, String type, byte[] d) {
        if (d.length <= DN_HEADER.length + 3 || !Arrays.equals(Arrays.copyOf(d, DN_HEADER.length), DN_HEADER))
            return result("02", "DN数据无效").toString();
        s.dn = Arrays.copyOfRange(d, DN_HEADER.length, d.length - 3);
        s.imageType = type;
        s.authenticated = false;
        String cached = cacheResults ? cache.get(hex(s.dn)) : null;
        if (cached != null) return cached;
        s.challenge = mac("chal", s.dn);
        return cardCommand(type, 0xA2, INTERNAL_AUTH, s.challenge).toString();
    }

    /** BBB2: BB B2 + card answer(8) + 90 00 00 FF FF + card random(8) + 90 00 00 -> the second card command. */
    private JsonObject bbb2(Session s, byte[] d) {
        if (s.dn == null || d.length < 23 || d[0] != (byte) 0xBB || d[1] != (byte) 0xB2)
            return result("02", "认证数据无效");
        if (!Arrays.equals(Arrays.copyOfRange(d, 2, 10), internalAuth(s.dn, s.challenge)))
            return result("02", "卡片认证失败");
        s.authenticated = true;
        return cardCommand("BBB2", 0xA3, EXTERNAL_AUTH, externalAuth(s.dn, Arrays.copyOfRange(d, 15, 23)));
    }

    /** data = BB, step, APDU length, APDU (head + 8 bytes, so the 8 bytes sit at 10..17), 00. */
    private static JsonObject cardCommand(String type, int step, byte[] head, byte[] eight) {
        byte[] d = new byte[3 + head.length + 8 + 1];
        d[0] = (byte) 0xBB; d[1] = (byte) step; d[2] = (byte) (head.length + 8);
        System.arraycopy(head, 0, d, 3, head.length);
        System.arraycopy(eight, 0, d, 3 + head.length, 8);
        JsonObject r = result("00", "成功");
        r.addProperty("type", type);
        JsonArray a = new JsonArray();
        for (byte b : d) a.add(b);
        r.add("data", a);
        return r;
    }

    /** Base64 of GZIP of {"code":"00","idCard":{...}} read from the text and photo sectors. */
    private String finalResult(Session s) {
        if (!s.authenticated || s.text == null) return gzip(result("03", "扇区数据不全").toString());
        IdCardHolder h = IdCardHolder.fromTextSector(s.text);
        JsonObject card = new JsonObject();
        card.addProperty("id", h.id);
        card.addProperty("startDate", h.start);
        card.addProperty("birthday", h.birth);
        card.addProperty("sex", h.sex.equals("1") ? "男" : h.sex.equals("2") ? "女" : "未知");
        card.addProperty("address", h.address);
        card.addProperty("name", h.name);
        card.addProperty("issue", h.issue);
        card.addProperty("endDate", h.end);
        card.addProperty("nation", NationDeal.INSTANCE.decodeNation(h.nation.matches("\\d+") ? Integer.parseInt(h.nation) : 0));
        card.addProperty("passCheckId", "");
        card.addProperty("issuesNumber", "");
        card.addProperty("cardType", "");
        JsonArray img = new JsonArray();
        for (byte b : image(s)) img.add(b);
        card.add("image", img);
        JsonObject r = result("00", "成功");
        r.add("idCard", card);
        String gz = gzip(r.toString());
        cache.put(hex(s.dn), gz);
        return gz;
    }

    /** By the DN's type (DecodeImageType.codeTypeName): dn1 no image, dn3 a decoded picture, else the WLT photo. */
    private static byte[] image(Session s) {
        if (s.imageType.equals("dn1") || s.photo == null) return new byte[0];
        return s.imageType.equals("dn3") ? placeholderBmp() : s.photo;
    }

    /** A plain grey 102x126 24-bit BMP: the stand-in has no WLT codec to decode the photo with. */
    private static byte[] placeholderBmp() {
        int w = 102, h = 126, row = (w * 3 + 3) & ~3, size = 54 + row * h;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54)
         .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0).putInt(row * h)
         .putInt(2835).putInt(2835).putInt(0).putInt(0);
        while (b.hasRemaining()) b.put((byte) 0xC0);
        return b.array();
    }

    private static String lastStep(String type, JsonObject r) {
        return type.equals("BB21_2") ? gzip(r.toString()) : r.toString();
    }

    private static JsonObject result(String code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    private static String str(JsonObject m, String k) {
        JsonElement e = m.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static byte[] bytes(JsonElement e) {
        if (e == null || !e.isJsonArray()) return new byte[0];
        JsonArray a = e.getAsJsonArray();
        byte[] b = new byte[a.size()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) a.get(i).getAsInt();
        return b;
    }

    private static String gzip(String json) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return Base64.getEncoder().encodeToString(bo.toByteArray());
    }

    private static byte[] mac(String label, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(label.getBytes(StandardCharsets.UTF_8));
            for (byte[] p : parts) md.update(p);
            return Arrays.copyOf(md.digest(), 8);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
