/*
 * Stand-in for the application server (MainMidlet.serverURL), which cannot be had: a small HTTP
 * server on 127.0.0.1 that answers every request type the phone client sends, from its own data
 * and state. Each answer starts with its own total length as a little-endian int32, as
 * AdDownloader checks. Start: java -cp target/classes server.AppServer [port] (default 18062).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer {
    /** Clients older than this version are told to update. */
    public static int currentVersion = 1000;
    /** Registered users by phone number. */
    public static final Map<String, User> users = new LinkedHashMap<>();

    /** Merchant and coupon categories sent with the login answer: code and name. */
    static final Object[][] CATEGORIES = {{0, "全部"}, {1, "汽车美容"}, {2, "汽车维修"}, {3, "餐饮娱乐"}};

    /** Articles per page of a category's article list. */
    static final int PAGE_SIZE = 3;
    /**
     * Article categories by the request type of their list: 13 新闻快报, 21 爱车有道, 27 快乐顾问
     * (each with its service phone, "" for none), 40 特约资讯. Articles are title and text.
     */
    static final Map<Integer, Category[]> SECTIONS = Map.of(
            13, new Category[]{
                    new Category(131, "本地新闻", "", List.of(
                            new String[]{"滨海大道夜间施工", "本周一至周五22时至次日6时，滨海大道东行两车道封闭施工，请绕行。"},
                            new String[]{"新增公交专用道", "下月起深南大道全线启用公交专用道，工作日7时至9时社会车辆禁止驶入。"},
                            new String[]{"周末车流预报", "周六上午出城方向车流较大，建议错峰出行。"},
                            new String[]{"停车场收费调整", "市中心区路边停车位白天收费标准调整为每小时10元。"})),
                    new Category(132, "国内新闻", "", List.<String[]>of(
                            new String[]{"高速节假日免费通行", "春节期间7座以下小客车免收高速公路通行费。"})),
                    new Category(133, "获奖名单", "", List.of())},
            21, new Category[]{
                    new Category(211, "驾车技巧", "", List.of(
                            new String[]{"雨天行车", "雨天路滑，请降低车速并加大跟车距离，打开近光灯。"},
                            new String[]{"隧道驾驶", "进入隧道前减速并开启车灯，隧道内不要变道。"})),
                    new Category(212, "汽车保养", "", List.<String[]>of(
                            new String[]{"机油更换周期", "矿物机油约5000公里更换一次，全合成机油约10000公里。"}))},
            27, new Category[]{
                    new Category(271, "保险理赔", "075583001062", List.<String[]>of(
                            new String[]{"小额事故快速理赔", "事故损失在五千元以下且无人员伤亡，可拍照后撤离现场再报案。"})),
                    new Category(272, "二手车交易", "", List.<String[]>of(
                            new String[]{"过户手续", "买卖双方带齐身份证、登记证书和行驶证到车管所办理过户。"}))},
            40, new Category[]{
                    new Category(401, "商户优惠", "", List.of(
                            new String[]{"洗车八折", "即日起凭电子会员卡到特约洗车店洗车享八折优惠。"},
                            new String[]{"保养套餐", "特约维修店推出小保养套餐，会员价198元。"}))});

    /** A category of one section's articles. */
    static final class Category {
        final int id;
        final String name;
        final String phone;
        final List<String[]> articles;

        Category(int id, String name, String phone, List<String[]> articles) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.articles = articles;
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
            case 13, 21, 27, 40 -> categories(type, out);
            case 14, 22, 28, 32 -> articles(type == 32 ? 40 : type - 1, Integer.parseInt(q.get("p2")), Integer.parseInt(q.get("p3")), out);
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

    /** Answer to 13, 21, 27, 40: count, then id and name per category (快乐顾问: and its phone). */
    private static void categories(int section, Out out) {
        Category[] categories = SECTIONS.get(section);
        out.i(categories.length);
        for (Category c : categories) {
            out.i(c.id).s(c.name);
            if (section == 27) {
                out.s(c.phone);
            }
        }
    }

    /** Answer to 14, 22, 28, 32: page count and item count, then per article row, title and text. */
    private static void articles(int section, int id, int page, Out out) {
        List<String[]> all = Arrays.stream(SECTIONS.get(section)).filter(c -> c.id == id).findFirst().orElseThrow().articles;
        int from = Math.min(page * PAGE_SIZE, all.size());
        List<String[]> shown = all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
        out.i((all.size() + PAGE_SIZE - 1) / PAGE_SIZE).i(shown.size());
        for (String[] a : shown) {
            out.s(a[0]).s(a[0]).s(a[1]);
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
