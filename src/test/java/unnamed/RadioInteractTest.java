/*
 * Drives the 快乐频率 (main menu entry 0) and 快乐互动 (entry 1) screens: channel and programme pages,
 * paged activities, host forums with posting and paging, the message lists and surveys. The tests
 * run in name order and build on each other: test d expects exactly the message posted in test c.
 * The later tests skip the menus and construct ActivityListScreen and Navigator directly after
 * placing a hand-built payload in AdCanvas.dbBlobB, which lets them feed empty or malformed data.
 * The blob helper writes that payload in the byte layout it documents.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.MainMidlet;
import server.AppServer;

/** 快乐频率 and 快乐互动: channel pages, activities, host forums, messages and surveys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadioInteractTest extends EmulatorHarness {

    /** Opens a main menu entry from a fresh main menu and returns its list. */
    private static List open(int entry) throws Exception {
        // Registers only when no user is logged in, so the first test creates the account and the
        // rest reuse it.
        if (MainMidlet.userId == 0) {
            registerAndEnter("13800000004");
        }
        openMenu(entry);
        return waitFor(List.class);
    }

    @Test
    public void a_channelIntroductionProgrammeAndHostPages() throws Exception {
        List menu = open(0);
        choose(menu, 0);
        InfoPageCanvas intro = waitFor(InfoPageCanvas.class);
        assertEquals("快乐频率", field(intro, "title"));
        assertTrue(text(intro).contains("交通专业广播"));
        key(RIGHT_SOFT);
        // waitForNew waits for a List other than the given displayable, so the stale intro page
        // cannot satisfy it.
        choose(waitForNew(List.class, intro), 2);
        InfoPageCanvas programme = waitFor(InfoPageCanvas.class);
        assertTrue(text(programme).contains("07:00 早安路况"));
        key(RIGHT_SOFT);
        choose(waitForNew(List.class, programme), 1);
        waitFor(ChannelCanvas.class);
        // The channel form selection is set directly. RIGHT then moves to the host page that FIRE
        // opens, pageType 8.
        MainMidlet.selectChannelForm = 0;
        gameKey(Canvas.RIGHT);
        gameKey(Canvas.FIRE);
        InfoPageCanvas host = waitFor(InfoPageCanvas.class);
        assertEquals(8, field(host, "pageType"));
        assertTrue(text(host).contains("午间节目主持人"));
        key(RIGHT_SOFT);
        assertEquals("快乐频率", waitForNew(List.class, host).getTitle());
    }

    @Test
    public void b_pagedActivitiesAndAnActivityPage() throws Exception {
        List menu = open(0);
        choose(menu, 3);
        List list = waitForNew(List.class, menu);
        // The activity title uses a full-width opening parenthesis and an ASCII closing one, and
        // the check expects exactly that.
        assertEquals("快乐活动（1/2)", list.getTitle());
        assertEquals(Arrays.asList("自驾游报名", "安全驾驶月"), rows(list));
        command("下一页");
        list = waitForNew(List.class, list);
        assertEquals("快乐活动（2/2)", list.getTitle());
        choose(list, 1);
        InfoPageCanvas page = waitFor(InfoPageCanvas.class);
        assertEquals("快乐活动", field(page, "title"));
        assertTrue(text(page).contains("赢取加油卡"));
        // An activity page sets a shared header image, and returning to the list clears it.
        assertNotNull(AdCanvas.headerImage);
        key(RIGHT_SOFT);
        assertTrue(waitFor(List.class) == list);
        assertNull(AdCanvas.headerImage);
        command("返回");
        assertEquals("快乐频率", waitForNew(List.class, list).getTitle());
    }

    @Test
    public void c_hostForumPagesAndTakesAMessage() throws Exception {
        choose(open(1), 0);
        waitFor(QuizScreen.class);
        // Selects the first forum before FIRE opens it. Its first page shows 老张 and not 阿芳, and it
        // is one of two pages.
        MainMidlet.selectFocusForum = 0;
        gameKey(Canvas.FIRE);
        InfoPageCanvas forum = waitFor(InfoPageCanvas.class);
        assertTrue(text(forum).contains("老张对用户01说：早上的路况播报很准"));
        assertFalse(text(forum).contains("阿芳"));
        assertEquals(2, MainMidlet.MaxPage);
        pageMenu(3);
        Form jump = waitFor(Form.class);
        ((TextField) jump.get(0)).setString("2");
        command("确定");
        forum = waitForNew(InfoPageCanvas.class, jump);
        assertTrue(text(forum).contains("阿芳对用户01说"));
        pageMenu(0);
        waitFor(TextBox.class).setString("今天北环很堵");
        command("提交");
        assertEquals("留言成功！", alertText());
        dismiss();
        assertTrue(waitFor(InfoPageCanvas.class) == forum);
        // The refresh goes to page 0, which must now begin with the message just posted.
        pageMenu(1);
        forum = waitForNew(InfoPageCanvas.class, forum);
        assertEquals(0, MainMidlet.Page);
        assertTrue(text(forum).startsWith("车友对用户01说：今天北环很堵"));
        key(RIGHT_SOFT);
        waitFor(QuizScreen.class);
    }

    @Test
    public void d_myMessagesAndChosenMessages() throws Exception {
        choose(open(1), 0);
        waitFor(QuizScreen.class);
        // Index 0 of the QuizScreen menu is 我的留言. UP then moves to 精彩留言 for the second check.
        QuizScreen.selectedMenuIndex = 0;
        key(LEFT_SOFT);
        gameKey(Canvas.FIRE);
        InfoPageCanvas mine = waitFor(InfoPageCanvas.class);
        assertEquals("我的留言", field(mine, "title"));
        // The text equals the message from test c exactly, so it must be the user's only message.
        assertEquals("车友对用户01说：今天北环很堵", text(mine));
        key(RIGHT_SOFT);
        waitForNew(QuizScreen.class, mine);
        key(LEFT_SOFT);
        gameKey(Canvas.UP);
        gameKey(Canvas.FIRE);
        InfoPageCanvas chosen = waitFor(InfoPageCanvas.class);
        assertEquals("精彩留言", field(chosen, "title"));
        assertTrue(text(chosen).contains("老张对用户01说"));
        // Chosen messages must not include the user's own message.
        assertFalse(text(chosen).contains("今天北环很堵"));
        assertEquals(2, MainMidlet.MaxPage);
    }

    @Test
    public void e_surveySendsOneAnswerPerQuestion() throws Exception {
        List menu = open(1);
        choose(menu, 1);
        List surveys = waitForNew(List.class, menu);
        assertEquals("调查问卷(1/2)", surveys.getTitle());
        assertEquals(Arrays.asList("节目满意度", "路况服务"), rows(surveys));
        choose(surveys, 0);
        Form form = waitFor(Form.class);
        assertEquals("节目满意度", form.getTitle());
        ChoiceGroup first = (ChoiceGroup) form.get(0);
        assertEquals("1.您最喜欢哪个时段", first.getLabel());
        // The first question takes more than one selection, and both of its first two options are
        // ticked.
        first.setSelectedIndex(0, true);
        first.setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        command("提交");
        assertEquals("提交成功，感谢您的参与！", alertText());
        // Answers are stored under the key userId:surveyId, here survey 1.
        assertEquals("$1|2$2|1", AppServer.surveyAnswers.get(MainMidlet.userId + ":1"));
        dismiss();
        waitFor(Form.class);
        command("返回");
        List again = waitFor(List.class);
        command("返回");
        assertEquals("快乐互动", waitForNew(List.class, again).getTitle());
    }

    @Test
    public void f_listsWrapAroundTheirPages() throws Exception {
        List menu = open(1);
        choose(menu, 1);
        List surveys = waitForNew(List.class, menu);
        // Paging wraps, so 上一页 from page 1 goes to the last page 2/2, which holds a single survey.
        command("上一页");
        surveys = waitForNew(List.class, surveys);
        assertEquals("调查问卷(2/2)", surveys.getTitle());
        assertEquals(Arrays.asList("软件使用"), rows(surveys));
        command("下一页");
        assertEquals("调查问卷(1/2)", waitForNew(List.class, surveys).getTitle());
    }

    @Test
    public void g_missingHostAndEmptyListsShowNoInformation() throws Exception {
        choose(open(0), 1);
        waitFor(ChannelCanvas.class);
        MainMidlet.selectChannelForm = 0;
        // LEFT selects a host with no data, which gives the placeholder text on the page.
        gameKey(Canvas.LEFT);
        gameKey(Canvas.FIRE);
        assertEquals("无相关信息", text(waitFor(InfoPageCanvas.class)));
        Displayable before = current();
        // The constructors read AdCanvas.dbBlobB, so it is set again before each screen. Two zero
        // ints give an empty list.
        AdCanvas.dbBlobB = blob(0, 0);
        new ActivityListScreen(0, null);
        List activities = waitForNew(List.class, before);
        AdCanvas.dbBlobB = blob(0, 0);
        new Navigator(0, null);
        List surveys = waitForNew(List.class, activities);
        assertEquals(Arrays.asList("无相关信息"), rows(activities));
        assertEquals(Arrays.asList("无相关信息"), rows(surveys));
        // Selecting the placeholder row does nothing, and the survey list stays current.
        display().commandAction(List.SELECT_COMMAND, surveys);
        sleep(200);
        assertTrue(current() == surveys);
    }

    @Test
    public void h_activityCutShortKeepsTheRecordsBeforeIt() throws Exception {
        Displayable before = current();
        // Only the first record, 甲, is expected to be listed, and its page shows its own text.
        AdCanvas.dbBlobB = blob(1, 2, "甲", "", "第一项活动", 50, "乙");
        new ActivityListScreen(0, null);
        List list = waitForNew(List.class, before);
        assertEquals(Arrays.asList("甲"), rows(list));
        choose(list, 0);
        assertEquals("第一项活动", text(waitFor(InfoPageCanvas.class)));
    }

    @Test
    public void i_surveyThatCannotBeReadIsNotShownHalfBuilt() throws Exception {
        Displayable before = current();
        // The list is built, but opening this survey must show an error alert and return to the
        // same list rather than a partial form.
        AdCanvas.dbBlobB = blob(1, 1, 9, "意见征集", 1, 1, "请留下您的建议");
        new Navigator(0, null);
        List list = waitForNew(List.class, before);
        choose(list, 0);
        assertEquals("出现异常，请返回", alertText());
        dismiss();
        assertTrue(waitFor(List.class) == list);
    }

    /** Little-endian ints and length-prefixed UTF-8 strings, as the server writes them. */
    private static byte[] blob(Object... parts) {
        // Each part becomes four bytes, lowest first, because write keeps only the low 8 bits of v
        // >> 8k. For example, 300 gives 2C 01 00 00.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            // A string is written as its UTF-8 byte count and then the bytes. 甲 gives 03 00 00 00
            // followed by three bytes, and an empty string gives just a zero length.
            byte[] s = p instanceof String ? ((String) p).getBytes(StandardCharsets.UTF_8) : null;
            // Any part that is not a String must be an Integer, or the cast throws.
            int v = s == null ? (Integer) p : s.length;
            for (int k = 0; k < 4; k++) {
                out.write(v >> (8 * k));
            }
            if (s != null) {
                out.write(s, 0, s.length);
            }
        }
        return out.toByteArray();
    }
}
