/*
 * Stand-in for the application server (MainMidlet.serverURL), which cannot be had: a small HTTP
 * server on 127.0.0.1 that answers every request type the phone client sends, from its own data
 * and state. Each answer starts with its own total length as a little-endian int32, as
 * AdDownloader checks. Start: java -cp target/classes server.AppServer [port] (default 18062).
 */
package server;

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
import java.util.function.Predicate;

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

    /** 快乐频率 pages (request 19): p2 1 = 频率简介, 3 = 节目单. */
    static final Map<Integer, String> CHANNEL = Map.of(
            1, "交通频率是本市唯一的交通专业广播。\r\n全天播报实时路况，服务全市车主。",
            3, "07:00 早安路况\r\n09:00 快乐车主\r\n12:00 午间新闻\r\n17:00 晚高峰直播");
    /** Hosts (request 19, p2 = 2): name, as the client's host grid labels them, and introduction. */
    static final String[][] HOSTS = {
            {"用户01", "早间节目主持人，主持《早安路况》。"},
            {"用户02", "午间节目主持人，主持《午间新闻》。"},
            {"用户03", "晚间节目主持人，主持《晚高峰直播》。"}};
    /** Activities (request 20): title, text, and whether it has a picture. */
    static final Object[][] ACTIVITIES = {
            {"自驾游报名", "周末自驾游报名中，名额有限。", true},
            {"安全驾驶月", "本月为安全驾驶月，欢迎参与。", false},
            {"车友聚会", "本周六晚车友聚会，地点另行通知。", false},
            {"有奖竞猜", "收听节目回答问题，赢取加油卡。", true}};
    /** Surveys (request 11): id, title, then its questions as "question$option|option". */
    static final Object[][] SURVEYS = {
            {1, "节目满意度", new String[]{"您最喜欢哪个时段$早间|午间|晚间", "您每天收听多久$半小时以内|一小时以上"}},
            {2, "路况服务", new String[]{"路况信息是否及时$及时|不及时"}},
            {3, "软件使用", new String[]{"您最常用哪项功能$实时路况|快乐车友|快乐查询"}}};
    static final int PAGE_SIZE = 2;
    static final int FORUM_PAGE_SIZE = 5;
    /** Forum messages, newest first. */
    static final List<Message> messages = new ArrayList<>();
    /** Survey answers by "userId:surveyId", as "$1|options$2|options..." (options numbered from 1). */
    public static final Map<String, String> surveyAnswers = new HashMap<>();

    static {
        String[][] chosen = {{"用户01", "老张", "早上的路况播报很准，谢谢！"}, {"用户01", "小李", "希望多报报北环的情况。"},
                {"用户01", "阿强", "每天上班都听，支持！"}, {"用户01", "小王", "主持人声音很好听。"},
                {"用户01", "老陈", "周末能不能加一档节目？"}, {"用户01", "阿芳", "路况很及时。"},
                {"用户02", "小赵", "午间新闻很精彩！"}};
        for (String[] c : chosen) {
            Message m = new Message();
            m.host = c[0];
            m.nickname = c[1];
            m.text = c[2];
            m.chosen = true;
            messages.add(m);
        }
    }

    public static class Message {
        public String host;
        public int userId;
        public String nickname;
        public String text;
        /** Shown among 精彩留言. */
        public boolean chosen;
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
            case 19 -> channel(Integer.parseInt(q.get("p2")), out);
            case 20 -> activities(q.get("p2"), out);
            case 11 -> surveys(q.get("p2"), out);
            case 12 -> answerSurvey(byId(q.get("p1")), q.get("p2"), out);
            case 16 -> messages(m -> m.host.equals(hex(q.get("p2"))), q.get("p3"), out);
            case 17 -> leaveMessage(byId(q.get("p1")), hex(q.get("p2")), hex(q.get("p3")), out);
            case 33 -> messages(m -> String.valueOf(m.userId).equals(q.get("p1")), q.get("p2"), out);
            case 35 -> messages(m -> m.chosen, q.get("p2"), out);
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

    private static User byId(String id) {
        for (User u : users.values()) {
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** Writes the page count and returns page p of the list (nothing outside 0..count-1). */
    static <T> List<T> page(List<T> all, String p, int size, Out out) {
        out.i((all.size() + size - 1) / size);
        int from = Integer.parseInt(p) * size;
        return from < 0 || from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    /** 19: a text page, or for the hosts: count, then per host its name and introduction. */
    private static void channel(int item, Out out) {
        if (item != 2) {
            out.s(CHANNEL.get(item));
            return;
        }
        out.i(HOSTS.length);
        for (String[] h : HOSTS) {
            out.s(h[0]).s(h[1]);
        }
    }

    /** 20: page count, count, then per activity its title, picture (PNG, or none) and text. */
    private static void activities(String p, Out out) {
        List<Object[]> page = page(List.of(ACTIVITIES), p, PAGE_SIZE, out);
        out.i(page.size());
        for (Object[] a : page) {
            out.s((String) a[0]).b((Boolean) a[2] ? png() : new byte[0]).s((String) a[1]);
        }
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    /** 11: page count, count, then per survey its id, title and questions (number, text). */
    private static void surveys(String p, Out out) {
        List<Object[]> page = page(List.of(SURVEYS), p, PAGE_SIZE, out);
        out.i(page.size());
        for (Object[] s : page) {
            String[] questions = (String[]) s[2];
            out.i((Integer) s[0]).s((String) s[1]).i(questions.length);
            for (int k = 0; k < questions.length; k++) {
                out.i(k + 1).s(questions[k]);
            }
        }
    }

    /** 12: "id$1|options$2|options..." with '$' and '|' sent as 'b' and 'a'; kept as sent, less the id. */
    private static void answerSurvey(User u, String answers, Out out) {
        int id = answers.indexOf('b');
        surveyAnswers.put(u.id + ":" + answers.substring(0, id), answers.substring(id).replace('b', '$').replace('a', '|'));
        out.s("提交成功，感谢您的参与！");
    }

    /** 16, 33, 35: page count, then that page of the messages as one text. */
    private static void messages(Predicate<Message> which, String p, Out out) {
        StringBuilder text = new StringBuilder();
        for (Message m : page(messages.stream().filter(which).toList(), p, FORUM_PAGE_SIZE, out)) {
            text.append(m.nickname).append("对").append(m.host).append("说：").append(m.text).append("\r\n");
        }
        out.s(text.length() == 0 ? "无相关信息" : text.toString());
    }

    private static void leaveMessage(User u, String host, String text, Out out) {
        Message m = new Message();
        m.host = host;
        m.userId = u.id;
        m.nickname = u.nickname;
        m.text = text;
        messages.add(0, m);
        out.s("留言成功！");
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
