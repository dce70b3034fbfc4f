/*
 * Stand-in for the application server (MainMidlet.serverURL), which cannot be had: a small HTTP
 * server on 127.0.0.1 that answers every request type the phone client sends, from its own data
 * and state. Each answer starts with its own total length as a little-endian int32, as
 * AdDownloader checks. Start: java -cp target/classes server.AppServer [port] (default 18062).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer {
    /** Clients older than this version are told to update. */
    public static int currentVersion = 1000;
    /** Registered users by phone number. */
    public static final Map<String, User> users = new LinkedHashMap<>();

    /** Merchant and coupon categories sent with the login answer: code and name. */
    static final Object[][] CATEGORIES = {{0, "全部"}, {1, "汽车美容"}, {2, "汽车维修"}, {3, "餐饮娱乐"}};

    /**
     * Traffic status of each section id of the city data (/2.dat), both directions (id and
     * id+10000): 1 congested, 2 slow, 3 free, 4 no data. Free unless seeded below or marked.
     */
    public static final TreeMap<Integer, Integer> traffic = new TreeMap<>();
    static final int[][] SEEDED_TRAFFIC = {{101, 2}, {103, 1}, {10401, 4}};

    static {
        for (int id : sectionIds()) {
            traffic.put(id % 10000, 3);
            traffic.put(id % 10000 + 10000, 3);
        }
        for (int[] t : SEEDED_TRAFFIC) {
            traffic.put(t[0], t[1]);
        }
    }

    public static class User {
        public int id;
        public String phone;
        public String password;
        public String nickname;
        /** 0: membership paid; anything else: the member card is locked until billing succeeds. */
        public int adState = 1001;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 18062);
        System.out.println("stub server on 127.0.0.1:" + port);
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns its port. */
    public static int start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", AppServer::exchange);
        http.start();
        return http.getAddress().getPort();
    }

    public static void exchange(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Out out = new Out();
        int status = 200;
        try {
            synchronized (AppServer.class) {
                answer(Integer.parseInt(q.get("t")), q, out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
        }
        byte[] body = status == 200 ? out.framed() : new byte[0];
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void answer(int type, Map<String, String> q, Out out) {
        switch (type) {
            case 1 -> login(q.get("p1"), q.get("p2"), q.get("p6"), out);
            case 2 -> register(q, out);
            case 3 -> traffic(out);
            case 4 -> mark(q, out);
            default -> throw new IllegalArgumentException("unknown request type " + type);
        }
    }

    /** Answer to 1 and 2: status 1 logged in, 0 refused, 2 client out of date; then the account. */
    private static void login(String phone, String password, String version, Out out) {
        User u = users.get(phone);
        if (version == null || Integer.parseInt(version) < currentVersion) {
            out.i(2);
        } else if (u == null || !u.password.equals(password)) {
            out.i(0).s("该手机号没有注册或密码错误");
        } else {
            out.i(1).i(u.id).s("欢迎您，" + u.nickname + "！\r\n今日共有" + users.size() + "位车友在线。")
                    .s("U" + u.id).i(u.adState).i(0).i(CATEGORIES.length);
            for (Object[] c : CATEGORIES) {
                out.i((Integer) c[0]).s((String) c[1]);
            }
        }
    }

    private static void register(Map<String, String> q, Out out) {
        String phone = q.get("p2");
        if (users.containsKey(phone)) {
            out.i(0).s("该手机号已注册");
            return;
        }
        User u = new User();
        u.id = 1001 + users.size();
        u.phone = phone;
        u.password = q.get("p3");
        u.nickname = hex(q.get("p1"));
        users.put(phone, u);
        login(phone, u.password, q.get("p10"), out);
    }

    /** Answer to 3: gzip of int32 count, then per section int32 id, byte forward and byte backward status. */
    private static void traffic(Out out) {
        Map<Integer, Integer> forward = traffic.headMap(10000);
        ByteBuffer b = ByteBuffer.allocate(4 + 6 * forward.size()).order(ByteOrder.LITTLE_ENDIAN).putInt(forward.size());
        for (Map.Entry<Integer, Integer> e : forward.entrySet()) {
            b.putInt(e.getKey()).put(e.getValue().byteValue()).put(traffic.get(e.getKey() + 10000).byteValue());
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(z)) {
            g.write(b.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.b(z.toByteArray());
    }

    /** Answer to 4: a user's mark of section p2 (p3: 1 congested, 2 slow, 3 free) becomes its status. */
    private static void mark(Map<String, String> q, Out out) {
        if (traffic.replace(Integer.parseInt(q.get("p2")), Integer.parseInt(q.get("p3"))) == null) {
            out.s("该路段暂无路况信息");
        } else {
            out.s("标注成功，谢谢您的参与！");
        }
    }

    /** The section ids of chunk 2 of the city data, read in MapLoader's layout. */
    static int[] sectionIds() {
        try (InputStream in = new GZIPInputStream(AppServer.class.getResourceAsStream("/2.dat"))) {
            ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            int cities = b.get();
            for (int i = 0; i < cities && b.getShort() != 0; i++) {
                // city ids, ended by 0
            }
            b.position(b.position() + 4);
            for (int n = b.getInt(); n > 0; n--) {
                int code = b.get();
                int end = b.getInt() + b.position();
                if (code == 2) {
                    int[] ids = new int[b.getInt()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = b.getInt();
                        // road index, start and end point, then the points
                        b.position(b.position() + 8);
                        int points = b.getInt();
                        b.position(b.position() + 8 * points);
                    }
                    return ids;
                }
                b.position(end);
            }
            return new int[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Decodes the client's uppercase hex of UTF-8 bytes (CouponUtils.toHex). */
    static String hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** An answer: little-endian int32s and length-prefixed UTF-8 strings or bytes. */
    static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Out i(int v) {
            for (int k = 0; k < 4; k++) {
                buf.write(v >> (8 * k));
            }
            return this;
        }

        Out s(String v) {
            return b(v.getBytes(StandardCharsets.UTF_8));
        }

        Out b(byte[] v) {
            i(v.length);
            buf.write(v, 0, v.length);
            return this;
        }

        byte[] framed() {
            byte[] body = buf.toByteArray();
            Out all = new Out().i(body.length + 4);
            all.buf.write(body, 0, body.length);
            return all.buf.toByteArray();
        }
    }
}
