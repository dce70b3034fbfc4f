/*
 * Entry point of the MIDlet, and a holder of static state that the rest of the program reads and
 * writes: map and road arrays, paging counters, user fields and record store names. The
 * constructor stores the instance in midlet, picks up the server address and loads the ui12 glyph
 * bitmap. startApp then creates the Display and shows the first canvas. Static helpers share that
 * state: RecordStore persistence opens a store, creating it if absent, and closes it on every
 * path. Text drawing runs drawMenuFont → indexInFont → fontIndex → outStr → outChar, which paints
 * glyphs from ui12 pixel by pixel.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AdCanvas;
import unnamed.AdDownloader;
import unnamed.CouponUtils;
import unnamed.DataBuffers;
import unnamed.PathData;

public class MainMidlet extends MIDlet {
    public static String StrTitle = null;
    public static byte[] cityData = null;
    public static DataBuffers allRoad = null;
    public static int roadSectNum = 0;
    public static int[] segMentID = null;
    public static int[] segMentIndex = null;
    public static int[] roadCrunodeEnd = null;
    public static int[] roadCrunodeStart = null;
    public static byte[][] limitPoint = null;
    public static int[][] segmentPoint = null;
    public static int[][] triangleScanlineMinMaxArrays = null;
    public static byte[] riverByte = null;
    public static byte[] ui12 = null;
    public static byte[] font12 = null;
    public static byte[] font16 = null;
    public static int[] SingleId;
    public static int[][] SingleSegmentId;
    public static int NodeStart = 0;
    // Characters available in the ui12 bitmap font, in glyph order
    public static String fontList = "\u767b\u5f55\u6ce8\u518c\u516c\u544a\u680f\u8df3\u8fc7\u5b9e\u65f6\u8def\u51b5\u63a8\u8350\u597d\u53cb\u6807\u8f6f\u4ef6\u4fe1\u606f\u83dc\u5355\u8fd4\u56de\u8fdd\u7ae0\u67e5\u8be2\u4e0a\u4e00\u9875\u4e0b\u5e2e\u52a9\u6211\u7684\u8d44\u6599\u5929\u6c14\u9884\u62a5\u8fdb\u5165\u786e\u5b9a\u653e\u5927\u7f29\u5c0f\u62e5\u5835\u7f13\u884c\u7545\u901a\u9000\u51fa\u65e0\u6570\u636e\u6df1\u5733\u6b63\u5728\u5237\u65b0\u4e2d\u8f66\u4e3b\u5b9d\u5178\u4fee\u6539\u7528\u6237\u540d\u5bc6\u7801\uff11\uff10\uff16\uff12\u4e92\u52a8\u4e50\u9009\u62e9\u6bb5\u5bfc\u822a\u8d77\u70b9\u7ec8\u6635\u79f0\u8054\u7f51\u5f84\u89c4\u8bbe\u7f6e\u63d0\u5e76\u4f7f\u6d77\u4eae\u5f20\u4e50\u84dd\u660e\u666f\u598d\u5b89\u9759\u738b\u8587\u96e8\u8d75\u6656\u6c5f\u5ddd\u51ac\u6885\u7530\u4e01\u7ffc\u90ce\u723d\u7075\u8389\u4f55\u5e73\u6f58\u8fea\u90ed\u4eae\u79cb\u751f\u4e91\u98de\u632f\u4e1c\u5434\u840c\u9891\u7387\u4ecb\u7ecd\u7559\u8a00\u641c\u7d22\u5c42\u53d1\u4ed4\u6ce8\u5149\u4f1a\u5458\u6536\u85cf\u5361\u4fe1\u606f\u9001\u8f7d\u8f66\u53cb\u5fc3\u6e38\u654f\u5c24\u5c71\u6625\u5143\u8096\u71d5\u5411\u8f89\u53f6\u83b9\u6301\u4eba\u5546\u5730\u76d8\u7231\u6709\u9053\u73ed\u547c\u53eb\u5ba2\u670d\u610f\u89c1\u53cd\u9988\u5feb\u6d3b\u95ee\u5212\u4ea4\u95fb\u987e\u7bb1\u83b7\u53d6\u52b5\u5377\u77ed\u5230\u51fa\u6e2f\u4f18\u60e0\u5238\u8baf\u70ed\u95e8\u79bb\u675c\u5cf0\u5bb6\u8d85\u5e02\u7279\u7ea6\u7cbe\u5f69\u94a5\u5305\u6708\u8d39\uff30\uff29\uff23\u4fdd\u8ba1\u7b97\u7406\u8d54\u5e38\u9898\u54a8\u8be6\u60c5";
    public static String MyContent = null;
    public static PathData[] allPio = null;
    public static int pioNum = 0;
    public static int trafficNum = 0;

    public static Timer taskTimer = null;
    public static int firstRow = 0;
    public static int lastRow = 2;
    public static int maxRow = 9;
    public static int maxRowList = 0;
    public static int firstRowChannel = 0;
    public static int lastRowChannel = 2;
    public static int maxRowChannel = 9;
    public static int maxRowListChannel = 0;
    public static byte[] giftTemporaryStore = null;

    /**
     * Set in the constructor before anything else runs, so the static helpers and the setCurrent
     * and getCurrent wrappers can reach the instance and its display.
     */
    public static MainMidlet midlet = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public Display display = null;

    public static String searchText = null;

    public static int startX = 0;
    public static int startY = 0;
    public static int endX = 0;
    public static int endY = 0;

    public static int MaxPage = 0;
    public static int Page = 0;
    public static int PICCPage = 0;
    public static int PICCMaxPage = 0;

    /**
     * Both system fonts are looked up once, when the class is loaded, and shared by every screen.
     */
    public static Font font_small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font_medium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static int UIFontSize = 12;

    /**
     * Default only: the constructor replaces it when the Server-URL application property is
     * present.
     */
    public static String serverURL = "www.roadinfo.example/1062web";
    public static AdDownloader connNet = new AdDownloader();
    /**
     * Record store names; each stored name is the same text as its field name.
     */
    public static String db_ad_infoMes = "db_ad_infoMes";
    public static String db_ad_infoTitle = "db_ad_infoTitle";
    public static String db_ad_info = "db_ad_info";
    public static String db_user_info = "db_user_info";
    public static String db_gift_info = "db_gift_info";

    public static int userId = 0;
    public static String userPhone = null;
    public static String userPW = null;
    public static String bulletinStr = null;
    public static int questionVer = 0;

    public static String curAdVer = "1";
    public static String adsVer;

    public static String carNumber = null;
    public static String carengine = "";

    public static int selectFocusForum = 0;
    public static int selectChannelForm = 0;
    public static int selectMenu = 4;
    public static int intoRoad = 0;
    public static int roadNum = 0;
    public static int sizeY = 0;
    public static int sizeX = 0;

    public static int[] cityIndex;

    public static Vector recommendNumbers = new Vector();

    public MainMidlet() {
        midlet = this;
        // The server address is an app property; the address above is the fallback.
        String url = getAppProperty("Server-URL");
        if (url != null) serverURL = url;
        // If readFile fails here it returns null, and outChar then draws a text placeholder
        // instead of glyphs.
        ui12 = readFile("/ui.12");
    }

    public void startApp() {
        // The null check makes a resume after pauseApp keep the current screen, so the first
        // canvas appears only on the first start.
        if (display == null) {
            display = Display.getDisplay(this);
            midlet.setCurrent(new AdCanvas());
        }
    }

    public void setCurrent(Alert alert, Displayable displayable) {
        // display is assigned only in startApp, so these wrappers must not be called before
        // startApp has run.
        midlet.display.setCurrent(alert, displayable);
    }

    public void setCurrent(Displayable current) {
        midlet.display.setCurrent(current);
    }

    public Displayable getCurrent() {
        return midlet.display.getCurrent();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean destroy) {
    }

    public void exitMidlet() {
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    public byte[] readFile(String fileName) {
        try {
            // Copies the resource in 128-byte chunks until read returns -1. Any exception,
            // including a missing resource, is printed and turns into a null result.
            InputStream is = this.getClass().getResourceAsStream(fileName);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            byte[] bb = new byte[128];
            int len = 0;
            while ((len = is.read(bb)) != -1) {
                bao.write(bb, 0, len);
            }
            byte[] data = bao.toByteArray();
            is.close();
            bao.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static Image zoomImage(Image sourceImage, int width, int height) {
        int[] array;
        int[] array1;
        // Nearest-neighbour scaling: each target pixel copies the source pixel at the
        // proportionally scaled coordinates, rounded down by integer division.
        sourceImage.getRGB(array = new int[sourceImage.getWidth() * sourceImage.getHeight()], 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight());
        array1 = new int[width * height];
        for (int i = 0; i < height; ++i) {
            int n = i * sourceImage.getHeight() / height;
            for (int j = 0; j < width; ++j) {
                // Example: scaling a 100-wide source to 50 gives n2 = j*100/50 = 2j, so target
                // column 3 copies source column 6. Rows are mapped the same way through n.
                final int n2 = j * sourceImage.getWidth() / width;
                array1[width * i + j] = array[n * sourceImage.getWidth() + n2];
            }
        }
        // processAlpha is true, so transparency from the source ARGB values is kept.
        return Image.createRGBImage(array1, width, height, true);
    }

    // Writes a record; missing records before recordID are padded with "00"
    public static int saveData(String storeName, int recordID, byte[] temp, int offFset,
                               int lenGth) {
        int result = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // A nonzero recordID addresses that record directly. When the store has fewer records,
            // it is filled up to that point first.
            if (recordID != 0) {
                int btNum = rs.getNumRecords();
                if (btNum < recordID) {
                    byte[] val = "00".getBytes();
                    // Example: with 2 records and recordID 5, this loop runs 5-2-1 = 2 times and
                    // adds two "00" records. temp is then added as the fifth, provided record IDs
                    // are handed out in sequence.
                    for (int i = 0; i < recordID - btNum - 1; i++) {
                        rs.addRecord(val, 0, 2);
                    }
                    rs.addRecord(temp, offFset, lenGth);
                } else {
                    rs.setRecord(recordID, temp, offFset, lenGth);
                }
            } else if (rs.getNumRecords() == 0) {
                rs.addRecord(temp, offFset, lenGth);
            } else {
                rs.setRecord(1, temp, offFset, lenGth);
            }
            // Success returns recordID itself, which is 0 in single-record mode, while -1 marks
            // any failure.
            result = recordID;
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
            closeStore(rs);
        }
        return result;
    }

    public static byte[] readData(String StoreName, int recordID) {
        byte[] bReturn = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(StoreName, true);
            int btNum = rs.getNumRecords();
            // Asking beyond the last record, or for an ID the store rejects, falls through to the
            // two-zero-byte default below. Callers therefore never receive null.
            if (btNum < recordID) {
                bReturn = null;

            } else {
                bReturn = rs.getRecord(recordID);

            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            bReturn = null;
            closeStore(rs);
        }
        if (bReturn == null) {
            bReturn = new byte[]{0, 0};
        }
        return bReturn;
    }

    public static void readData(String StoreName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(StoreName, true);
            int btNum = rs.getNumRecords();
            // An empty store only sets the flag and leaves the AdCanvas arrays as they were.
            if (btNum == 0) {
                AdCanvas.resetStorage = true;
            } else {
                AdCanvas.resetStorage = false;
                AdCanvas.adCodes = null;
                AdCanvas.adValues = null;
                AdCanvas.adCodes = new int[btNum];
                AdCanvas.adValues = new int[btNum];

                // Records are read as IDs 1..btNum. Each one holds two 32-bit values, at offsets 0
                // and 4, which land at index i-1 of the parallel adCodes and adValues arrays.
                for (int i = 1; i <= btNum; i++) {
                    byte[] buffer = rs.getRecord(i);
                    int tmprd = CouponUtils.readInt32(buffer, 0);
                    AdCanvas.adCodes[i - 1] = tmprd;
                    tmprd = CouponUtils.readInt32(buffer, 4);
                    AdCanvas.adValues[i - 1] = tmprd;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            closeStore(rs);
        }

    }

    // A failed read or write still closes the store it opened
    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    public void showInfoMessage(String info, AlertType alertType,
                                Displayable displayable) {
        // The alert is always shown with the confirmation type and its sound. It stays until
        // dismissed.
        Alert messageAlert = new Alert("\u4fe1\u606f\u63d0\u793a", "", null, AlertType.INFO);
        // Alert.FOREVER keeps the alert until the user dismisses it.
        messageAlert.setTimeout(Alert.FOREVER);
        messageAlert.setString(info);
        messageAlert.setType(AlertType.CONFIRMATION);
        alertType = AlertType.CONFIRMATION;
        alertType.playSound(display);
        // With no next screen, MIDP returns to whatever was current before the alert once it is
        // dismissed.
        if (displayable == null) {
            display.setCurrent(messageAlert);
        } else {
            display.setCurrent(messageAlert, displayable);
        }
    }

    // Draws glyph number (1-based) of the 12x12 ui12 bitmap font pixel by pixel
    public static void outChar(int x, int y, int number, Graphics gra, int color) {
        if (ui12 == null) {
            gra.drawString("nothing", x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            gra.setColor(color);
            // Each glyph takes 24 bytes, 12 rows of 2 bytes. The fixed stride matches these loops
            // only while UIFontSize is 12.
            for (int g = 0; g < MainMidlet.UIFontSize; g++) {
                int line = 0;
                int dvalue = 0;
                // A 12-bit row is made from the whole first byte shifted left 4, plus the high
                // nibble of the second byte. Example: bytes 0xF0, 0x10 give 0xF00 + 0x1 = 0xF01.
                dvalue = ((ui12[(number - 1) * 24 + g * 2] & 0xff) << 4) + ((ui12[(number - 1) * 24 + g * 2 + 1] & 0xff) >> 4);
                for (int k = 0; k < UIFontSize; k++) {
                    // Bit 0x800 is the leftmost pixel. For 0xF01, pixels k = 0..3 and k = 11 are
                    // set and each is drawn as a one-pixel line.
                    int lineValue = 0x800 >> k;
                    line = dvalue & lineValue;
                    if (line == lineValue) {
                        gra.drawLine(x + k, y + g, x + k, y + g);
                    }
                }
            }
        }
    }

    public static void drawMenuFont(int x, int y, int width, String str, Graphics gra, int color)
    {
        int length = 0;
        int fontStr[] = new int[0];
        length = str.length();
        fontStr = indexInFont(str);
        // Glyphs are spread evenly across width with a 5-pixel left margin. Example: width 90 and
        // 4 characters give (90-10-48)/3 = 10, so glyphs start at x+5, x+27, x+49 and x+71.
        int Interval = (width - 10 - length * 12) / (length - 1);
        outStr(x + 5, y + 3, Interval, fontStr, 0, gra, color);
    }

    public static int[] indexInFont(String str) {
        int length = str.length();
        int fontStr[] = new int[length];
        // Each character becomes its 1-based glyph index, in string order.
        for (int i = 0; i < length - 1; i++)
            fontStr[i] = fontIndex(str.substring(i, i + 1));
        fontStr[length - 1] = fontIndex(str.substring(length - 1));
        return fontStr;
    }

    // 1-based glyph index; unknown characters map to the first glyph
    public static int fontIndex(String str1) {
        // indexOf gives -1 for a character outside fontList, which makes result 0, so it is
        // replaced by glyph 1. If a character occurs more than once in fontList, its first
        // position is used.
        int result = 1 + fontList.indexOf(str1);
        if (result <= 0) result = 1;
        return result;
    }


    // Splits str at each occurrence of a single-character mark (at most 40 items)
    public static String[] str2Array(String str, String itemMark) {
        // Results are gathered in a fixed 40-slot buffer and then copied into an array of exactly
        // nItem entries.
        String[] dbItems = new String[40];
        int iCurPos = 0;
        int iPre = 0;
        int nItem = 0;
        iCurPos = str.indexOf(itemMark);
        while (iCurPos != -1) {
            dbItems[nItem++] = str.substring(iPre, iCurPos);
            // The next item starts one past the mark, so the mark is treated as one character
            // long.
            iPre = iCurPos + 1;
            iCurPos = str.indexOf(itemMark, iCurPos + 1);
        }
        // iPre never exceeds the length, so the text after the last mark is always added, even
        // when empty. Example: "a,b," split on "," gives "a", "b", "".
        if (iPre <= str.length()) {
            dbItems[nItem++] = str.substring(iPre);
        }
        String[] ret = new String[nItem];
        for (int i = 0; i < nItem; i++)
            ret[i] = dbItems[i];
        return ret;
    }


    // plu == 0 draws horizontally, otherwise vertically
    public static void outStr(int x, int y, int inter, int fontStr[], int plu, Graphics gra, int
            color) {
        if (plu == 0)
        {
            for (int p = 0; p < fontStr.length; p++) {
                // A 0 entry ends drawing, so a zero-padded index array draws only the part before
                // the first zero.
                if (fontStr[p] == 0) return;
                // Glyphs step by UIFontSize + inter pixels. Example: inter 2 places glyphs at x,
                // x+14, x+28.
                outChar(x + p * (UIFontSize + inter), y, fontStr[p], gra, color);
            }
        } else
        {
            for (int p = 0; p < fontStr.length; p++) {
                if (fontStr[p] == 0) return;
                outChar(x, y + p * (UIFontSize + inter), fontStr[p], gra, color);
            }
        }

    }


    public static String changStr(String source, String child, int order, String mark) {
        // Splits source on mark, replaces field number order (0-based) and joins the fields again
        // with the same mark. Example: ("a|b|c", "X", 1, "|") gives "a|X|c". order must be below
        // the number of fields.
        String[] temp = str2Array(source, mark);
        temp[order] = child;
        String sum = temp[0];
        for (int p = 1; p < temp.length; p++) {
            sum = sum + mark + temp[p];
        }
        return sum;
    }
}
