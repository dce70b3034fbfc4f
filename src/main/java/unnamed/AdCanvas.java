/*
 * Shows a startup splash screen, and its constructor prepares shared state that the rest of the
 * app reads through static fields. The constructor can rebuild the ad record store, then loads the
 * saved user credentials and network mode and records the screen size. It also cuts the UI images
 * out of one sprite sheet and appends an ad version list to MainMidlet.curAdVer. A timer, a key
 * press or a pointer press each lead to goNext, which either sends a login request built from the
 * saved phone and password or opens the login menu. Construction must finish before paint runs,
 * since paint draws the images the constructor loads.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import main.MainMidlet;

public final class AdCanvas extends Canvas {

  public static String adTitle = null;
  /**
   * Trimmed in the constructor to as many dashes as fit in the screen width minus 24 pixels in the
   * small font; because it is static, a later construction can only shorten it further.
   */
  public static String dashes = "-----------------------------------------------------------------------------------------------------------------";
  private Timer timer;
  private int canvasWidth = 0;
  private int canvasHeight = 0;
  /**
   * Delay in milliseconds before the timer calls goNext by itself.
   */
  private long adDelayMs = 2000L;

  private int imageWidth = 0; 
  
  private int imageHeight = 0;
  public static Image topBanner = null;
  public static Image bottomBanner = null;
  public static Image progressBar = null;
  public static Image menuRowImage = null;
  public static Image menuRowSelectedImage = null;
  public static Image[] menuTiles = null;
  public static Image selectionHighlight = null;
  public static Image buttonImage = null;
  public static Image scrollUpArrow = null;
  public static Image scrollDownArrow = null;
  public static Image scrollTrackImage = null;
  public static Image scrollThumbImage = null;
  public static Image[] compereImages = null;
  public static Displayable returnScreen = null;
  public static String requestQuery = null;
  private Image spriteSheet = null;
  private String userPhoneField = null;

  private String userPasswordField = null;

  private Displayable pendingScreen;
  public static Image loadingAd = null;
  public static Image headerImage = null;
  public static RoadMapCanvas mapCanvas = null;
  public static Thread mapThread = null;

  /**
   * Thirty fixed strings that share one prefix and differ only by a two-digit suffix from 01 to
   * 30.
   */
  public static String[] personNames = {
          "\u7528\u623701", 
          "\u7528\u623702", 
          "\u7528\u623703", 
          "\u7528\u623704", 
          "\u7528\u623705", 
          "\u7528\u623706", 
          "\u7528\u623707", 
          "\u7528\u623708", 
          "\u7528\u623709", 
          "\u7528\u623710", 
          "\u7528\u623711", 
          "\u7528\u623712", 
          "\u7528\u623713", 
          "\u7528\u623714", 
          "\u7528\u623715", 
          "\u7528\u623716", 
          "\u7528\u623717", 
          "\u7528\u623718", 
          "\u7528\u623719", 
          "\u7528\u623720", 
          "\u7528\u623721", 
          "\u7528\u623722", 
          "\u7528\u623723", 
          "\u7528\u623724", 
          "\u7528\u623725", 
          "\u7528\u623726", 
          "\u7528\u623727", 
          "\u7528\u623728", 
          "\u7528\u623729", 
          "\u7528\u623730"};

  /**
   * Ten colors that paint uses for its stacked 10-pixel strips; the array length sets how many
   * strips are drawn.
   */
  public static int[] gradientColors = {14744775, 14810058, 15072209, 15334615, 15531230, 15793126, 15989739, 16186354, 16382967, 16645629};

  public static String memberCardNo = null;

  public static String selectedForumHex = null;

  public static String selectedForumName = null;

  public static int selectedIndex = 0;

  public static int navigatorRow = 0;

  public static int homeSelection = 0;

  public static int couponSelection = 0;
  /**
   * Sent as the p4 parameter of the login request built in goNext.
   */
  public static String channelCode = "10001";
  public static String serviceNumber = "075500000000";
  public static String userInfo = "";
  public static int adState = 0;

  public static int[] adCodes;

  public static int[] adValues;
  public static int sceneId = 0;
  public static String[][] menuLabels = null;
  public static String[][] menuHints = null;
  public static int menuIndex = 0;
  public static byte[] dbBlobA = null;
  public static byte[] dbBlobB = null;
  public static byte[] dbBlobC = null;
  public static Image savedHeaderImage = null;
  public static Image logoCentre = null;
  public static Image[] subMenuIcons = null;
  public static String[] labelList = null;
  public static int pageMode = 0;
  /**
   * 0 means a direct connection and 1 means going through the WAP gateway in
   * AdDownloader.openConnection; the constructor sets it from saved user record 8, and
   * AdDownloader flips it after a failed attempt.
   */
  public static int networkMode = 1;
  /**
   * Sent as the p6 parameter of the login request.
   */
  public static int versionNumber = 1000;
  /**
   * When true, the constructor deletes db_ad_info and seeds it again with default ad records.
   */
  public static boolean resetStorage = false;

  public AdCanvas() {
    setFullScreenMode(true);
    MainMidlet.readData(MainMidlet.db_ad_infoTitle);
    // Rebuilds the ad store: deletes it, then writes record 1 of the title store as 8 bytes, the
    // int 1 followed by the int 0, each taken as the first four bytes of CouponUtils.toBytes.
    if (resetStorage) {
      clearAdStore();
      byte[] adRecord = new byte[8];
      byte[] tmp_seq = CouponUtils.toBytes( 1);
      int jjj = 0;
      while (jjj < 4) {
        adRecord[jjj] = tmp_seq[jjj];
        ++jjj;
      }
      tmp_seq = CouponUtils.toBytes( 0);
      jjj = 0;
      while (jjj < 4) {
        adRecord[jjj + 4] = tmp_seq[jjj];
        ++jjj;
      }
      try
      {
        // The default ad image from the jar becomes record 1 of the message store; if reading or
        // saving it fails, the 8-byte title record is written to both stores so each still has a
        // record 1.
        byte[] defaultAdImage = MainMidlet.midlet.readFile("/ad2.png");
        MainMidlet.saveData(MainMidlet.db_ad_infoTitle, 1, adRecord, 0, 8);
        MainMidlet.saveData(MainMidlet.db_ad_infoMes, 1, defaultAdImage, 0, defaultAdImage.length);
      }
      catch (Exception e) {
        MainMidlet.saveData(MainMidlet.db_ad_infoTitle, 1, adRecord, 0, 8);
        MainMidlet.saveData(MainMidlet.db_ad_infoMes, 1, adRecord, 0, 8);
        e.printStackTrace();
      }
      MainMidlet.readData(MainMidlet.db_ad_infoTitle);
    }
    loadingAd = CouponUtils.getAdImage( 1, 1);
    headerImage = CouponUtils.getAdImage( 2, 2);
    try
    {
      // User records 5, 2, 3 and 8 supply the user info text, phone, password and network mode;
      // each counts as present only when it is longer than 2 bytes.
      byte[] bytes5 = MainMidlet.readData(MainMidlet.db_user_info, 5);
      byte[] bytes2 = MainMidlet.readData(MainMidlet.db_user_info, 2);
      byte[] bytes3 = MainMidlet.readData(MainMidlet.db_user_info, 3);
      String modeText = null;
      byte[] bytes8 = MainMidlet.readData(MainMidlet.db_user_info, 8);

      if (bytes8.length > 2) {
        try
         {
          modeText = new String(bytes8, 0, bytes8.length, "UTF-8");
          // Only the exact texts 1000 and 1001 change the mode; any other text leaves the current
          // value, which is 1 by default.
          if (modeText.equals("1000")) {
            networkMode = 0;
          }
          else if (modeText.equals("1001")) {
            networkMode = 1;
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          networkMode = 1; }
      }
      if (bytes5.length > 2) {
          try
          {
            userInfo = new String(bytes5, 0, bytes5.length, "UTF-8");
          }
          catch (Exception e) {
            e.printStackTrace();
            userInfo = "";
          }
      }
      else {
        userInfo = ""; }
      // Phone and password load only as a pair; if either is too short, both instance fields stay
      // null and goNext opens the login menu without sending a request.
      if ((bytes2.length > 2) && (bytes3.length > 2)) {
          try
          {
            MainMidlet.userPhone = (this.userPhoneField = new String(bytes2, 0, bytes2.length, "UTF-8"));
            MainMidlet.userPW = (this.userPasswordField = new String(bytes3, 0, bytes3.length, "UTF-8"));
          }
          catch (Exception e) {
            e.printStackTrace();
            MainMidlet.userPhone = null; MainMidlet.userPW = null;
            this.userPhoneField = (this.userPasswordField = null);
          }
      }
    } catch (Exception e) {
      // Any failure while reading the store clears the credentials and the user info together, so
      // goNext falls back to the login menu.
      MainMidlet.userPhone = null; MainMidlet.userPW = null;
      this.userPhoneField = (this.userPasswordField = null); userInfo = "";
      e.printStackTrace();
    }

    MainMidlet.screenHeight = getHeight();
    MainMidlet.screenWidth = getWidth();
    // A 176-pixel-wide screen is treated as at least 208 tall; for example a reported 176 by 180
    // becomes 176 by 208 for all later layout.
    if ((MainMidlet.screenWidth == 176) && (MainMidlet.screenHeight < 208)) { MainMidlet.screenHeight = 208; }

    MainMidlet.triangleScanlineMinMaxArrays = null;
    // One pair of ints per screen row, sized from the height after that adjustment.
    MainMidlet.triangleScanlineMinMaxArrays = new int[MainMidlet.screenHeight][2];
    canvasWidth = MainMidlet.screenWidth;
    canvasHeight = MainMidlet.screenHeight;
    try
    {
      spriteSheet = null;
      // Every UI piece is cut from this single sheet by fixed pixel rectangles, so a change to the
      // sheet's layout means changing these coordinates.
      spriteSheet = Image.createImage("/1062.png");
      topBanner = Image.createImage(spriteSheet, 129, 195, 3, 24, 0);
      bottomBanner = Image.createImage(spriteSheet, 133, 195, 3, 24, 0);
      logoCentre = Image.createImage(spriteSheet, 0, 226, 134, 63, 0);

      imageHeight = topBanner.getHeight();
      // The 3-pixel-wide banner slices are stretched to the full canvas width and keep their own
      // height.
      topBanner = MainMidlet.zoomImage(topBanner, canvasWidth, imageHeight);
      imageHeight = bottomBanner.getHeight();
      bottomBanner = MainMidlet.zoomImage(bottomBanner, canvasWidth, imageHeight);
      progressBar = Image.createImage(spriteSheet, 103, 195, 25, 4, 0);
      menuRowImage = Image.createImage(spriteSheet, 157, 195, 3, 17, 0);
      menuRowSelectedImage = Image.createImage(spriteSheet, 153, 195, 3, 17, 0);
      menuTiles = new Image[9];
      menuTiles[0] = Image.createImage(spriteSheet, 0, 0, 54, 54, 0);
      menuTiles[1] = Image.createImage(spriteSheet, 54, 0, 54, 54, 0);
      menuTiles[2] = Image.createImage(spriteSheet, 108, 0, 54, 54, 0);
      menuTiles[3] = Image.createImage(spriteSheet, 0, 54, 54, 54, 0);
      menuTiles[4] = Image.createImage(spriteSheet, 54, 54, 54, 54, 0);
      menuTiles[5] = Image.createImage(spriteSheet, 108, 54, 54, 54, 0);
      menuTiles[6] = Image.createImage(spriteSheet, 0, 108, 54, 54, 0);
      menuTiles[7] = Image.createImage(spriteSheet, 54, 108, 54, 54, 0);
      menuTiles[8] = Image.createImage(spriteSheet, 108, 108, 54, 54, 0);
      selectionHighlight = Image.createImage(spriteSheet, 0, 163, 62, 62, 0);
      buttonImage = Image.createImage(spriteSheet, 62, 163, 100, 31, 0);
      scrollTrackImage = Image.createImage(spriteSheet, 141, 200, 5, 10, 0);
      scrollThumbImage = Image.createImage(spriteSheet, 137, 200, 3, 10, 0);
      scrollUpArrow = Image.createImage(spriteSheet, 147, 195, 5, 5, 0);
      scrollDownArrow = Image.createImage(spriteSheet, 147, 201, 5, 5, 0);
      // Dropping the sheet reference once all crops exist lets gc reclaim it; a failure anywhere
      // in this block leaves the images after that point null.
      spriteSheet = null;
      System.gc();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    this.timer = new Timer();
    // After adDelayMs the timer calls goNext on this canvas, unless goNext has already cancelled
    // it.
    this.timer.schedule(new TimerTask()
    {
      private final AdCanvas canvas;

      {
        canvas = AdCanvas.this;
      }

      public final void run()
      {
        canvas.goNext();
      } } , adDelayMs);

    // Example: a 176-pixel screen and a 4-pixel dash give (176 - 24) / 4 = 38 dashes.
    int i = MainMidlet.font_small.stringWidth("-");
    i = (MainMidlet.screenWidth - 24) / i;
    if (i < dashes.length()) {
      dashes = dashes.substring(0, i);
    }

    MainMidlet.readData(MainMidlet.db_ad_infoTitle);
    // Build the "id|version$" list for ad slots 1..23
    int z = 1;
    // Appends to whatever curAdVer already holds. For each slot z from 1 to 23, the value paired
    // with the first matching entry in adCodes is used, or 0 if no entry matches; slot 1 omits its
    // number and slot 23 omits the trailing $. Example: adCodes {1, 3} with adValues {7, 9} append
    // |7$2|0$3|9$4|0$ and so on up to 23|0. adCodes and adValues must be non-null here.
    while (z <= 23) {
      int j = 0;
      i = 0;
      while (i < adCodes.length) {
        if (z != adCodes[i]) {
          i++;
        } else {
          if (z != 23) {
            j = 1;
            if (z == 1)
              MainMidlet.curAdVer = MainMidlet.curAdVer + "|" + adValues[i] + "$";
            else
              MainMidlet.curAdVer = MainMidlet.curAdVer + z + "|" + adValues[i] + "$";
          }
          else {
            j = 1;
            MainMidlet.curAdVer = MainMidlet.curAdVer + z + "|" + adValues[i]; }
          // Stops at the first match, so a duplicated code uses its first value.
          break;
        }
      }
      if (j == 0)
      {
        if (z != 23) {
          if (z == 1)
            MainMidlet.curAdVer = MainMidlet.curAdVer + "|0$";
          else
            MainMidlet.curAdVer = MainMidlet.curAdVer + z + "|" + 0 + "$";
        }
        else
          MainMidlet.curAdVer = MainMidlet.curAdVer + z + "|" + 0; 
      }
      z++;
    }
  }

  public final void paint(Graphics g)
  {
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.setColor(16777215);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    // Draws ten 10-pixel strips growing down from the bottom edge of the top banner and a mirrored
    // set growing up from the bottom. Example with a 24-pixel banner on a 208-pixel canvas: strip
    // 0 covers rows 24 to 33 and rows 174 to 183.
    int indexx = 0;
    while (indexx < gradientColors.length)
    {
      g.setColor(gradientColors[indexx]);
      g.fillRect(0, topBanner.getHeight() + indexx * 10, canvasWidth, 10);
      g.fillRect(0, canvasHeight - topBanner.getHeight() - (indexx + 1) * 10, canvasWidth, 10);
      indexx++;
    }
    g.setColor(16711680);

    g.setFont(MainMidlet.font_small);

    // Anchor 20 is TOP | LEFT in Graphics, so each image is placed by its top-left corner.
    g.drawImage(buttonImage, 0, topBanner.getHeight(), 20);

    g.drawImage(topBanner, 0, 0, 20);

    // The bottom banner is placed 23 pixels above the bottom edge, one less than its cropped
    // 24-pixel height.
    g.drawImage(bottomBanner, 0, canvasHeight - 23, 20);

    imageWidth = logoCentre.getWidth();
    imageHeight = logoCentre.getHeight();
    // Centers the logo with integer division, so an odd leftover pixel falls to the right and
    // bottom.
    g.drawImage(logoCentre, (canvasWidth - imageWidth) / 2, (canvasHeight - imageHeight) / 2, 20);

    g.setColor(5536768);
    // The hint text differs on devices that report pointer support, matching pointerPressed, which
    // also calls goNext.
    if (hasPointerEvents()) {
      g.drawString("\u6309\u4efb\u610f\u952e\u6216\u70b9\u51fb\u4efb\u610f\u4f4d\u7f6e\u8fdb\u5165\uff01", 10, canvasHeight - 50, 20);
    }
    else
      g.drawString("\u6309\u4efb\u610f\u952e\u8fdb\u5165\uff01", 10, canvasHeight - 50, 20);  }

    /**
     * Opens db_ad_info with create set so the delete has a store to remove even on a first run. It
     * closes the store first because MIDP refuses to delete a record store that is still open. Any
     * record store error is only printed.
     */
    private static void clearAdStore()
    {
        RecordStore rs = null; 
       
        try { rs = RecordStore.openRecordStore("db_ad_info", true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("db_ad_info");         
        } catch (RecordStoreException e) {
            e.printStackTrace(); 
        }
  }

    /**
     * Cancels the startup timer so it cannot fire after a key or pointer press, then picks the
     * next screen. Only a saved 11-character phone leads to a login request: p1 and p2 carry the
     * URL-encoded phone and password, p3 the ad version list, p4 the channel, p5 the encoded user
     * info and p6 the version. HttpRequest is handed the login menu as its target screen. Any
     * other phone value, including none, opens the login menu directly.
     */
    public final void goNext()
    {
        if (timer != null) {
             timer.cancel();
             timer = null;
        }
        System.gc();

        if (userPhoneField != null) {
            if (userPhoneField.length() == 11) {
                pendingScreen = new LoginMenuCanvas();
                requestQuery = ("p1=" + CouponUtils.urlEncode(userPhoneField) + "&p2=" + CouponUtils.urlEncode(userPasswordField) + "&p3=" + MainMidlet.curAdVer + "&p4=" + channelCode + "&p5=" + CouponUtils.urlEncode(userInfo) + "&p6=" + versionNumber);
                new HttpRequest( 1, requestQuery, pendingScreen);
                // requestQuery is static and is cleared once HttpRequest has received it.
                requestQuery = null;
            } else {
                MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
            }
        } else {
            MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
        }
    }

  public final void keyPressed(int i)
  {
    // Any key, like any pointer press, skips the rest of the delay.
    goNext();
  }

  public final void pointerPressed(int x, int y)
  {
    goNext();
  }
}
