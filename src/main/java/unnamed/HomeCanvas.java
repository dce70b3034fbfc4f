/*
 * Draws a full-screen home menu with four fixed entries, a search box and a wrapped row of
 * category labels taken from the static menuItems array, and moves between them by key or touch.
 * Selection lives in AdCanvas.homeSelection: 0 to 3 are the fixed entries, 4 is the search box and
 * 5 onward maps to menuItems index selection minus 5. The constructor builds ad codes from
 * itemCodes, lays out label positions and starts a timer that repaints the clock once a minute.
 * Choosing an entry through onSelect stops that timer, then opens another screen or builds a
 * request query and starts an HttpRequest.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.MainMidlet;

public final class HomeCanvas extends Canvas {
    // Font used for rendering
    public Font font;
    // Screen layout dimensions
    private int screenHeight, screenWidth;
    // Arrays for menu items and positions
    private int[] itemX, itemY;
    /**
     * Must be assigned before the constructor runs, since the layout reads its length at once.
     * Entry 0 is drawn beside the search box and entries 1 onward flow in rows below it.
     */
    public static String[] menuItems = null;
    /**
     * Parallel to menuItems: itemCodes[k] is the category code sent when menuItems[k] is chosen.
     * Entry 0 gets no ad codes in the constructor.
     */
    public static int[] itemCodes = null;
    /**
     * One row per itemCodes entry from index 1, four codes each, built as "8" + code + (1 to 4).
     */
    public static String[][] adCodes = null;
    // Promo text sent with the category request
    public static String promoText = null;
    // Selected category code
    public static int selectedCode = 0, selectedItemId;
    // Referenced display objects
    private Displayable previousDisplayable;
    // Ad identifier of the selected category
    private int adId;
    // Coordinates for layout
    private int layoutX, layoutY;
    // Vertical spacing between rows
    private int rowSpacing;
    // Timer for background repaint calls
    private Timer repaintTimer;

    /**
     * Constructs the main home screen canvas.
     */
    public HomeCanvas() {
        font = Font.getFont(0, 0, 8);
        Font.getFont(0, 4, 8);
        screenHeight = MainMidlet.screenHeight;
        screenWidth = MainMidlet.screenWidth;
        layoutX = 6;
        layoutY = 0;
        rowSpacing = 0;
        repaintTimer = null;

        setFullScreenMode(true);

        // Example: itemCodes[1] = 3 gives "831", "832", "833", "834", and adsVer grows as
        // "831|0$832|0$...". The first code (i == 1, j == 0) starts the string, so any earlier
        // value is replaced.
        adCodes = new String[itemCodes.length - 1][4];
        for (int i = 1; i < itemCodes.length; i++) {
            for (int j = 0; j < 4; j++) {
                adCodes[i - 1][j] = "8" + itemCodes[i] + (j + 1);
                if (i == 1 && j == 0)
                    MainMidlet.adsVer = adCodes[i - 1][j] + "|0" + '$';
                else
                    MainMidlet.adsVer += adCodes[i - 1][j] + "|0" + '$';
            }
        }

        try {
            // Drops the trailing '$' appended after the last code.
            MainMidlet.adsVer = MainMidlet.adsVer.substring(0, MainMidlet.adsVer.length() - 1);
        } catch (Exception err) {
            err.printStackTrace();
        }

        System.out.println(MainMidlet.adsVer);

        try {
            // rowSpacing divides the height left after the banners and text rows into gaps.
            // Example: height 320, font height 16, banner height 30 and fewer than 12 items gives
            // (320 - 112 - 60) / 16 = 9. Longer lists reserve more rows and use smaller gaps.
            if (menuItems.length < 12)
                rowSpacing = (MainMidlet.screenHeight - (7 * font.getHeight()) - (2 * AdCanvas.topBanner.getHeight())) / (16);
            else
                rowSpacing = (MainMidlet.screenHeight - (9 * font.getHeight()) - (2 * AdCanvas.topBanner.getHeight())) / (24);

            itemX = new int[menuItems.length];
            itemY = new int[menuItems.length];

            // Item 0 sits on the search box row, right of the box, at screenWidth minus the width
            // of "搜索所有"; the -6 and +6 cancel out.
            itemX[0] = MainMidlet.screenWidth - 6 - font.stringWidth("搜索所有") + 6;
            itemY[0] = AdCanvas.topBanner.getHeight() + (5 * font.getHeight()) + (rowSpacing * 10);
            // Row where the wrapped items 1 onward start, one text row and one gap below the
            // search box.
            layoutY = AdCanvas.topBanner.getHeight() + (6 * font.getHeight()) + (rowSpacing * 11);

            for (int i = 1; i < menuItems.length; i++) {
                // Flow layout with a 6-pixel gap. Example: width 240, layoutX 6, label width 50: 6
                // + 50 + 6 = 62 ≤ 240, so the label goes at x 6 and layoutX becomes 62. A label
                // that would pass the right edge starts a new row 20 pixels lower.
                if (layoutX + font.stringWidth(menuItems[i]) + 6 <= MainMidlet.screenWidth) {
                    itemX[i] = layoutX;
                    layoutX += font.stringWidth(menuItems[i]) + 6;
                    itemY[i] = layoutY;
                } else {
                    layoutX = 6;
                    layoutY += 20;
                    itemX[i] = layoutX;
                    itemY[i] = layoutY;
                    layoutX += font.stringWidth(menuItems[i]) + 6;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        repaintTimer = new Timer();
        // After 100 ms and then every 60000 ms, repaints only the small bottom-centre rectangle
        // where paint draws the clock. Its width is the width of "放大" plus 8 pixels. The timer
        // runs until onSelect or goHome cancels it.
        repaintTimer.schedule(new TimerTask() {
            public void run() {
                repaint(MainMidlet.screenWidth / 2 - (MainMidlet.font_small.stringWidth(
                        "放大") + 4 * 2) / 2, MainMidlet.screenHeight - AdCanvas.bottomBanner.getHeight() + 5,
                        MainMidlet.font_small.stringWidth("放大") + 4 * 2, MainMidlet.font_small.getHeight());
            }
        }, 100, 60000);
    }

    /**
     * Renders the graphical components on the canvas.
     *
     * @param g graphics context
     */
    public void paint(Graphics g) {
        // Resets the clip, so a partial repaint from the timer still redraws the whole screen.
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Each gradient colour paints a 10-pixel band below the top banner and a matching band
        // counted upward from screenHeight minus the top banner height, so the bands mirror each
        // other.
        for (int i = 0; i < AdCanvas.gradientColors.length; i++) {
            g.setColor(AdCanvas.gradientColors[i]);
            g.fillRect(0, AdCanvas.topBanner.getHeight() + i * 10, screenWidth, 10);
            g.fillRect(0, screenHeight - AdCanvas.topBanner.getHeight() - (i + 1) * 10, screenWidth, 10);
        }

        g.drawImage(AdCanvas.topBanner, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(AdCanvas.bottomBanner, 0, screenHeight - AdCanvas.bottomBanner.getHeight(),
                Graphics.TOP | Graphics.LEFT);

        // Soft key labels on the bottom banner: the left one is the confirm label and the right
        // one the back label, matching the corners that pointerPressed tests.
        MainMidlet.outStr(5, screenHeight - 23 + 5, 4, MainMidlet.indexInFont("确定"),
                0, g, 0xFFFFFF);
        MainMidlet.outStr(screenWidth - 5 - 12 - 4 - 12 - 4 - 12 - 4 + 15, screenHeight - 23 + 5, 4,
                MainMidlet.indexInFont("返回"), 0, g, 0xFFFFFF);
        MainMidlet.outStr(screenWidth / 2 - 22, 6, 2, MainMidlet.indexInFont("快乐车友"),
                0, g, 0xFFFFFF);

        g.setColor(12698049);
        // Default border of the search box; drawHighlight redraws it in green when the box is
        // selected.
        g.drawRect(5, AdCanvas.topBanner.getHeight() + (5 * font.getHeight()) +
                        (rowSpacing * 10) - 1,
                MainMidlet.screenWidth - 6 - font.stringWidth("搜索所有") - 5 + 1,
                font.getHeight() + 1);

        // The highlight is painted before the labels so the selected label's text lands on top of
        // its filled bar.
        drawHighlight(g);

        g.setColor(0);
        g.setFont(font);
        g.drawString("示例俱乐部", 6, AdCanvas.topBanner.getHeight() + (rowSpacing *
                2), Graphics.LEFT | Graphics.TOP);

        // The selected entry is written in white over its highlight bar; the other entries stay
        // green.
        if (AdCanvas.homeSelection == 0)
            g.setColor(0xFFFFFF);
        else
            g.setColor(0x0baa2c);

        g.drawString("我的会员卡", 6 + 6, AdCanvas.topBanner.getHeight() + font.getHeight() + (rowSpacing * 4),
                Graphics.LEFT | Graphics.TOP);

        if (AdCanvas.homeSelection == 1)
            g.setColor(0xFFFFFF);
        else
            g.setColor(0x0baa2c);

        g.drawString("优惠券超市", 6 + 6 + 6 + font.stringWidth("优惠券超市"),
                AdCanvas.topBanner.getHeight() + font.getHeight() + (rowSpacing * 4),
                Graphics.LEFT | Graphics.TOP);

        if (AdCanvas.homeSelection == 2)
            g.setColor(0xFFFFFF);
        else
            g.setColor(0x0baa2c);

        g.drawString("我的收藏夹", 6 + 6, AdCanvas.topBanner.getHeight() + 2 * font.getHeight() + (rowSpacing * 5),
                Graphics.LEFT | Graphics.TOP);

        if (AdCanvas.homeSelection == 3)
            g.setColor(0xFFFFFF);
        else
            g.setColor(0x0baa2c);

        g.drawString("热门推荐", 6, AdCanvas.topBanner.getHeight() + 4 * font.getHeight() + (rowSpacing * 8),
                Graphics.LEFT | Graphics.TOP);

        g.setColor(0);
        g.drawString("快乐搜索", 6, AdCanvas.topBanner.getHeight() + 3 * font.getHeight() + (rowSpacing * 7),
                Graphics.LEFT | Graphics.TOP);

        // The box fill starts one pixel inside the border drawn at x 5 and y - 1, so the border
        // stays visible.
        g.setColor(0xf1fbd4);
        g.fillRect(6, AdCanvas.topBanner.getHeight() + (5 * font.getHeight()) + (rowSpacing * 10),
                MainMidlet.screenWidth - 6 - font.stringWidth("搜索所有") - 5, font.getHeight());

        if (MainMidlet.searchText != null) {
            g.setColor(0x08ab2a);
            g.drawString(MainMidlet.searchText, 6, AdCanvas.topBanner.getHeight() + (5 *
                    font.getHeight()) + (rowSpacing * 10), Graphics.LEFT | Graphics.TOP);
        }

        drawItems(g);

        g.setFont(MainMidlet.font_small);
        g.setColor(0xFFFFFF);
        // Clock text in the area that the repaint timer refreshes.
        g.drawString(CouponUtils.currentTime(), MainMidlet.screenWidth / 2 - 16,
                MainMidlet.screenHeight - 23 + 5, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the items in the menu.
     *
     * @param g graphics context
     */
    private void drawItems(Graphics g) {
        for (int i = 0; i < menuItems.length; i++) {
            // Item i is selected when homeSelection equals i + 5.
            if ((AdCanvas.homeSelection - 5) == i)
                g.setColor(0xFFFFFF);
            else
                g.setColor(0x08ab2a);
            g.drawString(menuItems[i], itemX[i], itemY[i], Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the highlight for the selected item.
     *
     * @param g graphics context
     */
    private void drawHighlight(Graphics g) {
        g.setColor(0x85B500);

        switch (AdCanvas.homeSelection) {
            // Each bar uses the same x, y and text height that paint and pointerPressed use for
            // that entry.
            case 0 -> g.fillRect(6 + 6, AdCanvas.topBanner.getHeight() + font.getHeight() + (rowSpacing * 4),
                    font.stringWidth("我的会员卡"), font.getHeight());
            case 1 -> g.fillRect(6 + 6 + 6 + font.stringWidth("我的会员卡"),
                    AdCanvas.topBanner.getHeight() + font.getHeight() + (rowSpacing * 4),
                    font.stringWidth("我的会员卡"), font.getHeight());
            case 2 -> g.fillRect(6 + 6, AdCanvas.topBanner.getHeight() + (2 * font.getHeight()) + (rowSpacing * 5),
                    font.stringWidth("我的收藏夹"), font.getHeight());
            case 3 -> g.fillRect(6, AdCanvas.topBanner.getHeight() + (4 * font.getHeight()) + (rowSpacing * 8),
                    font.stringWidth("热门推荐"), font.getHeight());
            // The search box gets a green border instead of a filled bar; the fill that paint
            // draws afterwards would cover a bar.
            case 4 -> {
                g.setColor(0x08ab2a);
                g.drawRect(5, AdCanvas.topBanner.getHeight() + (5 * font.getHeight()) +
                                (rowSpacing * 10) - 1,
                        MainMidlet.screenWidth - 6 - font.stringWidth("搜索所有") - 5 + 1,
                        font.getHeight() + 1);
            }
            default -> {
                // Valid because keyPressed caps homeSelection at 4 + menuItems.length, which maps to
                // the last item.
                int idx = AdCanvas.homeSelection - 5;
                g.fillRect(itemX[idx], itemY[idx], font.stringWidth(menuItems[idx]), font.getHeight());
            }
        }
    }

    /**
     * Handles selection based on the current highlight.
     *
     * @param selectedIndex The index of the selected item.
     */
    private void onSelect(int selectedIndex) {
        // Cancelled before leaving the screen. Only the constructor creates the timer, so a return
        // to this same instance brings no more clock refreshes.
        if (repaintTimer != null) {
            repaintTimer.cancel();
            repaintTimer = null;
        }

        // Branches on AdCanvas.homeSelection; selectedIndex is read only in the default branch,
        // and every caller passes homeSelection.
        switch (AdCanvas.homeSelection) {
            case 0 -> {
                // The membership card text page is shown when sceneId is 1 or adState is 0; any
                // other adState goes to billing.
                if (AdCanvas.sceneId == 1 || AdCanvas.adState == 0) {
                    MainMidlet.midlet.setCurrent(new InfoPageCanvas(23, "会员卡介绍：\r\n1："
                            + "此卡为电子会员卡,消费投诉电话:12345678。\r\n2："
                            + "此卡为示例电台示例俱乐部会员卡。\r\n3："
                            + "持此卡消费可享受众多商户折扣，优惠多多，实惠多多。\r\n4："
                            + "此卡最终解释权归：示例传媒集团所有。\r\n", previousDisplayable));
                } else {
                    switch (AdCanvas.adState) {
                        // Before billing, the current screen is saved in AdCanvas.returnScreen.
                        // adState 1003 uses billing mode 3, and anything else uses mode 2.
                        case 1003 -> {
                            AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
                            new BillingScreen(3, "计费页面", previousDisplayable);
                        }
                        default -> {
                            AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
                            new BillingScreen(2, "计费页面", previousDisplayable);
                        }
                    }
                }
            }

            case 1 -> {
                // pageMode 2 is set before the coupon screen is built, and the layout arrays and
                // spacing are passed to it (y array first).
                AdCanvas.pageMode = 2;
                MainMidlet.midlet.setCurrent(new CouponCanvas(itemY, itemX, rowSpacing));
            }

            case 2 -> new FavoritesList(1, previousDisplayable);

            case 3 -> {
                // Paging is reset and ad images 16 and 17 are loaded before a request with
                // category and search fields set to 0.
                AdCanvas.requestQuery = null;
                MainMidlet.Page = 0;
                AdCanvas.pageMode = 1;
                MainMidlet.MaxPage = 0;
                AdCanvas.loadingAd = CouponUtils.getAdImage(16, 1);
                AdCanvas.headerImage = CouponUtils.getAdImage(17, 2);
                AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + 0 + "&p3=" + 0;
                new HttpRequest(24, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
            }

            case 4 -> new QueryForm(5, "搜索商户");

            default -> {
                MainMidlet.readData(MainMidlet.db_ad_infoTitle);
                AdCanvas.pageMode = 0;
                // The search text is consumed once: searchText is cleared here. The text is sent
                // hex-encoded, or as an empty string when absent.
                promoText = MainMidlet.searchText;
                MainMidlet.searchText = null;
                AdCanvas.requestQuery = null;

                if (promoText != null)
                    promoText = CouponUtils.toHex(promoText);
                else
                    promoText = "";

                // Category items map back to itemCodes by subtracting the 5 fixed slots.
                selectedCode = itemCodes[selectedIndex - 5];

                // Code 0 uses fixed ad images 20 and 21 and leaves adsVer at its earlier value.
                if (selectedCode == 0) {
                    AdCanvas.loadingAd = CouponUtils.getAdImage(20, 1);
                    AdCanvas.headerImage = CouponUtils.getAdImage(21, 2);
                } else {
                    // String concatenation, not addition: code 3 gives "831", so 831, the same as
                    // the first adCodes entry. adId++ gives 832 for the header image.
                    adId = Integer.parseInt("8" + selectedCode + 1);
                    MainMidlet.adsVer = CouponUtils.adIdentifier(adId);
                    AdCanvas.loadingAd = CouponUtils.getAdImage(adId, 1);
                    adId++;
                    MainMidlet.adsVer += CouponUtils.adIdentifier(adId);
                    AdCanvas.headerImage = CouponUtils.getAdImage(adId, 2);

                    try {
                        // Removes the last character left by the second identifier.
                        MainMidlet.adsVer = MainMidlet.adsVer.substring(0, MainMidlet.adsVer.length() - 1);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

                MainMidlet.Page = 0;
                MainMidlet.MaxPage = 0;
                // Example: user 7, code 3, no search text gives "p1=7&p2=3&p3=&p4=" plus adsVer
                // plus "&p5=0&p6=0".
                AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + selectedCode + "&p3=" + promoText
                        + "&p4=" + MainMidlet.adsVer + "&p5=" + 0 + "&p6=" + 0;
                new HttpRequest(15, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
            }
        }
    }

    /**
     * Handles key press events.
     *
     * @param keyCode The code of the key pressed.
     */
    public void keyPressed(int keyCode) {
        // 1, 2: previous item; 3, 4: next item; 5: select
        switch (KeyCodeMapper.mapKeyToGameAction(keyCode)) {
            case 1 -> {
                // Selection stops at 0 instead of wrapping.
                if (AdCanvas.homeSelection == 0)
                    AdCanvas.homeSelection = 0;
                else
                    AdCanvas.homeSelection--;
            }

            case 2 -> {
                if (AdCanvas.homeSelection == 0)
                    AdCanvas.homeSelection = 0;
                else
                    AdCanvas.homeSelection--;
            }

            case 3 -> {
                // Upper bound 4 + menuItems.length, the last category item; drawHighlight's
                // default branch depends on this cap.
                if (AdCanvas.homeSelection < 4 + menuItems.length)
                    AdCanvas.homeSelection++;
                else
                    AdCanvas.homeSelection = 4 + menuItems.length;
            }

            case 4 -> {
                if (AdCanvas.homeSelection < 4 + menuItems.length)
                    AdCanvas.homeSelection++;
                else
                    AdCanvas.homeSelection = 4 + menuItems.length;
            }

            case 5 -> onSelect(AdCanvas.homeSelection);

            // Game actions 18 and 19 repeat the current selection and return to the main menu.
            case 18 -> reselectCurrent();
            case 19 -> goHome();
        }
        // Runs after every key, including ones that have already switched to another screen.
        repaint();
    }

    /**
     * Handles pointer pressed events.
     *
     * @param x The x-coordinate of the pointer.
     * @param y The y-coordinate of the pointer.
     */
    public void pointerPressed(int x, int y) {
        // A 60 by 30 bottom-right corner acts as back, and the matching bottom-left corner
        // confirms the current selection. Strict comparisons mean edge pixels hit neither.
        if (y > screenHeight - 30 && x > screenWidth - 60) {
            goHome();
            return;
        }

        if (y > screenHeight - 30 && x < 60) {
            onSelect(AdCanvas.homeSelection);
            return;
        }

        // Each fixed entry's hit box is its text rectangle, with strict bounds on all sides. A hit
        // sets the selection and selects it at once.
        if (x > 6 + 6 && x < (6 + 6) + font.stringWidth("我的会员卡") && y > (AdCanvas.topBanner.getHeight() +
                font.getHeight() + (rowSpacing * 4)) && y < (AdCanvas.topBanner.getHeight() + font.getHeight()
                + (rowSpacing * 4) + font.getHeight())) {
            AdCanvas.homeSelection = 0;
            onSelect(AdCanvas.homeSelection);
            return;
        }

        if (x > (6 + 6 + 6 + font.stringWidth("我的收藏夹")) && x < (6 + 6 + 6 + font.stringWidth("我的收藏夹") +
                font.stringWidth("我的收藏夹")) && y > (AdCanvas.topBanner.getHeight() + font.getHeight() +
                (rowSpacing * 4)) && y < (AdCanvas.topBanner.getHeight() + font.getHeight() + (rowSpacing * 4) +
                font.getHeight())) {
            AdCanvas.homeSelection = 1;
            onSelect(AdCanvas.homeSelection);
            return;
        }

        if (x > 6 + 6 && x < 6 + 6 + font.stringWidth("我的收藏夹") && y > AdCanvas.topBanner.getHeight()
                + (2 * font.getHeight()) + (rowSpacing * 5) && y < AdCanvas.topBanner.getHeight() + (2 *
                font.getHeight()) + (rowSpacing * 5) + font.getHeight()) {
            AdCanvas.homeSelection = 2;
            onSelect(AdCanvas.homeSelection);
            return;
        }

        if (x > 6 && x < 6 + font.stringWidth("热门推荐") && y > AdCanvas.topBanner.getHeight() + (4 *
                font.getHeight()) + (rowSpacing * 8) && y < AdCanvas.topBanner.getHeight() + (4 * font.getHeight())
                + (rowSpacing * 8) + font.getHeight()) {
            AdCanvas.homeSelection = 3;
            onSelect(AdCanvas.homeSelection);
            return;
        }

        // Upper x bound works out to screenWidth minus the width of "搜索所有" minus 5, the right edge
        // of the search box.
        if (x > 6 && x < 6 + MainMidlet.screenWidth - 6 - font.stringWidth("搜索所有") - 5 && y > (AdCanvas.topBanner.getHeight() + (5 *
                font.getHeight()) + (rowSpacing * 10)) && y < AdCanvas.topBanner.getHeight() + (5 *
                font.getHeight()) + (rowSpacing * 10) + font.getHeight()) {
            AdCanvas.homeSelection = 4;
            onSelect(AdCanvas.homeSelection);
            return;
        }

        // Label boxes from the constructor layout; a hit on item i selects homeSelection i + 5.
        for (int i = 0; i < menuItems.length; i++) {
            if (x > itemX[i] && x < (itemX[i] + font.stringWidth(menuItems[i])) && y > itemY[i] && y < itemY[i] + font.getHeight()) {
                AdCanvas.homeSelection = i + 5;
                onSelect(AdCanvas.homeSelection);
            }
        }
    }

    /**
     * Navigates to the home screen.
     */
    private void goHome() {
        // Clears the selection and search text so the next home screen starts fresh, and stops the
        // clock timer before switching screens.
        AdCanvas.homeSelection = 0;
        AdCanvas.dbBlobB = null;
        MainMidlet.searchText = null;
        if (repaintTimer != null) {
            repaintTimer.cancel();
            repaintTimer = null;
        }
        MainMidlet.midlet.setCurrent(new MainMenuCanvas());
    }

    /**
     * Reselects the currently highlighted item.
     */
    private void reselectCurrent() {
        // Same path as the select key, run again with the current selection.
        onSelect(AdCanvas.homeSelection);
    }
}
