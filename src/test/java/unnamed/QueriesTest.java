/*
 * Drives the 快乐查询 (main menu entry 6) and 我的地盘 (entry 8) features against the in-process
 * AppServer, covering queries, account changes, the key, feedback, recommendations and input
 * checks. The tests run in name order and share one login: menu registers only while
 * MainMidlet.userId is 0, so the first test to run creates the account for PHONE and the others
 * reuse it. open reaches an item by setting the static MainMenuCanvas2.selectedIndex and pressing
 * FIRE, and page confirms the resulting InfoPageCanvas type before returning its text. Several
 * assertions read server-side state, such as AppServer.users or sent SMS, to confirm that a
 * request actually arrived.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import main.MainMidlet;
import server.AppServer;

/** 快乐查询 and 我的地盘: fines, flights, weather, my info, key, feedback, recommend, call, PICC pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QueriesTest extends EmulatorHarness {
    private static final String PHONE = "13800000007";

    /** From the main menu, opens entry 6 (快乐查询) or 8 (我的地盘). */
    private static MainMenuCanvas2 menu(int entry) throws Exception {
        // Registration happens at most once per run, because userId stays set after it.
        if (MainMidlet.userId == 0) {
            registerAndEnter(PHONE);
        }
        openMenu(entry);
        return waitFor(MainMenuCanvas2.class);
    }

    /** Opens an item of entry 6 or 8. */
    private static void open(int entry, int item) throws Exception {
        menu(entry);
        // Sets the static selection rather than stepping with arrow keys, so item numbers index
        // the menu directly.
        MainMenuCanvas2.selectedIndex = item;
        gameKey(Canvas.FIRE);
    }

    /**
     * The item index is the position in the Form, and the cast fails with ClassCastException if
     * that item is not a TextField.
     */
    private static void fill(Form form, int item, String value) {
        ((TextField) form.get(item)).setString(value);
    }

    /** Waits for an info page of the type and returns its text. */
    private static String page(int type) throws Exception {
        InfoPageCanvas page = waitFor(InfoPageCanvas.class);
        // The type distinguishes pages that share InfoPageCanvas. For example, fines are 7,
        // flights 24, weather 9 and my info 13.
        assertEquals(type, field(page, "pageType"));
        return text(page);
    }

    @Test
    public void a_finesForAPlateWithFinesAndOneWithout() throws Exception {
        open(6, 0);
        Form form = waitFor(Form.class);
        assertEquals("违章查询", form.getTitle());
        fill(form, 0, "粤B12345");
        // Item 2 is the frame number field. The second query below reuses it and changes only the
        // plate.
        fill(form, 2, "1234");
        command("查询");
        String text = page(7);
        assertTrue(text, text.contains("共有2条违章记录") && text.contains("闯红灯，罚款200元，记6分"));
        // Going back from the result returns to the query form, which keeps its earlier field
        // values.
        key(RIGHT_SOFT);
        fill(waitFor(Form.class), 0, "粤B54321");
        command("查询");
        assertTrue(page(7).contains("粤B54321没有违章记录"));
    }

    @Test
    public void b_departuresAndArrivalsForKnownAndUnknownFlights() throws Exception {
        open(6, 1);
        Form departures = waitFor(Form.class);
        fill(departures, 0, "ZH9837");
        command("查询");
        assertTrue(page(24).contains("航线：深圳－北京"));
        key(RIGHT_SOFT);
        fill(waitFor(Form.class), 0, "ZH9838");
        command("查询");
        assertTrue(page(24).contains("没有航班ZH9838的离港信息"));
        key(RIGHT_SOFT);
        // Both a found and an unknown flight return to the same departures Form instance.
        assertTrue(waitFor(Form.class) == departures);
        // Item 2 is the arrivals query, and it uses the same page type 24 as departures.
        open(6, 2);
        fill(waitFor(Form.class), 0, "ZH9838");
        command("查询");
        assertTrue(page(24).contains("航线：北京－深圳"));
    }

    @Test
    public void c_weatherForecast() throws Exception {
        open(6, 3);
        assertTrue(page(9).contains("明天：阵雨，23～28℃，南风2级"));
        key(RIGHT_SOFT);
        waitFor(MainMenuCanvas2.class);
    }

    @Test
    public void d_myInfoSoftwareInfoAndNicknameChange() throws Exception {
        open(8, 5);
        assertTrue(page(13).contains("用户昵称：车友"));
        InfoPageCanvas info = (InfoPageCanvas) current();
        // The info page's own menu: 0 opens software info (page 3), 1 the nickname form and 2 the
        // password form.
        pageMenu(0);
        assertTrue(page(3).contains("版    本：V1.0.0"));
        key(RIGHT_SOFT);
        assertTrue(waitFor(InfoPageCanvas.class) == info);
        pageMenu(1);
        Form form = waitFor(Form.class);
        assertEquals("车友", ((TextField) form.get(0)).getString());
        fill(form, 1, "老司机");
        command("确定");
        assertEquals("昵称修改成功！", alertText());
        dismiss();
        assertTrue(waitFor(InfoPageCanvas.class) == info);
        key(RIGHT_SOFT);
        waitFor(MainMenuCanvas2.class);
        // selectedIndex is still 5, so FIRE reopens my info, which must now show the new nickname.
        gameKey(Canvas.FIRE);
        assertTrue(page(13).contains("用户昵称：老司机"));
    }

    @Test
    public void e_passwordChangeNeedsTheOldOneAndTheNextLoginTheNewOne() throws Exception {
        open(8, 5);
        InfoPageCanvas info = waitFor(InfoPageCanvas.class);
        pageMenu(2);
        Form form = waitFor(Form.class);
        // A wrong old password is rejected even though both new entries match, and the form stays
        // current for another try.
        fill(form, 0, "wrong12");
        fill(form, 1, "newpass1");
        fill(form, 2, "newpass1");
        command("确定");
        assertEquals("旧密码错误，修改失败！", alertText());
        dismiss();
        assertTrue(waitFor(Form.class) == form);
        command("返回");
        assertTrue(waitFor(InfoPageCanvas.class) == info);
        pageMenu(2);
        form = waitFor(Form.class);
        // This must be the password of the account as registered. The rest of the class then logs
        // in with newpass1.
        fill(form, 0, "secret1");
        fill(form, 1, "newpass1");
        fill(form, 2, "newpass1");
        command("确定");
        assertEquals("密码修改成功！", alertText());
        dismiss();
        assertTrue(waitFor(InfoPageCanvas.class) == info);
        // Sets a fresh login screen directly. The two LEFT_SOFT presses then reach the login form.
        MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
        waitFor(LoginMenuCanvas.class);
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        Form login = waitFor(Form.class);
        fill(login, 0, PHONE);
        fill(login, 1, "newpass1");
        command("登录");
        // pageType 2 is the page reached after a successful login, so the new password was
        // accepted.
        assertEquals(2, field(waitFor(InfoPageCanvas.class), "pageType"));
    }

    @Test
    public void f_keyOfTheWrongLengthIsRefusedByTheFormAndA20DigitKeyByTheServer() throws Exception {
        open(8, 1);
        Form form = waitFor(Form.class);
        assertEquals("快乐密钥", form.getTitle());
        // Ten digits fail the form's own check with no request sent, while twenty digits pass the
        // form and are refused by the server.
        fill(form, 0, "1234567890");
        command("确定");
        assertEquals("请输入正确的密钥！", alertText());
        dismiss();
        fill(waitFor(Form.class), 0, "12345678901234567890");
        command("确定");
        assertEquals("快乐密钥无效，激活失败！", alertText());
        dismiss();
        assertTrue(waitFor(Form.class) == form);
    }

    @Test
    public void g_feedbackIsStoredOnTheServer() throws Exception {
        open(8, 4);
        TextBox box = waitFor(TextBox.class);
        box.setString("路况很准，谢谢！");
        command("提交");
        assertEquals("感谢您的宝贵意见！", alertText());
        // The feedback is read from the server's user record, proving it was stored and not just
        // acknowledged.
        assertEquals(List.of("路况很准，谢谢！"), AppServer.users.get(PHONE).feedback);
    }

    @Test
    public void h_recommendationReachesBothNumbersBySms() throws Exception {
        open(8, 3);
        Form form = waitFor(Form.class);
        fill(form, 0, "13900000001");
        command("添加");
        fill(waitFor(Form.class), 0, "13900000009");
        command("添加");
        // Each add rebuilds the form, so the reference is taken again after a short wait instead
        // of reusing the old one.
        sleep(100);
        form = waitFor(Form.class);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        command("删除");
        sleep(100);
        form = waitFor(Form.class);
        assertEquals(1, ((ChoiceGroup) form.get(1)).size());
        // A number left in the field when 发送 is pressed counts too: one remaining entry plus this
        // one gives the 2 friends in the alert.
        fill(form, 0, "13900000002");
        command("发送");
        assertEquals("已向2位好友发送推荐短信，谢谢！", alertText());
        List<String> sent = org.microemu.cldc.sms.Connection.SENT;
        assertTrue(sent.stream().anyMatch(s -> s.startsWith("sms://13900000001 登陆")));
        assertTrue(sent.stream().anyMatch(s -> s.startsWith("sms://13900000002 登陆")));
        // The deleted number must not receive a message.
        assertFalse(sent.stream().anyMatch(s -> s.startsWith("sms://13900000009")));
        assertEquals(List.of("13900000001", "13900000002"), AppServer.users.get(PHONE).recommended);
        dismiss();
        waitFor(MainMenuCanvas2.class);
    }

    @Test
    public void i_callServiceDialsTheServiceNumber() throws Exception {
        List<String> requests = new Vector<>();
        // A local listener, so only requests made during this test are seen.
        Message.addListener((level, title, text, e) -> requests.add(text));
        open(8, 2);
        // The dial request is asynchronous, so this waits briefly. The menu must remain current
        // afterwards.
        sleep(300);
        assertTrue(requests.toString(), requests.stream().anyMatch(s -> s.endsWith("tel:" + AdCanvas.serviceNumber)));
        assertTrue(current() instanceof MainMenuCanvas2);
    }

    @Test
    public void j_queryFormsCheckTheirInput() throws Exception {
        open(6, 0);
        Form fines = waitFor(Form.class);
        fill(fines, 0, "粤B123456789");
        command("查询");
        assertEquals("请按照格式输入正确的车牌号！", alertText());
        dismiss();
        fill(waitFor(Form.class), 0, "粤B12345");
        // fines is the form opened above, so this relies on the plate retry reusing the same Form
        // instance.
        fill(fines, 2, "123");
        command("查询");
        assertEquals("请按照格式输入正确的车架号码！", alertText());
        dismiss();
        open(6, 1);
        Form flight = waitFor(Form.class);
        // A blank number and one containing a hyphen both fail the flight number format.
        for (String bad : new String[]{"  ", "ZH-9837"}) {
            fill(flight, 0, bad);
            command("查询");
            assertEquals("请按照格式输入正确的航班号!", alertText());
            dismiss();
            waitFor(Form.class);
        }
    }

    @Test
    public void k_mySpaceFormsCheckTheirInputAndRefuseBlankFeedback() throws Exception {
        open(8, 1);
        // Twenty characters with a letter fail the form check, unlike the twenty-digit key in test
        // f.
        fill(waitFor(Form.class), 0, "1234567890123456789a");
        command("确定");
        assertEquals("请输入正确的密钥！", alertText());
        open(8, 4);
        command("提交");
        assertEquals("请输入反馈建议", alertText());
        open(8, 4);
        // Whitespace-only feedback is refused just like empty feedback.
        waitFor(TextBox.class).setString("   ");
        command("提交");
        assertEquals("请输入反馈建议", alertText());
        open(8, 5);
        waitFor(InfoPageCanvas.class);
        pageMenu(1);
        // The nickname form is submitted with its new-name field left empty.
        command("确定");
        assertEquals("请输入10位以内字符昵称!", alertText());
        open(8, 5);
        waitFor(InfoPageCanvas.class);
        pageMenu(2);
        Form form = waitFor(Form.class);
        fill(form, 0, "newpass1");
        // Five characters fail the 6–16 length rule before the server is asked.
        fill(form, 1, "short");
        command("确定");
        assertEquals("请输入6-16位密码!", alertText());
        dismiss();
        waitFor(Form.class);
        fill(form, 1, "newpass2");
        // Both are valid lengths but differ, so only the mismatch check fails.
        fill(form, 2, "newpass3");
        command("确定");
        assertEquals("两次密码不一致，请重输!", alertText());
    }

    @Test
    public void l_keyIsClosedInSceneOne() throws Exception {
        // Scene 1 closes the key feature. The finally block restores scene 0 even if the assertion
        // fails, so later tests are not affected.
        AdCanvas.sceneId = 1;
        try {
            open(8, 1);
            assertEquals("此功能暂未开放!", alertText());
        } finally {
            AdCanvas.sceneId = 0;
        }
    }

    @Test
    public void m_recommendationWithoutNumbersFailsBackToTheForm() throws Exception {
        open(8, 3);
        Form form = waitFor(Form.class);
        command("添加");
        // Add with an empty field shows an alert and returns to the same form.
        assertEquals("请输入电话号码！", alertText());
        dismiss();
        assertTrue(waitFor(Form.class) == form);
        command("发送");
        // Sending with no numbers at all fails and keeps the form.
        assertEquals("推荐好友失败！", alertText());
        dismiss();
        assertTrue(waitFor(Form.class) == form);
    }

    @Test
    public void n_piccPagesWorkWhenReached() throws Exception {
        // No menu of the app leads to these pages: the test opens them as their callers would.
        MainMenuCanvas2 menu = menu(6);
        // Type 36 is the request for these pages, with p1 set to the current user id. The menu is
        // passed as the screen to come back to.
        new HttpRequest(36, "p1=" + MainMidlet.userId + "&p2=0&p3=0", menu);
        assertTrue(page(28).contains("出险后请在48小时内报案"));
        // The first page of the returned content reports two pages in total.
        assertEquals(2, MainMidlet.MaxPage);
        pageMenu(0);
        waitFor(TextBox.class).setString("如何续保？");
        command("提交");
        assertEquals("您的问题已提交，请留意回复！", alertText());
        dismiss();
        // After the question is submitted, the display returns to a page of type 28.
        page(28);
        pageMenu(1);
        assertTrue(page(29).contains("如何续保？（待回复）"));
        // A separate page counter is kept for this list, apart from MaxPage above.
        assertEquals(1, MainMidlet.PICCMaxPage);
        key(RIGHT_SOFT);
        page(28);
        // Opens the claim query form directly, with the menu as its parent.
        new InputScreen(8, menu, 10);
        Form claim = waitFor(Form.class);
        fill(claim, 0, "张三");
        fill(claim, 1, "粤B12345");
        fill(claim, 2, "PDAA2026440300001");
        command("查询");
        assertTrue(page(31).contains("理赔进度：已结案"));
    }

    @Test
    public void o_passwordIsStoredOnlyWhenTheServerTakesIt() throws Exception {
        menu(8);
        // Record 3 of db_user_info holds the stored password as UTF-8 bytes.
        String stored = new String(MainMidlet.readData(MainMidlet.db_user_info, 3), "UTF-8");
        // The wrong password goes first, so stored is still the real password when the second
        // round uses it.
        for (String old : new String[]{"wrong12", stored}) {
            open(8, 5);
            waitFor(InfoPageCanvas.class);
            pageMenu(2);
            Form form = waitFor(Form.class);
            fill(form, 0, old);
            fill(form, 1, "other123");
            fill(form, 2, "other123");
            command("确定");
            alertText();
            // old == stored compares references and is true only for the second loop element,
            // which is the same String object. A rejected change must leave the record unchanged,
            // while an accepted one stores other123.
            assertEquals(old == stored ? "other123" : stored, new String(MainMidlet.readData(MainMidlet.db_user_info, 3), "UTF-8"));
        }
    }

    @Test
    public void p_recommendationSendsTheEditedMessage() throws Exception {
        open(8, 3);
        Form form = waitFor(Form.class);
        // Item 1 is the editable message text. The exact text must reach the SMS unchanged.
        fill(form, 1, "一起听1062，路况很准！");
        fill(form, 0, "13900000003");
        command("添加");
        // Waits for the form that the add rebuilds, not the one captured above.
        waitForNew(Form.class, form);
        command("发送");
        alertText();
        assertTrue(org.microemu.cldc.sms.Connection.SENT.contains("sms://13900000003 一起听1062，路况很准！"));
    }
}
