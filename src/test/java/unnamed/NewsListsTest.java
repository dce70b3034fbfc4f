/*
 * Drives the running app through its 新闻快报, 爱车有道, 快乐顾问 and 特约资讯 screens, checking category lists,
 * paged article lists, article pages and the service-call command. The tests run in name order,
 * and each picks up the screen and login the previous one left behind: test a registers and
 * enters, and test f starts on the list that test e ended on. The static requested list collects
 * every message the emulator shows, so test c can see the dial request that the 呼叫客服 command
 * makes. The helpers list, commands and article poll the current displayable rather than assuming
 * that a screen change is immediate.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;


/** 新闻快报, 爱车有道, 快乐顾问 and 特约资讯: categories, paged article lists and articles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewsListsTest extends EmulatorHarness {
    /** What the headless emulator was asked to handle through platformRequest. */
    private static final java.util.List<String> requested = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void listen() {
        // Registered once for the whole class. Each message's text is appended, so the list keeps
        // growing across tests, and test c reads only its first entry.
        Message.addListener((level, title, text, e) -> requested.add(text));
    }

    /** Waits for a list with this title to be current. */
    private static List list(String title) {
        // Polls every 50 ms for up to 10 seconds. A list with a different title does not count, so
        // this also waits out a stale list of the same type.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (current() instanceof List l && title.equals(l.getTitle())) {
                return l;
            }
            sleep(50);
        }
        // fail throws, so the null return after it is never reached by a caller.
        fail("expected list " + title + " but " + current() + " is shown");
        return null;
    }

    private static Set<String> commands(Displayable d) throws Exception {
        // getCommands is not public API, so it is reached by reflection. The cast below relies on
        // it returning a Vector of Command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // A set, so the checks ignore the order of the commands and any repeated labels.
        Set<String> labels = new HashSet<>();
        for (Object c : (Vector<?>) commands.invoke(d)) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Opens an article of the current list; checks its page and returns to the list. */
    private static void article(List articles, int row, String section, String text) throws Exception {
        choose(articles, row);
        InfoPageCanvas page = waitFor(InfoPageCanvas.class);
        // Article pages of all four sections are expected to carry pageType 20, while the page
        // title is the section name rather than the article's.
        assertEquals(20, field(page, "pageType"));
        assertEquals(section, field(page, "title"));
        assertTrue(text(page).contains(text));
        key(RIGHT_SOFT);
        // assertSame shows that leaving the article returns to the very List instance, not a
        // rebuilt copy, so the later rows and paging still apply.
        assertSame(articles, waitFor(List.class));
    }

    @Test
    public void a_newsShowsCategoriesPagedArticlesAnArticleAndAnEmptyCategory() throws Exception {
        registerAndEnter("13800000051");
        openMenu(3);
        List categories = list("新闻快报");
        assertEquals(Arrays.asList("本地新闻", "国内新闻", "获奖名单"), rows(categories));
        choose(categories, 0);
        // 本地新闻 has four articles split 3 + 1 over two pages, so page 1 shows three rows and page 2
        // shows the one row checked below.
        assertEquals(3, list("本地新闻(1/2)").size());
        command("下一页");
        List articles = list("本地新闻(2/2)");
        assertEquals(Arrays.asList("停车场收费调整"), rows(articles));
        article(articles, 0, "新闻快报", "每小时10元");
        command("返回");
        choose(list("新闻快报"), 2);
        List empty = list("获奖名单");
        assertEquals(Arrays.asList("无相关信息"), rows(empty));
        // An empty category shows a single placeholder row and offers only 返回, with no 选择 or
        // paging commands.
        assertEquals(Set.of("返回"), commands(empty));
        command("返回");
        list("新闻快报");
        command("返回");
        waitFor(MainMenuCanvas.class);
    }

    @Test
    public void b_carCareShowsCategoriesArticlesAndAnArticle() throws Exception {
        openMenu(5);
        List categories = list("爱车有道");
        assertEquals(Arrays.asList("驾车技巧", "汽车保养"), rows(categories));
        choose(categories, 1);
        article(list("汽车保养(1/1)"), 0, "爱车有道", "全合成机油");
        command("返回");
        list("爱车有道");
        command("返回");
        waitFor(MainMenuCanvas.class);
    }

    @Test
    public void c_adviceDialsTheCategoryServiceNumberOrSaysThereIsNone() throws Exception {
        openMenu(2);
        List categories = list("快乐顾问");
        assertEquals(Arrays.asList("保险理赔", "二手车交易"), rows(categories));
        choose(categories, 0);
        List articles = list("保险理赔(1/1)");
        assertEquals(Set.of("呼叫客服", "返回"), commands(articles));
        article(articles, 0, "快乐顾问", "拍照后撤离");
        command("呼叫客服");
        long end = System.currentTimeMillis() + 5000;
        while (requested.isEmpty() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        // The listener receives the platform request inside the message text, so only the ending "
        // tel:" plus the category's number is matched.
        assertTrue(requested.toString(), requested.get(0).endsWith(" tel:075583001062"));
        // Dialling must not leave or replace the article list.
        assertSame(articles, current());
        command("返回");
        choose(list("快乐顾问"), 1);
        list("二手车交易(1/1)");
        command("呼叫客服");
        assertEquals("没有客服电话号码！", alertText());
        // The count stays 1, which proves the category without a number produced only the alert
        // and no second dial request.
        assertEquals(1, requested.size());
    }

    @Test
    public void d_sponsoredInfoFromMySpace() throws Exception {
        openMenu(8);
        MainMenuCanvas2 mySpace = waitFor(MainMenuCanvas2.class);
        // The static selection index is set directly instead of moving the cursor with keys. The
        // FIRE below then opens that entry of the 我的地盘 menu.
        MainMenuCanvas2.selectedIndex = 0;
        gameKey(Canvas.FIRE);
        List categories = list("特约资讯");
        assertEquals(Arrays.asList("商户优惠"), rows(categories));
        choose(categories, 0);
        article(list("特约资讯(1/1)"), 1, "特约资讯", "会员价198元");
        command("返回");
        assertSame(categories, list("特约资讯"));
        command("返回");
        // Going back builds a fresh MainMenuCanvas2 rather than redisplaying the one shown
        // earlier.
        assertNotSame(mySpace, waitFor(MainMenuCanvas2.class));
    }

    @Test
    public void e_pagingWrapsAroundAndASinglePageHasNoPageCommands() throws Exception {
        openMenu(3);
        choose(list("新闻快报"), 0);
        assertEquals(Set.of("选择", "上一页", "下一页", "返回"), commands(list("本地新闻(1/2)")));
        // Paging wraps: 上一页 on page 1 goes to the last page, and 下一页 on the last page goes back to
        // page 1.
        command("上一页");
        list("本地新闻(2/2)");
        command("下一页");
        list("本地新闻(1/2)");
        command("返回");
        choose(list("新闻快报"), 1);
        assertEquals(Set.of("选择", "返回"), commands(list("国内新闻(1/1)")));
    }

    @Test
    public void f_categoryRowIsKeptAndEachArticleOpensItsOwnText() throws Exception {
        // Test e ended on 国内新闻(1/1), so this goes back to the categories, which still have row 1
        // selected.
        command("返回");
        assertEquals(1, list("新闻快报").getSelectedIndex());
        choose(list("新闻快报"), 0);
        List articles = list("本地新闻(1/2)");
        assertEquals(Arrays.asList("滨海大道夜间施工", "新增公交专用道", "周末车流预报"), rows(articles));
        article(articles, 2, "新闻快报", "错峰出行");
        article(articles, 0, "新闻快报", "东行两车道");
    }
}
