/*
 * Runs the nine-item main menu screen. The constructor loads the user's car details, starts a
 * timer that redraws the bottom-bar clock once a minute and lays the items out on a 3×3 grid,
 * whose corners paint and pointerPressed both read from menuCoords. Keys move the shared
 * MainMidlet.selectMenu index around the grid, and opening an item goes through openMenu. openMenu
 * first cancels the clock timer, then fills AdCanvas ad images and sprite arrays for the chosen
 * module before creating that module's screen or request.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

public final class MainMenuCanvas extends Canvas {
    /**
     * Taken once from MainMidlet at construction, so the layout does not follow later screen-size
     * changes.
     */
    private int width = main.MainMidlet.screenWidth;
    private int height = main.MainMidlet.screenHeight;
    private Timer refreshTimer = null;
    /**
     * Index 0 is an extra vertical offset for labels and index 1 is the colour handed to outStr
     * for labels. Indexes 2 and 3 are the horizontal and vertical gaps computed in the
     * constructor, and 4 and 5 are copies of them that the grid loop reads.
     */
    private int[] menuPos = {3, 5536768, 0, 0, 0, 0};
    private String[] menuLabels = {"快乐频率", "快乐互动", "快乐顾问", "新闻快报", "实时路况", "爱车有道", "快乐查询", "快乐车友", "我的地盘"};
    /**
     * Selection distance for the row-moving keys; three equals one grid row, so moving by it keeps
     * the column.
     */
    private int menuStep = 3;
    private int[][] menuCoords = null;
    private int menuCount = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int bottomBarHeight = 0;
    private Displayable displayable = null;
    private Image image = null;
    private Alert exitAlert = null;

    public MainMenuCanvas() {
        // Each call runs in this order because layout reads the screen size and loadUserInfo fills
        // the car fields other screens read. The AdCanvas statics are cleared so the previous
        // module's map objects can be collected.
        setFullScreenMode(true);
        System.gc();
        initLayout();
        loadUserInfo();
        // Reset here because openMenu sets intoRoad to 4 when entering the traffic module, and
        // returning builds a new MainMenuCanvas.
        MainMidlet.intoRoad = 0;
        AdCanvas.mapThread = null;
        AdCanvas.mapCanvas = null;
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            private final MainMenuCanvas canvas;

            {
                canvas = MainMenuCanvas.this;
            }

            public final void run() {
                // Redraws only the small rectangle around the clock that paint draws in the bottom
                // bar, sized to a two-character string plus 8 pixels. Its top is 5 pixels below
                // the bottom banner's top edge.
                canvas.repaint(MainMidlet.screenWidth / 2 - (MainMidlet.font_small.stringWidth("放大") + 8) / 2,
                               MainMidlet.screenHeight - AdCanvas.bottomBanner.getHeight() + 5,
                               MainMidlet.font_small.stringWidth("放大") + 8,
                               MainMidlet.font_small.getHeight());
            }
        }, 100L, 60000L);
        // Dropped here and filled again by loadMenuResources for whichever module is opened next.
        AdCanvas.loadingAd = null;
        AdCanvas.headerImage = null;
        menuCount = menuLabels.length;
        menuCoords = null;
        menuCoords = new int[menuCount][2];
        // Items are square, with the size taken from the second tile image.
        itemWidth = AdCanvas.menuTiles[1].getWidth();
        itemHeight = itemWidth;
        bottomBarHeight = AdCanvas.bottomBanner.getHeight();
        // Three columns leave four equal gaps: with width 240 and itemWidth 60, the gap is (240 -
        // 180) / 4 = 15.
        menuPos[2] = (width - itemWidth * 3) / 4;
        // Rows also reserve UIFontSize for the label under each tile, so the vertical gap splits
        // what is left after three tile-plus-label heights.
        menuPos[3] = (height - (itemHeight + MainMidlet.UIFontSize) * 3) / 4;
        menuPos[4] = menuPos[2];
        menuPos[5] = menuPos[3];
        // Left-pad the user id with zeros to eight digits
        String zeros = "00000000";
        AdCanvas.memberCardNo = MainMidlet.userId + "";
        // The id must have at most eight characters, or the substring length goes negative and
        // throws. For example, id 1234 becomes "00001234".
        AdCanvas.memberCardNo = zeros.substring(0, 8 - AdCanvas.memberCardNo.length()) + AdCanvas.memberCardNo;

        // Fills menuCoords row by row: index % 3 picks the column and the index range picks the
        // row.
        for (int index = 0; index < menuCount; index++) {
            int column = index % 3;
            int x;
            if (column == 0) {
                x = menuPos[4];
            } else if (column == 1) {
                // Each column starts after one more gap and one more tile: with gap 15 and tile
                // 60, the columns sit at x = 15, 90 and 165.
                x = menuPos[4] * 2 + itemWidth;
            } else {
                x = menuPos[4] * 3 + itemWidth * 2;
            }

            int y;
            // Indexes 0–2 form the top row, 3–5 the middle row and 6–8 the bottom row. The row
            // step uses itemWidth, which equals itemHeight.
            if (index <= 2) {
                y = menuPos[5];
            } else if (2 < index && index <= 5) {
                y = menuPos[5] * 2 + itemWidth;
            } else {
                y = menuPos[5] * 3 + itemWidth * 2;
            }

            menuCoords[index][0] = x;
            menuCoords[index][1] = y;
        }
    }

    /**
     * Fills MainMidlet.carengine and carNumber from db_user_info. On any failure they get the
     * default prefix and an empty engine string.
     */
    private static void loadUserInfo() {
        byte[] engineBytes = null;

        try {
            byte[] numberBytes;
            try {
                engineBytes = MainMidlet.readData(MainMidlet.db_user_info, 12);
                numberBytes = MainMidlet.readData(MainMidlet.db_user_info, 4);
            } catch (Exception ex) {
                // A two-byte placeholder, so the length check below sends a failed read to the
                // defaults.
                numberBytes = "00".getBytes();
                MainMidlet.carNumber = "粤";
                MainMidlet.carengine = "";
                ex.printStackTrace();
            }

            // Two bytes or fewer counts as no saved plate, and both fields fall back to defaults.
            if (numberBytes.length > 2) {
                try {
                    MainMidlet.carengine = new String(engineBytes, 0, engineBytes.length, "UTF-8");
                    MainMidlet.carNumber = new String(numberBytes, 0, numberBytes.length, "UTF-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MainMidlet.carNumber = "粤";
                    MainMidlet.carengine = "";
                }
            } else {
                MainMidlet.carNumber = "粤";
                MainMidlet.carengine = "";
            }
        } catch (Exception ex) {
            MainMidlet.carNumber = "粤";
            MainMidlet.carengine = "";
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Every branch leaves menuStep at 3.
     */
    private void initLayout() {
        if (height > 290) {
            if (width <= height) {
                menuStep = 3;
                return;
            }
        } else if (width > 200) {
        }

        menuStep = 3;
    }

    public final void paint(Graphics g) {
        // Clears the whole screen to white first, because the banners and gradient do not cover
        // the area behind the grid.
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        // Each colour is a 10-pixel band. One set goes downward from under the top banner, and a
        // mirror set goes upward, offset by the top banner's height from the bottom edge.
        for (int index = 0; index < AdCanvas.gradientColors.length; index++) {
            g.setColor(AdCanvas.gradientColors[index]);
            g.fillRect(0, AdCanvas.topBanner.getHeight() + (index * 10), width, 10);
            g.fillRect(0, height - AdCanvas.topBanner.getHeight() - ((index + 1) * 10), width, 10);
        }

        g.setFont(MainMidlet.font_small);
        // Anchor 20 is TOP|LEFT. The bottom banner uses 36, BOTTOM|LEFT, so it sits on the bottom
        // edge at y = height.
        g.drawImage(AdCanvas.topBanner, 0, 0, 20);
        g.drawImage(AdCanvas.bottomBanner, 0, height, 36);
        MainMidlet.outStr(5, (height - 23) + 5, 4, MainMidlet.indexInFont("帮助"), 0, g, 0xFFFFFF);
        MainMidlet.outStr((((width - 5) - 12) - 4 - 12 - 4 - 12 - 4) + 15, (height - 23) + 5, 0, MainMidlet.indexInFont("退出"), 0, g, 0xFFFFFF);
        MainMidlet.outStr((width / 2) - 12 - 12 - 12 - 6 - 2 - 2 - 2 - 14, 6, 2, MainMidlet.indexInFont("快乐１０６２车主宝典"), 0, g, 0xFFFFFF);

        for (int index = 0; index < menuCount; index++) {
            int menuX = menuCoords[index][0];
            int menuY = menuCoords[index][1];
            // The highlight is drawn before the tile so the tile stays on top of it.
            if (index == MainMidlet.selectMenu) {
                g.drawImage(AdCanvas.selectionHighlight, menuX - 1 - 1 - 2, menuY - 1 + 1 + 2, 20);
            }

            // Tiles are drawn 10 pixels below their grid corner.
            g.drawImage(AdCanvas.menuTiles[index], menuX, menuY + 5 + 5, 20);
            MainMidlet.outStr(menuX + 3 - 2,
                              menuY + itemWidth + menuPos[0] + 4 + 2 + 1 - 2 + 2 + 3 + 2,
                              2,
                              MainMidlet.indexInFont(menuLabels[index]),
                              0,
                              g,
                              menuPos[1]);
        }

        g.setFont(MainMidlet.font_small);
        g.setColor(0xFFFFFF);
        // This is the area the minute timer repaints.
        g.drawString(CouponUtils.currentTime(), (MainMidlet.screenWidth / 2) - 16, MainMidlet.screenHeight - 23 + 5, 20);
    }

    public final void keyPressed(int keyCode) {
        // Game actions come from KeyCodeMapper rather than getGameAction, so the numbers below are
        // that mapper's codes.
        int gameAction = KeyCodeMapper.mapKeyToGameAction(keyCode);

        switch (gameAction) {
            default:
                break;

            case 1:
                // Moves one row back and wraps by adding nine: from item 1, 1 - 3 = -2 becomes 7,
                // the same column in the last row.
                MainMidlet.selectMenu -= menuStep;
                if (MainMidlet.selectMenu < 0) {
                    MainMidlet.selectMenu += menuCount;
                }

                repaint();
                return;

            case 2:
                // Moves one item back and wraps from the first item to the last.
                MainMidlet.selectMenu--;
                if (MainMidlet.selectMenu < 0) {
                    MainMidlet.selectMenu = menuCount - 1;
                }

                repaint();
                return;

            case 3:
                // Moves one row forward and wraps by subtracting nine: from 7, 7 + 3 = 10 becomes
                // 1.
                MainMidlet.selectMenu += menuStep;
                if (MainMidlet.selectMenu >= menuCount) {
                    MainMidlet.selectMenu -= menuCount;
                }

                repaint();
                return;

            case 4:
                // Moves one item forward and wraps from the last item to the first.
                MainMidlet.selectMenu++;
                if (MainMidlet.selectMenu >= menuCount) {
                    MainMidlet.selectMenu = 0;
                }

                repaint();
                return;

            case 5:
                openMenu(MainMidlet.selectMenu);
                return;

            case 18:
                openInfo();
                return;

            case 19:
                showExitDialog();
                return;

            case 15:
                repaint();
                return;
        }
    }

    /**
     * Cuts /compere.png into 30 frames of 60×60 from a sheet three columns wide and ten rows tall.
     * It returns 0 on success and 1 on failure, and on failure AdCanvas.compereImages is left
     * null. openMenu does not read the status.
     */
    private int loadCompereImages() {
        int status = 0;
        try {
            try {
                image = Image.createImage("/compere.png");
            } catch (IOException ex) {
                try {
                    image = Image.createImage("/compere.png");
                    status = 1;
                    AdCanvas.compereImages = null;
                    System.gc();
                    ex.printStackTrace();
                } catch (IOException innerEx) {
                    status = 1;
                    innerEx.printStackTrace();
                    AdCanvas.compereImages = null;
                    System.gc();
                }
            }

            AdCanvas.compereImages = null;
            AdCanvas.compereImages = new Image[30];
            // Frames are not in sheet order. Index 0 and index 1 come from the left column of rows
            // 7 and 5, and index 20 from the last cell. Indexes 2–16 run row by row through the
            // first five rows.
            AdCanvas.compereImages[0] = Image.createImage(image, 0, 420, 60, 60, 0);
            AdCanvas.compereImages[1] = Image.createImage(image, 0, 300, 60, 60, 0);
            AdCanvas.compereImages[2] = Image.createImage(image, 0, 0, 60, 60, 0);
            AdCanvas.compereImages[3] = Image.createImage(image, 60, 0, 60, 60, 0);
            AdCanvas.compereImages[4] = Image.createImage(image, 120, 0, 60, 60, 0);
            AdCanvas.compereImages[5] = Image.createImage(image, 0, 60, 60, 60, 0);
            AdCanvas.compereImages[6] = Image.createImage(image, 60, 60, 60, 60, 0);
            AdCanvas.compereImages[7] = Image.createImage(image, 120, 60, 60, 60, 0);
            AdCanvas.compereImages[8] = Image.createImage(image, 0, 120, 60, 60, 0);
            AdCanvas.compereImages[9] = Image.createImage(image, 60, 120, 60, 60, 0);
            AdCanvas.compereImages[10] = Image.createImage(image, 120, 120, 60, 60, 0);
            AdCanvas.compereImages[11] = Image.createImage(image, 0, 180, 60, 60, 0);
            AdCanvas.compereImages[12] = Image.createImage(image, 60, 180, 60, 60, 0);
            AdCanvas.compereImages[13] = Image.createImage(image, 120, 180, 60, 60, 0);
            AdCanvas.compereImages[14] = Image.createImage(image, 0, 240, 60, 60, 0);
            AdCanvas.compereImages[15] = Image.createImage(image, 60, 240, 60, 60, 0);
            AdCanvas.compereImages[16] = Image.createImage(image, 120, 240, 60, 60, 0);
            AdCanvas.compereImages[17] = Image.createImage(image, 60, 300, 60, 60, 0);
            AdCanvas.compereImages[18] = Image.createImage(image, 120, 300, 60, 60, 0);
            AdCanvas.compereImages[19] = Image.createImage(image, 0, 360, 60, 60, 0);
            AdCanvas.compereImages[20] = Image.createImage(image, 120, 540, 60, 60, 0);
            AdCanvas.compereImages[21] = Image.createImage(image, 60, 360, 60, 60, 0);
            AdCanvas.compereImages[22] = Image.createImage(image, 120, 360, 60, 60, 0);
            AdCanvas.compereImages[23] = Image.createImage(image, 60, 420, 60, 60, 0);
            AdCanvas.compereImages[24] = Image.createImage(image, 120, 420, 60, 60, 0);
            AdCanvas.compereImages[25] = Image.createImage(image, 0, 480, 60, 60, 0);
            AdCanvas.compereImages[26] = Image.createImage(image, 60, 480, 60, 60, 0);
            AdCanvas.compereImages[27] = Image.createImage(image, 120, 480, 60, 60, 0);
            AdCanvas.compereImages[28] = Image.createImage(image, 0, 540, 60, 60, 0);
            AdCanvas.compereImages[29] = Image.createImage(image, 60, 540, 60, 60, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            status = 1;
            AdCanvas.compereImages = null;
            System.gc();
            return status;
        }

        return status;
    }

    private static void loadDataFile() {
        // The file bytes go to a new MapLoader, and then HeartbeatTimer is started with 300000.
        // openMenu calls this only for the traffic module.
        byte[] data = MainMidlet.midlet.readFile("/2.dat");
        MapLoader loader = new MapLoader();
        loader.load(data);
        MainMidlet.midlet.getCurrent();
        HeartbeatTimer.start(300000);
    }

    /**
     * Picks the ad images a module shows while loading (getAdImage second argument 1) and as its
     * header (argument 2). Modules 0 and 4 get no header, module 7 gets neither, and indexes
     * outside 0–8 change nothing.
     */
    private static void loadMenuResources(int menuIndex) {
        switch (menuIndex) {
            case 0:
                AdCanvas.loadingAd = CouponUtils.getAdImage(3, 1);
                return;

            case 1:
                AdCanvas.loadingAd = CouponUtils.getAdImage(5, 1);
                AdCanvas.headerImage = CouponUtils.getAdImage(6, 2);
                return;

            case 2:
                AdCanvas.loadingAd = CouponUtils.getAdImage(7, 1);
                AdCanvas.headerImage = CouponUtils.getAdImage(8, 2);
                return;

            case 3:
                AdCanvas.loadingAd = CouponUtils.getAdImage(9, 1);
                AdCanvas.headerImage = CouponUtils.getAdImage(10, 2);
                return;

            case 4:
                AdCanvas.loadingAd = CouponUtils.getAdImage(11, 1);
                return;

            case 5:
                AdCanvas.loadingAd = CouponUtils.getAdImage(12, 1);
                AdCanvas.headerImage = CouponUtils.getAdImage(13, 2);
                return;

            case 6:
                AdCanvas.loadingAd = CouponUtils.getAdImage(14, 1);
                AdCanvas.headerImage = CouponUtils.getAdImage(15, 2);
                return;

            case 7:
                return;

            case 8:
                AdCanvas.loadingAd = CouponUtils.getAdImage(18, 1);
                AdCanvas.headerImage = CouponUtils.getAdImage(19, 2);
            default:
                return;
        }
    }

    private void openMenu(int menuIndex) {
        // Stopped before anything else so the minute repaint does not keep running once another
        // screen takes over.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        switch (menuIndex) {
            case 0:
                try {
                    System.gc();
                    // selectMenu is static, so setting it keeps this item highlighted when a new
                    // MainMenuCanvas is built on return.
                    MainMidlet.selectMenu = 0;
                    loadMenuResources(MainMidlet.selectMenu);
                    // The first two modules need the presenter frames, and both open a RadioMenu
                    // that gets the current screen, with mode 0 or 1.
                    loadCompereImages();
                    new RadioMenu(0, MainMidlet.midlet.getCurrent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed first module shows a PromptForm. The other modules show an info
                    // message instead.
                    new PromptForm(5);
                }
                return;

            case 1:
                try {
                    System.gc();
                    MainMidlet.selectMenu = 1;
                    loadMenuResources(MainMidlet.selectMenu);
                    loadCompereImages();
                    new RadioMenu(1, MainMidlet.midlet.getCurrent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MainMidlet.midlet.showInfoMessage("进入模块失败！", AlertType.CONFIRMATION, displayable);
                }
                return;

            case 2:
                try {
                    System.gc();
                    MainMidlet.selectMenu = 2;
                    loadMenuResources(MainMidlet.selectMenu);
                    loadCompereImages();
                    AdCanvas.requestQuery = null;
                    // With userId 123 the query is "p1=123&p2=0". It is passed with request code
                    // 27 and the current screen.
                    AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=0";
                    new HttpRequest(27, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MainMidlet.midlet.showInfoMessage("进入模块失败！", AlertType.CONFIRMATION, displayable);
                }
                return;

            case 3:
                try {
                    System.gc();
                    MainMidlet.selectMenu = 3;
                    loadMenuResources(MainMidlet.selectMenu);
                    AdCanvas.requestQuery = null;
                    AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=0";
                    new HttpRequest(13, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MainMidlet.midlet.showInfoMessage("进入模块失败！", AlertType.CONFIRMATION, displayable);
                }

                // Cleared after the request object is built, whether or not it succeeded.
                AdCanvas.requestQuery = null;
                return;

            case 4:
                try {
                    System.gc();
                    MainMidlet.selectMenu = 4;
                    // Marks the traffic module as entered. The map data loads before its ads, and
                    // its query has no p2 field.
                    MainMidlet.intoRoad = 4;
                    loadDataFile();
                    loadMenuResources(MainMidlet.selectMenu);
                    AdCanvas.requestQuery = "p1=" + MainMidlet.userId;
                    new HttpRequest(3, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // This module's failure message mentions low memory, and the alert is an
                    // ERROR.
                    MainMidlet.midlet.showInfoMessage("内存不足！进入模块失败！", AlertType.ERROR, displayable);
                }
                return;

            case 5:
                try {
                    System.gc();
                    MainMidlet.selectMenu = 5;
                    loadMenuResources(MainMidlet.selectMenu);
                    AdCanvas.requestQuery = null;
                    AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=0";
                    new HttpRequest(21, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MainMidlet.midlet.showInfoMessage("进入模块失败！", AlertType.ERROR, displayable);
                }
                return;

            case 6:
                System.gc();
                MainMidlet.selectMenu = 6;
                loadMenuResources(MainMidlet.selectMenu);
                // Modules 6 and 8 are not wrapped in try/catch, so a failure here reaches the
                // caller. They load submenu icons in style 0 or 1 and open MainMenuCanvas2 with
                // mode 1 or 0.
                loadSelectImages(0);
                MainMidlet.midlet.setCurrent(new MainMenuCanvas2(1, MainMidlet.midlet.getCurrent()));
                return;

            case 7:
                try {
                    System.gc();
                    MainMidlet.selectMenu = 7;
                    loadMenuResources(MainMidlet.selectMenu);
                    MainMidlet.midlet.setCurrent(new HomeCanvas());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MainMidlet.midlet.showInfoMessage("进入模块失败！", AlertType.ERROR, displayable);
                }
                return;

            case 8:
                MainMidlet.selectMenu = 8;
                loadMenuResources(MainMidlet.selectMenu);
                loadSelectImages(1);
                MainMidlet.midlet.setCurrent(new MainMenuCanvas2(0, MainMidlet.midlet.getCurrent()));
                return;
        }
    }

    public final void pointerPressed(int x, int y) {
        // The left 40 pixels of the bottom bar act like the help key.
        if (x < 40 && y > height - bottomBarHeight) {
            openInfo();
            return;
        }

        // The far-right part of the bottom bar exits: with width 240 any x above 240 - 38 = 202.
        if (x > (((width - 5) - 24) - 4 - 5) && y > height - bottomBarHeight) {
            showExitDialog();
            return;
        }

        for (int index = 0; index < menuCount; index++) {
            // Hit-testing uses the highlight image's height for both sides of each box, with
            // strict bounds, so a touch on an edge pixel misses.
            if (x > menuCoords[index][0]
                    && x < menuCoords[index][0] + AdCanvas.selectionHighlight.getHeight()
                    && y > menuCoords[index][1]
                    && y < menuCoords[index][1] + AdCanvas.selectionHighlight.getHeight()) {
                openMenu(index);
            }
        }
    }

    /**
     * The info page gets the current screen, here this menu.
     */
    private static void openInfo() {
        MainMidlet.midlet.setCurrent(new InfoPageCanvas(0, "", MainMidlet.midlet.getCurrent()));
    }

    /**
     * Asks before exiting. OK ends the MIDlet, and Cancel stops this menu's clock timer and shows
     * a freshly built main menu, which starts its own timer and reloads user info.
     */
    private void showExitDialog() {
        Command okCommand = new Command("确定", 1, 1);
        Command cancelCommand = new Command("取消", 3, 1);
        exitAlert = new Alert("", "是否退出\"快乐1062车主宝典\"？", null, AlertType.INFO);
        // -2 is Alert.FOREVER, so the alert stays up until a command is chosen.
        exitAlert.setTimeout(-2);
        exitAlert.addCommand(okCommand);
        exitAlert.addCommand(cancelCommand);
        MainMidlet.midlet.display.setCurrent(exitAlert);
        exitAlert.setCommandListener(new CommandListener() {
            private final Command ok;
            private final Command cancel;

            {
                // The commands are held as fields so commandAction can match the chosen one by
                // identity.
                ok = okCommand;
                cancel = cancelCommand;
            }

            public final void commandAction(Command command, Displayable alert) {
                if (command == ok) {
                    MainMidlet.midlet.exitMidlet();
                }

                if (command == cancel) {
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                        refreshTimer = null;
                    }
                    MainMidlet.midlet.display.setCurrent(new MainMenuCanvas());
                }
            }
        });
    }

    /**
     * Cuts submenu icons of 54×54 into AdCanvas.subMenuIcons. Style 0 takes four in one row of
     * /select.png. Style 1 takes six in two rows of three from /zone.png, so icon 3 comes from (0,
     * 54). On an IOException the array stays allocated but holds nulls.
     */
    private void loadSelectImages(int style) {
        switch (style) {
            case 0:
                AdCanvas.subMenuIcons = new Image[4];
                image = null;

                try {
                    image = Image.createImage("/select.png");
                    AdCanvas.subMenuIcons[0] = Image.createImage(image, 0, 0, 54, 54, 0);
                    AdCanvas.subMenuIcons[1] = Image.createImage(image, 54, 0, 54, 54, 0);
                    AdCanvas.subMenuIcons[2] = Image.createImage(image, 108, 0, 54, 54, 0);
                    AdCanvas.subMenuIcons[3] = Image.createImage(image, 162, 0, 54, 54, 0);
                    // Drops the sheet once the icons are cut, so only the small icons stay in
                    // memory.
                    image = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    image = null;
                }
                return;

            case 1:
                AdCanvas.subMenuIcons = new Image[6];
                image = null;

                try {
                    image = Image.createImage("/zone.png");
                    AdCanvas.subMenuIcons[0] = Image.createImage(image, 0, 0, 54, 54, 0);
                    AdCanvas.subMenuIcons[1] = Image.createImage(image, 54, 0, 54, 54, 0);
                    AdCanvas.subMenuIcons[2] = Image.createImage(image, 108, 0, 54, 54, 0);
                    AdCanvas.subMenuIcons[3] = Image.createImage(image, 0, 54, 54, 54, 0);
                    AdCanvas.subMenuIcons[4] = Image.createImage(image, 54, 54, 54, 54, 0);
                    AdCanvas.subMenuIcons[5] = Image.createImage(image, 108, 54, 54, 54, 0);
                    image = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    image = null;
                }
            default:
                return;
        }
    }
}
