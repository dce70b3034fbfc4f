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
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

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

    /** Traffic fines: plate, vehicle type code, last 4 frame digits, time, place, offence, yuan, points. */
    static final String[][] FINES = {
        {"粤B12345", "02", "1234", "2026-03-02 08:15", "深南大道华强北路口", "闯红灯", "200", "6"},
        {"粤B12345", "02", "1234", "2026-04-11 18:40", "北环大道皇岗立交", "违反禁止标线指示", "100", "3"},
    };
    /** Flights: number, from, to, departure, arrival. */
    static final String[][] FLIGHTS = {
        {"ZH9837", "深圳", "北京", "08:00", "11:10"},
        {"ZH9838", "北京", "深圳", "12:30", "15:45"},
        {"ZH9951", "深圳", "上海", "09:20", "11:35"},
    };
    /** The city's forecast: day, sky, temperature, wind. */
    static final String[][] WEATHER = {
        {"今天", "多云", "24～30℃", "东南风3级"},
        {"明天", "阵雨", "23～28℃", "南风2级"},
        {"后天", "晴", "25～31℃", "微风"},
    };
    /** PICC notices (request 36) and common questions (request 38), a few to a page. */
    static final String[] PICC_NOTICES = {"车险续保可享网上投保优惠", "出险后请在48小时内报案", "理赔材料可在服务网点提交",
        "暴雨天气涉水行驶请谨慎", "新版车险条款已实施"};
    static final String[] PICC_FAQ = {"问：出险后如何报案？\r\n答：拨打客服电话报案。", "问：理赔需要哪些材料？\r\n答：保单、驾驶证、行驶证和事故证明。"};
    /** Claims: insured name, plate, policy number, progress. */
    static final String[][] CLAIMS = {{"张三", "粤B12345", "PDAA2026440300001", "已结案，赔款3200元已支付"}};
    /** Items per page of a paged list. */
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
    /** Activities and surveys, longer each, come two to a page; forum messages five. */
    static final int SMALL_PAGE_SIZE = 2;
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
        public final List<String> feedback = new ArrayList<>();
        public final List<String> recommended = new ArrayList<>();
        public final List<String> questions = new ArrayList<>();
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
            case 5 -> fines(hex(q.get("p2")), q.get("p3"), q.get("p5"), out);
            case 6 -> weather(out);
            case 7 -> recommend(user(q), q.get("p2"), out);
            case 8 -> myInfo(user(q), out);
            case 9 -> password(user(q), q.get("p2"), q.get("p3"), out);
            case 10 -> nickname(user(q), hex(q.get("p2")), out);
            case 11 -> surveys(q.get("p2"), out);
            case 12 -> answerSurvey(user(q), q.get("p2"), out);
            case 13, 21, 27, 40 -> categories(type, out);
            case 14, 22, 28, 32 -> articles(type == 32 ? 40 : type - 1, Integer.parseInt(q.get("p2")), q.get("p3"), out);
            case 15 -> gifts(select(MERCHANTS, q.get("p2"), q.get("p3"), false), q.get("p5"), out);
            case 16 -> messages(m -> m.host.equals(hex(q.get("p2"))), q.get("p3"), out);
            case 17 -> leaveMessage(user(q), hex(q.get("p2")), hex(q.get("p3")), out);
            case 19 -> channel(Integer.parseInt(q.get("p2")), out);
            case 20 -> activities(q.get("p2"), out);
            case 23 -> feedback(user(q), hex(q.get("p2")), out);
            case 24 -> gifts(select(MERCHANTS, "0", "", true), q.get("p2"), out);
            case 25 -> billing(user(q), out);
            case 26 -> flight(q.get("p2"), "1".equals(q.get("p3")), out);
            case 29 -> gifts(select(COUPONS, q.get("p2"), q.get("p3"), false), q.get("p5"), out);
            case 30 -> useCoupon(q.get("p1"), Integer.parseInt(q.get("p2")), out);
            case 33 -> messages(m -> String.valueOf(m.userId).equals(q.get("p1")), q.get("p2"), out);
            case 34 -> out.i(0).s("快乐密钥无效，激活失败！");
            case 35 -> messages(m -> m.chosen, q.get("p2"), out);
            case 36 -> paged(List.of(PICC_NOTICES), q.get("p2"), "暂无互动信息", out);
            case 37 -> paged(user(q).questions, q.get("p2"), "您还没有咨询记录", out);
            case 38 -> paged(List.of(PICC_FAQ), q.get("p2"), "暂无常见问题", out);
            case 39 -> question(user(q), hex(q.get("p2")), out);
            case 42 -> claim(hex(q.get("p4")), hex(q.get("p2")), q.get("p3"), out);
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

    /** The user of p1 (MainMidlet.userId). */
    private static User user(Map<String, String> q) {
        int id = Integer.parseInt(q.get("p1"));
        return users.values().stream().filter(u -> u.id == id).findFirst().orElseThrow();
    }

    private static void fines(String plate, String type, String frame, Out out) {
        StringBuilder text = new StringBuilder();
        int n = 0;
        for (String[] f : FINES) {
            if (f[0].equals(plate) && f[1].equals(type) && f[2].equals(frame)) {
                text.append(++n).append("、").append(f[3]).append(" ").append(f[4]).append(" ").append(f[5])
                        .append("，罚款").append(f[6]).append("元，记").append(f[7]).append("分\r\n");
            }
        }
        out.s("车牌号码：" + plate + "\r\n" + (n == 0 ? "没有违章记录" : "共有" + n + "条违章记录：\r\n" + text));
    }

    private static void flight(String no, boolean departure, Out out) {
        for (String[] f : FLIGHTS) {
            if (f[0].equalsIgnoreCase(no) && f[departure ? 1 : 2].equals("深圳")) {
                out.s("航班号：" + f[0] + "\r\n航线：" + f[1] + "－" + f[2] + "\r\n计划起飞：" + f[3] + "\r\n计划到达：" + f[4]);
                return;
            }
        }
        out.s("没有航班" + no + "的" + (departure ? "离港" : "到港") + "信息");
    }

    private static void weather(Out out) {
        StringBuilder text = new StringBuilder("深圳天气预报\r\n");
        for (String[] w : WEATHER) {
            text.append(w[0]).append("：").append(w[1]).append("，").append(w[2]).append("，").append(w[3]).append("\r\n");
        }
        out.s(text.toString());
    }

    /** Lines of the user's details; each starts with a 5-character label. */
    private static void myInfo(User u, Out out) {
        out.i(3).s("手机号码：" + u.phone).s("用户昵称：" + u.nickname).s("会员状态：" + (u.adState == 0 ? "已开通" : "未开通"));
    }

    private static void nickname(User u, String nickname, Out out) {
        u.nickname = nickname;
        out.i(1).s("昵称修改成功！");
    }

    private static void password(User u, String old, String password, Out out) {
        if (!u.password.equals(old)) {
            out.i(0).s("旧密码错误，修改失败！");
        } else {
            u.password = password;
            out.i(1).s("密码修改成功！");
        }
    }

    private static void feedback(User u, String text, Out out) {
        if (text.isEmpty()) {
            out.i(0).s("反馈内容不能为空！");
        } else {
            u.feedback.add(text);
            out.i(1).s("感谢您的宝贵意见！");
        }
    }

    /** p2: the numbers the SMS went to, each followed by ';'. */
    private static void recommend(User u, String numbers, Out out) {
        List<String> sent = List.of(numbers.split(";"));
        u.recommended.addAll(sent);
        out.i(1).s("已向" + sent.size() + "位好友发送推荐短信，谢谢！");
    }

    private static void question(User u, String text, Out out) {
        u.questions.add(text + "（待回复）");
        out.i(1).s("您的问题已提交，请留意回复！");
    }

    private static void paged(List<String> items, String p, String none, Out out) {
        StringBuilder text = new StringBuilder();
        for (String item : page(items, p, PAGE_SIZE, out)) {
            text.append(item).append("\r\n");
        }
        out.s(text.length() == 0 ? none : text.toString());
    }

    private static void claim(String name, String plate, String policy, Out out) {
        for (String[] c : CLAIMS) {
            if (c[0].equals(name) && c[1].equals(plate) && c[2].equals(policy)) {
                out.s("保单号码：" + policy + "\r\n理赔进度：" + c[3]);
                return;
            }
        }
        out.s("没有查到保单" + policy + "的理赔信息");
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
    private static void articles(int section, int id, String p, Out out) {
        List<String[]> all = Arrays.stream(SECTIONS.get(section)).filter(c -> c.id == id).findFirst().orElseThrow().articles;
        List<String[]> shown = page(all, p, PAGE_SIZE, out);
        out.i(shown.size());
        for (String[] a : shown) {
            out.s(a[0]).s(a[0]).s(a[1]);
        }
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
        List<Object[]> page = page(List.of(ACTIVITIES), p, SMALL_PAGE_SIZE, out);
        out.i(page.size());
        for (Object[] a : page) {
            out.s((String) a[0]).b((Boolean) a[2] ? picture(Color.GRAY) : new byte[0]).s((String) a[1]);
        }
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
    private static void gifts(List<Object[]> items, String p, Out out) {
        List<Object[]> shown = page(items, p, PAGE_SIZE, out);
        out.i(shown.size());
        for (Object[] x : shown) {
            out.i((Integer) x[0]).s((String) x[2]).s(x[2] + "\r\n" + x[3]);
        }
    }

    /** Billing stand-in: the monthly charge never goes through, so the account stays unpaid. */
    private static void billing(User u, Out out) {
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

    /** 11: page count, count, then per survey its id, title and questions (number, text). */
    private static void surveys(String p, Out out) {
        List<Object[]> page = page(List.of(SURVEYS), p, SMALL_PAGE_SIZE, out);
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
