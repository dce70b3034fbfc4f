/*
 * Exercises the traffic map screen end to end: segment colours from the server, panning and zoom,
 * marking congestion, route planning around a one-way street, SMS reports and reopening the map.
 * All tests share the static map field and its zoom level, cursor and start and end points, so
 * each test relies on where the previous one left them. menu works through the map's own soft-key
 * menu, hold pans by keeping an arrow key down for the map thread, and until polls a condition for
 * up to 10 seconds. pixels copies the map's back buffer so that drawn colours can be checked
 * directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import main.MainMidlet;
import server.AppServer;

/**
 * The live traffic map on the city of /2.dat: four streets around one block, junctions A (south-west),
 * B (south-east), C (north-east) and D (north-west); the southern street A-B runs one way westward,
 * and the western street A-D bends out, so A-D-C is longer than A-B-C. The steps build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoadMapTest extends EmulatorHarness {
    /**
     * Junction numbers as used as indexes into routePrevious.
     */
    private static final int A = 0, B = 1, C = 2, D = 3;
    /**
     * Shared by all tests. Test f replaces the screen but does not update this field.
     */
    private static RoadMapCanvas map;

    private static RoadMapCanvas openMap() {
        MainMidlet.selectMenu = 4;
        gameKey(Canvas.FIRE);
        return waitFor(RoadMapCanvas.class);
    }

    /** Opens the map's menu, moves to the item and runs it. */
    private static void menu(int item) throws Exception {
        key(LEFT_SOFT);
        // This assumes UP raises selectedMenuIndex and DOWN lowers it, otherwise these loops never
        // end. The second LEFT_SOFT runs the chosen item.
        while ((int) field(map, "selectedMenuIndex") < item) {
            gameKey(Canvas.UP);
        }
        while ((int) field(map, "selectedMenuIndex") > item) {
            gameKey(Canvas.DOWN);
        }
        key(LEFT_SOFT);
    }

    private static void zoomTo(int level) {
        // FIRE zooms in one level and RIGHT_SOFT zooms out one, as test a shows from 3 to 4 and
        // back. At most 10 presses are tried before the assertion.
        for (int i = 0; i < 10 && map.currentLevel != level; i++) {
            key(map.currentLevel < level ? map.getKeyCode(Canvas.FIRE) : RIGHT_SOFT);
        }
        assertEquals(level, map.currentLevel);
    }

    /** Holds an arrow key long enough for the map's thread to pan to the edge. */
    private static void hold(int action) {
        int code = map.getKeyCode(action);
        display().keyPressed(code);
        // 2.5 seconds of holding lets the panning thread reach the edge, so the cursor ends at a
        // fixed junction whatever its start.
        sleep(2500);
        display().keyReleased(code);
        sleep(100);
    }

    private static void until(BooleanSupplier condition) {
        // At most 200 polls of 50 ms, which is 10 seconds, and then the condition is asserted once
        // more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int[] pixels() throws Exception {
        // Row-major copy of the whole buffer, so pixel (x, y) is at y * canvasWidth + x. The
        // legend check below reads row 140, 40 pixels from the right edge.
        int[] rgb = new int[map.canvasWidth * map.canvasHeight];
        ((Image) field(map, "bufferImage")).getRGB(rgb, 0, map.canvasWidth, 0, 0, map.canvasWidth, map.canvasHeight);
        return rgb;
    }

    private static int colour(int status) {
        // Maps a server status to the colour a segment should get: 1 purple, 2 orange, 3 green and
        // 4 blue. Status 0 maps to 0, and a status above 4 throws.
        return new int[]{0, RoadMapCanvas.PURPLEFONT, RoadMapCanvas.ORANGEFONT3, RoadMapCanvas.GREENFONT3, RoadMapCanvas.BLUEFONT}[status];
    }

    @Test
    public void a_trafficMapShowsTheServersColoursAndPansAndZooms() throws Exception {
        registerAndEnter("13900000001");
        map = openMap();
        assertSame(map, AdCanvas.mapCanvas);
        assertTrue(AdCanvas.mapThread.isAlive());
        for (int i = 0; i < MainMidlet.roadSectNum; i++) {
            // Every loaded segment's colour must match the status the server holds for its id.
            assertEquals(colour(AppServer.traffic.get(MainMidlet.segMentID[i])), RoadMapCanvas.segmentColors[i]);
        }
        // the legend's 畅通 swatch
        assertEquals(RoadMapCanvas.GREENFONT3, pixels()[140 * map.canvasWidth + map.canvasWidth - 40] & 0xFFFFFF);
        // The test waits until the map has scrolled before panning, so the change in ul_x comes
        // from the key.
        until(() -> RoadMapCanvas.getScrollPos(map) > 0);
        Object x = field(map, "ul_x");
        gameKey(Canvas.RIGHT);
        assertNotEquals(x, field(map, "ul_x"));
        assertEquals(3, map.currentLevel);
        gameKey(Canvas.FIRE);
        assertEquals(4, map.currentLevel);
        key(RIGHT_SOFT);
        assertEquals(3, map.currentLevel);
    }

    @Test
    public void b_aSectionMarkedCongestedIsDrawnSoAfterRefresh() throws Exception {
        // Zooms out from 3 to 2, where marking is refused with an alert.
        key(RIGHT_SOFT);
        menu(1);
        assertTrue(alertText().startsWith("放大到第三级以上方可使用"));
        dismiss();
        waitFor(RoadMapCanvas.class);
        zoomTo(4);
        // Eight LEFT and DOWN pairs move the cursor onto the street south-west of A.
        for (int i = 0; i < 8; i++) {
            gameKey(Canvas.LEFT);
            gameKey(Canvas.DOWN);
        }
        menu(1);
        menu(1);
        // the cursor is on the south side of the southern street west of A: section 101, slow
        until(() -> map.selectedSegment == 101);
        assertEquals(RoadMapCanvas.ORANGEFONT3, RoadMapCanvas.segmentColors[0]);
        gameKey(Canvas.FIRE);
        assertEquals("标注成功，谢谢您的参与！", alertText());
        // The mark set section 101 to status 1, which after refresh should draw as colour(1),
        // purple.
        assertEquals(1, (int) AppServer.traffic.get(101));
        dismiss();
        waitFor(RoadMapCanvas.class);
        menu(0);
        menu(3);
        until(() -> RoadMapCanvas.segmentColors != null && RoadMapCanvas.segmentColors[0] == RoadMapCanvas.PURPLEFONT);
        assertSame(map, waitFor(RoadMapCanvas.class));
    }

    @Test
    public void c_routePlanningDrawsTheRouteBetweenStartAndEnd() throws Exception {
        menu(2);
        menu(1);
        // Planning without a start and an end gives this alert.
        assertEquals("你没有设置起点和终点，请设置终点和起点", alertText());
        dismiss();
        waitFor(RoadMapCanvas.class);
        menu(3);
        // Holding RIGHT then UP sends the cursor to C, the north-east corner.
        hold(Canvas.RIGHT);
        hold(Canvas.UP);
        menu(2);
        menu(1);
        assertTrue((boolean) field(map, "routeFound"));
        // A-B would run against the one-way street, so the route takes the longer A-D-C
        int[][] previous = (int[][]) field(map, "routePrevious");
        // routePrevious[n][0] is the junction reached before n, so reading back from C gives C
        // from D from A.
        assertEquals(D, previous[C][0]);
        assertEquals(A, previous[D][0]);
        int drawn = 0;
        for (int p : pixels()) {
            // 0xFC01FF is the colour checked for route pixels, and at least one must be drawn.
            drawn += (p & 0xFFFFFF) == 0xFC01FF ? 1 : 0;
        }
        assertTrue(drawn > 0);
    }

    @Test
    public void d_theOneWayStreetIsTakenInItsOwnDirection() throws Exception {
        menu(3);
        // Now from the south-west side, holding LEFT and DOWN moves the cursor toward A, reversing
        // the trip.
        hold(Canvas.LEFT);
        hold(Canvas.DOWN);
        menu(2);
        menu(1);
        int[][] previous = (int[][]) field(map, "routePrevious");
        // Back from A to B to C: travelling C, B, A runs west along A-B, which is allowed.
        assertEquals(B, previous[A][0]);
        assertEquals(C, previous[B][0]);
        menu(0);
        // Item 0 resets route mode to 0 here, while in test f it leaves the map.
        assertEquals(0, map.routeMode);
    }

    @Test
    public void e_smsReportGoesThroughTheSmsStandIn() throws Exception {
        menu(4);
        waitFor(TextBox.class);
        command("提交");
        assertEquals("请输入内容！", alertText());
        dismiss();
        waitFor(RoadMapCanvas.class);
        menu(4);
        waitFor(TextBox.class).setString("东门路口有事故");
        command("提交");
        assertEquals("发送成功！", alertText());
        // The report is the last SMS sent, addressed to the reporting number with the text as
        // body.
        assertEquals("sms://1060000000 东门路口有事故", Connection.SENT.get(Connection.SENT.size() - 1));
        dismiss();
        waitFor(TextBox.class);
        command("返回");
        assertSame(map, waitFor(RoadMapCanvas.class));
    }

    @Test
    public void f_backToTheMainMenuAndTheMapShowsAgain() throws Exception {
        menu(0);
        waitFor(MainMenuCanvas.class);
        // Leaving the map clears the shared task timer.
        assertNull(MainMidlet.taskTimer);
        RoadMapCanvas again = openMap();
        assertNotSame(map, again);
        assertSame(again, AdCanvas.mapCanvas);
        // A new canvas is built, but the segment marked in test b keeps its status on the server
        // and is drawn purple again.
        assertEquals(RoadMapCanvas.PURPLEFONT, RoadMapCanvas.segmentColors[0]);
    }

    @Test
    public void g_statusesPickColoursAndACorruptPayloadChangesNothing() throws Exception {
        // 22 bytes: a record count of 3 (4 bytes) plus three records of id (4) and two status
        // bytes, 3 × 6 = 18.
        ByteBuffer b = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).putInt(3);
        b.putInt(7).put((byte) 1).put((byte) 2).putInt(8).put((byte) 3).put((byte) 4).putInt(9).put((byte) 0).put((byte) -1);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(z)) {
            g.write(b.array());
        }
        TrafficParser.parse(z.toByteArray());
        Range[] r = TrafficParser.records;
        assertEquals(7, r[0].roadId);
        assertEquals(RoadMapCanvas.PURPLEFONT, r[0].forwardColor);
        assertEquals(RoadMapCanvas.ORANGEFONT3, r[0].backwardColor);
        assertEquals(RoadMapCanvas.GREENFONT3, r[1].forwardColor);
        assertEquals(RoadMapCanvas.BLUEFONT, r[1].backwardColor);
        // Status 0 and the byte -1 both give green, the same colour as status 3.
        assertEquals(RoadMapCanvas.GREENFONT3, r[2].forwardColor);
        assertEquals(RoadMapCanvas.GREENFONT3, r[2].backwardColor);
        // Four bytes that are not gzip data must throw. assertSame then shows the records from the
        // earlier parse are kept, not cleared or replaced.
        assertThrows(RuntimeException.class, () -> TrafficParser.parse(new byte[]{3, 0, 0, 0}));
        assertSame(r, TrafficParser.records);
    }
}
