/*
 * Stand-in for the application server (MainMidlet.serverURL), which cannot be had: a small HTTP
 * server on 127.0.0.1 that answers every request type the phone client sends, from its own data
 * and state. Each answer starts with its own total length as a little-endian int32, as
 * AdDownloader checks. Start: java -cp target/classes server.AppServer [port] (default 18062).
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer {
    /** Clients older than this version are told to update. */
    public static int currentVersion = 1000;
    /** Registered users by phone number. */
    public static final Map<String, User> users = new LinkedHashMap<>();

    /** Merchant and coupon categories sent with the login answer: code and name. */
    static final Object[][] CATEGORIES = {{0, "全部"}, {1, "汽车美容"}, {2, "汽车维修"}, {3, "餐饮娱乐"}};

    /** Merchants: id, category code, name, page text, hot (热门商户). */
    static final Object[][] MERCHANTS = {
            {101, 1, "车之美洗车中心", "地址：示例路1号\r\n会员洗车八折", true},
            {102, 1, "亮洁洗车行", "地址：示例路8号\r\n会员洗车九折", false},
            {103, 1, "镜面汽车美容", "地址：示例大道20号\r\n会员打蜡八五折", false},
            {104, 1, "星光汽车美容", "地址：示例街3号\r\n会员贴膜九折", false},
            {201, 2, "快修汽车维修厂", "地址：工业路5号\r\n会员工时费八折", true},
            {202, 2, "安途轮胎维修", "地址：工业路9号\r\n会员补胎免费", false},
            {301, 3, "老街餐厅", "地址：老街12号\r\n会员用餐九折", true}};
    /** Coupons: id, category code, name, page text. */
    static final Object[][] COUPONS = {
            {501, 1, "洗车八折券", "车之美洗车中心\r\n有效期至本月底"},
            {502, 1, "打蜡九折券", "镜面汽车美容\r\n每车限用一次"},
            {503, 2, "保养九折券", "快修汽车维修厂\r\n不含配件费"},
            {504, 3, "满百减二十券", "老街餐厅\r\n酒水除外"}};
    /** Merchants and coupons per page. */
    static final int PAGE_SIZE = 3;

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
            case 15 -> page(select(MERCHANTS, q.get("p2"), q.get("p3"), false), q.get("p5"), out);
            case 24 -> page(select(MERCHANTS, "0", "", true), q.get("p2"), out);
            case 25 -> billing(q.get("p1"), out);
            case 29 -> page(select(COUPONS, q.get("p2"), q.get("p3"), false), q.get("p5"), out);
            case 30 -> useCoupon(q.get("p1"), Integer.parseInt(q.get("p2")), out);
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

    /** Items of a category (code 0: all) whose name holds the (hex) search text; hot ones if asked. */
    private static List<Object[]> select(Object[][] all, String code, String text, boolean hotOnly) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] x : all) {
            if (("0".equals(code) || code.equals(String.valueOf(x[1]))) && ((String) x[2]).contains(hex(text))
                    && (!hotOnly || (Boolean) x[4])) {
                found.add(x);
            }
        }
        return found;
    }

    /** Answer to 15, 24 and 29: page count, then the page's items (id, name, page text); none past the end. */
    private static void page(List<Object[]> items, String page, Out out) {
        int p = Integer.parseInt(page);
        int pages = (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        List<Object[]> shown = p < 0 || p >= pages ? List.of()
                : items.subList(p * PAGE_SIZE, Math.min(items.size(), (p + 1) * PAGE_SIZE));
        out.i(pages).i(shown.size());
        for (Object[] x : shown) {
            out.i((Integer) x[0]).s((String) x[2]).s(x[2] + "\r\n" + x[3]);
        }
    }

    /** Billing stand-in: the monthly charge never goes through, so the account stays unpaid. */
    private static void billing(String userId, Out out) {
        User u = byId(userId);
        out.s(u.adState == 1003 ? "续订包月未成功，会员卡已过期。" : "订购包月未成功，会员卡未开通。");
    }

    /** Answer to 30: the coupon's text with the user's coupon number, and its picture (PNG). */
    private static void useCoupon(String userId, int id, Out out) {
        for (Object[] c : COUPONS) {
            if ((Integer) c[0] == id) {
                out.s(c[2] + "\r\n" + c[3] + "\r\n券号：" + userId + "-" + id + "\r\n请向商户出示本券。")
                        .b(picture(new Color(id * 0x2345 & 0xFFFFFF)));
                return;
            }
        }
        throw new IllegalArgumentException("no coupon " + id);
    }

    private static User byId(String id) {
        for (User u : users.values()) {
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        throw new IllegalArgumentException("no user " + id);
    }

    /** A plain 120x60 picture in one colour. */
    private static byte[] picture(Color color) {
        BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 120, 60);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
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
