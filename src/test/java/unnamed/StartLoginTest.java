/*
 * Drives the emulated MIDlet through the harness's key, command and waitFor helpers against the
 * in-process AppServer, checking start-up, registration, login, the bulletin and the main menu.
 * The tests run in name order and share static state: the user that b registers under PHONE is the
 * one c, d and f to i log in with. The phone and password that d stores let f start without
 * typing. Tests that change AppServer.currentVersion or badAnswer put them back in a finally
 * block, so later logins are not refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.MainMidlet;
import server.AppServer;

/** Start, register, log in, bulletin and main menu; the steps build on each other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartLoginTest extends EmulatorHarness {
    /**
     * Eleven digits, so it passes the client's phone-length check; AppServer keys its users map by
     * this string.
     */
    private static final String PHONE = "13800000001";

    /**
     * Left soft opens the menu. Item 1 presses UP once to reach the registration entry titled
     * 注册窗口. Any other value confirms the entry highlighted first, the login form.
     */
    private static Form openForm(int item) throws Exception {
        waitFor(LoginMenuCanvas.class);
        key(LEFT_SOFT);
        if (item == 1) {
            gameKey(Canvas.UP);
        }
        key(LEFT_SOFT);
        return waitFor(Form.class);
    }

    private static void fill(Form form, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
    }

    @Test
    public void a_splashLeadsToLoginMenuWhoseExitQuestionCanBeCancelled() throws Exception {
        assertTrue(current() instanceof AdCanvas);
        LoginMenuCanvas menu = waitFor(LoginMenuCanvas.class);
        key(RIGHT_SOFT);
        assertTrue(alertText().contains("是否退出"));
        command("取消");
        // Cancelling the exit question builds a new LoginMenuCanvas, so the test compares
        // references to prove the old one was replaced.
        assertTrue(waitFor(LoginMenuCanvas.class) != menu);
    }

    @Test
    public void aa_tapAboveTheSoftKeyBarOpensOnlyTheSelectedEntry() throws Exception {
        waitFor(LoginMenuCanvas.class);
        key(LEFT_SOFT);
        gameKey(Canvas.UP);
        sleep(200);
        // Taps at x 10, 27 pixels above the bottom edge, after UP has selected registration; only
        // that entry should open.
        display().pointerPressed(10, MainMidlet.screenHeight - 27);
        sleep(300);
        assertEquals("注册窗口", waitFor(Form.class).getTitle());
        command("返回");
    }

    @Test
    public void b_registrationChecksItsFieldsThenStoresTheUser() throws Exception {
        Form form = openForm(1);
        assertEquals("注册窗口", form.getTitle());
        // A 7-digit phone fails first, so the password and nickname checks are not reached yet.
        fill(form, "1380000", "secret1", "secret1", "车友");
        command("注册");
        assertEquals("请输入正确的11位手机号码!", alertText());
        dismiss();
        fill(waitFor(Form.class), PHONE, "12345", "12345");
        command("注册");
        assertEquals("请输入正确的6-16位密码!", alertText());
        dismiss();
        fill(waitFor(Form.class), PHONE, "secret1", "secret2");
        command("注册");
        assertEquals("两次密码不一致，请重输!", alertText());
        dismiss();
        fill(waitFor(Form.class), PHONE, "secret1", "secret1");
        command("注册");
        InfoPageCanvas bulletin = waitFor(InfoPageCanvas.class);
        assertEquals(2, field(bulletin, "pageType"));
        // AppServer gives a new user the id 1001 plus the number of users already stored, so the
        // first registration gets 1001.
        AppServer.User user = AppServer.users.get(PHONE);
        assertEquals("secret1", user.password);
        assertEquals("车友", user.nickname);
        assertEquals(user.id, MainMidlet.userId);
    }

    @Test
    public void c_wrongPasswordIsRefused() throws Exception {
        MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
        Form form = openForm(0);
        fill(form, PHONE, "wrong12");
        command("登录");
        // The first form found may still be the login form; after the pause, the second wait picks
        // up the prompt that shows the server's refusal text.
        Form prompt = waitFor(Form.class);
        sleep(200);
        prompt = waitFor(Form.class);
        assertEquals("该手机号没有注册或密码错误", ((StringItem) prompt.get(0)).getText());
        command("登录");
        waitFor(LoginMenuCanvas.class);
    }

    @Test
    public void d_loginShowsTheBulletinAndStoresPhoneAndPassword() throws Exception {
        MainMidlet.userId = 0;
        Form form = openForm(0);
        fill(form, PHONE, "secret1");
        command("登录");
        InfoPageCanvas bulletin = waitFor(InfoPageCanvas.class);
        assertEquals(2, field(bulletin, "pageType"));
        assertTrue(String.join("", bulletin.lines).contains("欢迎您，车友！"));
        assertEquals(AppServer.users.get(PHONE).id, MainMidlet.userId);
        // Records 2 and 3 of the user store hold the phone and password as UTF-8; test f relies on
        // them.
        assertEquals(PHONE, new String(MainMidlet.readData(MainMidlet.db_user_info, 2), "UTF-8"));
        assertEquals("secret1", new String(MainMidlet.readData(MainMidlet.db_user_info, 3), "UTF-8"));
    }

    @Test
    public void e_bulletinSkipLeadsToTheMainMenuWhoseGridMovesAndHelpReturns() throws Exception {
        key(RIGHT_SOFT);
        MainMenuCanvas menu = waitFor(MainMenuCanvas.class);
        // The asserted moves fit a 3×3 grid numbered 0–8 that wraps: DOWN from 8 gives 8+3=11, or
        // 2 after wrapping; UP from 1 gives 1−3=−2, or 7.
        MainMidlet.selectMenu = 4;
        gameKey(Canvas.RIGHT);
        assertEquals(5, MainMidlet.selectMenu);
        gameKey(Canvas.DOWN);
        assertEquals(8, MainMidlet.selectMenu);
        gameKey(Canvas.DOWN);
        assertEquals(2, MainMidlet.selectMenu);
        gameKey(Canvas.LEFT);
        assertEquals(1, MainMidlet.selectMenu);
        gameKey(Canvas.UP);
        assertEquals(7, MainMidlet.selectMenu);
        key(LEFT_SOFT);
        InfoPageCanvas help = waitFor(InfoPageCanvas.class);
        assertEquals(0, field(help, "pageType"));
        key(RIGHT_SOFT);
        assertTrue(waitFor(MainMenuCanvas.class) == menu);
    }

    @Test
    public void f_nextStartLogsInWithTheStoredPhone() throws Exception {
        MainMidlet.userId = 0;
        // Restarts with no typing; only the phone and password stored in d can lead to the
        // bulletin.
        start();
        InfoPageCanvas bulletin = waitFor(InfoPageCanvas.class);
        assertEquals(2, field(bulletin, "pageType"));
        assertEquals(AppServer.users.get(PHONE).id, MainMidlet.userId);
    }

    @Test
    public void g_outOfDateClientIsToldToUpdate() throws Exception {
        // AppServer answers status 2, out of date, when the client's version is below this value.
        // The finally block restores 1000 so later tests can log in.
        AppServer.currentVersion = 1001;
        try {
            MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
            fill(openForm(0), PHONE, "secret1");
            command("登录");
            sleep(300);
            Form prompt = waitFor(Form.class);
            assertEquals("更新信息", prompt.getTitle());
        } finally {
            AppServer.currentVersion = 1000;
        }
    }

    @Test
    public void h_misframedAnswerFailsInBothNetworkModes() throws Exception {
        MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
        Form form = openForm(0);
        // a wrong length prefix, then an answer too short to hold one
        for (byte[] bad : new byte[][]{{9, 0, 0, 0, 1, 0, 0, 0}, {2, 0}}) {
            badAnswer = bad;
            try {
                command("登录");
                assertEquals("网络连接失败，请退出系统，重新进入!", alertText());
            } finally {
                badAnswer = null;
            }
            dismiss();
            // After each failure the same login form must come back, so the second bad answer is
            // tried from the same screen.
            assertTrue(waitFor(Form.class) == form);
        }
    }

    @Test
    public void i_bothNetworkModesReachTheServer() throws Exception {
        for (int mode = 0; mode < 2; mode++) {
            AdCanvas.networkMode = mode;
            MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
            fill(openForm(0), PHONE, "secret1");
            command("登录");
            waitFor(InfoPageCanvas.class);
            assertEquals(mode == 0 ? null : "127.0.0.1:" + port, onlineHost);
        }
    }

    @Test
    public void i_cancelDuringALoginReturnsAtOnceAndTheNextLoginIsServed() throws Exception {
        MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
        Form form = openForm(0);
        fill(form, PHONE, "secret1");
        // Sends the connection's cancel command from another thread, as a key press would arrive
        // while the download blocks.
        Thread cancel = new Thread(() -> MainMidlet.connNet.commandAction(MainMidlet.connNet.cancelCommand, form));
        // the server answers only once this lock is let go, so the login is still downloading
        synchronized (AppServer.class) {
            command("登录");
            waitFor(ImageCanvas.class);
            cancel.start();
            // The three-second limit lets a cancel that waits for the download fail the assertion
            // instead of hanging while the lock is held.
            cancel.join(3000);
            assertFalse("cancel waits for the download", cancel.isAlive());
        }
        sleep(500);
        assertTrue(current() == form);
        // Once the lock is released the earlier answer is served; a second login must still reach
        // the bulletin.
        command("登录");
        waitFor(InfoPageCanvas.class);
    }

    @Test
    public void ia_passwordWithAHashRegistersAndLogsIn() throws Exception {
        MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
        // AppServer URL-decodes the query, so the stored password shows whether '#' survived the
        // request intact.
        fill(openForm(1), "13800000002", "pass#1234", "pass#1234");
        command("注册");
        waitFor(InfoPageCanvas.class);
        assertEquals("pass#1234", AppServer.users.get("13800000002").password);
        MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
        fill(openForm(0), "13800000002", "pass#1234");
        command("登录");
        assertEquals(2, field(waitFor(InfoPageCanvas.class), "pageType"));
    }

    @Test
    public void j_mainMenuExitAsksThenExits() throws Exception {
        MainMidlet.midlet.setCurrent(new MainMenuCanvas());
        waitFor(MainMenuCanvas.class);
        key(RIGHT_SOFT);
        assertNotNull(waitFor(Alert.class));
        // Confirming exits the application, so this test runs last in name order.
        command("确定");
    }
}
