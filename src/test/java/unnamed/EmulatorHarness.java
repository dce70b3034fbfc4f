package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import com.sun.net.httpserver.HttpServer;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import main.MainMidlet;
import server.AppServer;

/**
 * Runs the real MIDlet in a headless MicroEmulator against the stub server, with a JAD that
 * points the server address and the WAP gateway at it, and drives it as a user would.
 */
public abstract class EmulatorHarness {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    protected static int port;
    /** When set, every answer is these bytes. */
    protected static volatile byte[] badAnswer;
    /** The X-Online-Host header of the last request (null when it came directly). */
    protected static volatile String onlineHost;
    private static String[] args;

    @BeforeClass
    public static void boot() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            onlineHost = ex.getRequestHeaders().getFirst("X-Online-Host");
            byte[] bad = badAnswer;
            if (bad == null) {
                AppServer.exchange(ex);
                return;
            }
            ex.sendResponseHeaders(200, bad.length);
            ex.getResponseBody().write(bad);
            ex.close();
        });
        http.start();
        port = http.getAddress().getPort();
        Path home = Files.createTempDirectory("phone");
        System.setProperty("user.home", home.toString());
        String jad = new String(Files.readAllBytes(new File("src/main/resources/app.jad").toPath()), StandardCharsets.UTF_8);
        Path testJad = home.resolve("app.jad");
        Files.write(testJad, jad.replace(":18062", ":" + port).getBytes(StandardCharsets.UTF_8));
        args = new String[]{"--rms", "file", "--appclassloader", "system", "--propertiesjad", testJad.toString(), "main.MainMidlet"};
        start();
    }

    /** Starts the MIDlet (again), as the phone does; the record stores stay. */
    protected static void start() {
        Headless.main(args);
        waitFor(AdCanvas.class);
    }

    protected static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    protected static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 10 s for a screen of the class to be current, and returns it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Displayable> T waitFor(Class<T> screen) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (screen.isInstance(d)) {
                return (T) d;
            }
            sleep(50);
        }
        fail("expected " + screen.getSimpleName() + " but " + current() + " is shown");
        return null;
    }

    /** Waits for an alert and returns its text. */
    protected static String alertText() {
        return waitFor(Alert.class).getString();
    }

    /** Dismisses the alert shown, so that its next screen appears. */
    protected static void dismiss() {
        Alert alert = waitFor(Alert.class);
        display().commandAction(Alert.DISMISS_COMMAND, alert);
    }

    protected static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sleep(50);
    }

    /** Presses the key of a game action (Canvas.UP, Canvas.FIRE, ...). */
    protected static void gameKey(int action) {
        key(((Canvas) current()).getKeyCode(action));
    }

    /** Chooses the command with this label on the current screen. */
    protected static void command(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** Registers a new user through the login menu and skips the bulletin to the main menu. */
    protected static MainMenuCanvas registerAndEnter(String phone) throws Exception {
        waitFor(LoginMenuCanvas.class);
        key(LEFT_SOFT);
        gameKey(Canvas.UP);
        key(LEFT_SOFT);
        javax.microedition.lcdui.Form form = waitFor(javax.microedition.lcdui.Form.class);
        ((javax.microedition.lcdui.TextField) form.get(0)).setString(phone);
        ((javax.microedition.lcdui.TextField) form.get(1)).setString("secret1");
        ((javax.microedition.lcdui.TextField) form.get(2)).setString("secret1");
        ((javax.microedition.lcdui.TextField) form.get(3)).setString("车友");
        command("注册");
        waitFor(InfoPageCanvas.class);
        assertNotNull(MainMidlet.bulletinStr);
        key(RIGHT_SOFT);
        return waitFor(MainMenuCanvas.class);
    }

    /** Shows a new main menu, as its back paths do, and opens its entry (MainMidlet.selectMenu). */
    protected static void openMenu(int entry) {
        MainMidlet.midlet.setCurrent(new MainMenuCanvas());
        waitFor(MainMenuCanvas.class);
        MainMidlet.selectMenu = entry;
        gameKey(Canvas.FIRE);
    }

    /** Waits for a screen of the class other than the one given. */
    protected static <T extends Displayable> T waitForNew(Class<T> screen, Displayable old) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (current() == old || !screen.isInstance(current()))) {
            sleep(50);
        }
        return waitFor(screen);
    }

    /** Selects a row of a list, as the fire key does. */
    protected static void choose(javax.microedition.lcdui.List list, int row) {
        list.setSelectedIndex(row, true);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    protected static java.util.List<String> rows(javax.microedition.lcdui.List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return java.util.Arrays.asList(rows);
    }

    protected static String text(InfoPageCanvas page) {
        return String.join("", page.lines);
    }

    /** Runs entry index of a page's pop-up menu (0 is the bottom entry). */
    protected static void pageMenu(int index) {
        key(LEFT_SOFT);
        for (int i = 0; i < index; i++) {
            gameKey(Canvas.UP);
        }
        key(LEFT_SOFT);
    }

    /** Reads a field of a screen, such as InfoPageCanvas.pageType. */
    protected static Object field(Object screen, String name) throws Exception {
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
