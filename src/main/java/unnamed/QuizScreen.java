/*
 * Draws a touch and keypad picker over a grid of named image tiles, three columns wide with three
 * rows visible at a time. The visible window is the rows from MainMidlet.firstRow to lastRow, and
 * the focused tile is MainMidlet.selectFocusForum. Both are shared statics that key and pointer
 * handlers move and paint reads. A side scroll bar tracks the focused row. A small popup menu with
 * two entries sends listing requests 33 or 35. Confirming a tile sends request 16 with that tile's
 * name. A java.util.Timer repaints the clock area once a minute; it is stopped whenever this
 * screen is left or hidden.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

public final class QuizScreen extends Canvas {

    // -- Display metrics initialized from shared screen dimensions --
    private int screenWidth = MainMidlet.screenWidth;
    private int screenHeight = MainMidlet.screenHeight;

    // -- Grid layout configuration --
    private int columns = 3;
    /**
     * The constructor fills positions for 9 cells, so there must be at least 9 names.
     */
    private int itemCount;
    /**
     * Holds the 9 positions of the visible 3x3 window, not one per item. A visible cell's index is
     * the focused item minus firstRow*3.
     */
    private int[][] cellPositions = null;

    // -- Tile and cell sizing computed from sprite dimensions --
    private int cellSize = 0;
    private int cellHeight = 0;
    /**
     * Slot 0 is an extra label offset and slot 1 is the label colour. Slots 2 and 3 are the
     * horizontal and vertical gaps computed in the constructor, and 4 and 5 are the copies the
     * layout loop reads.
     */
    private int[] labelStyle = {3, 0xB80948, 0, 0, 0, 0};

    // -- Item visibility order map --
    private int[] itemOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                               10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                               20, 21, 22, 23, 24, 25, 26, 27, 28, 29};

    // -- Scroll side panel configuration --
    private int rowsVisible = 10;

    // -- Scroll side panel resources --
    private Image sideBackground = null;
    private Image sideSelector = null;
    /**
     * Height in pixels of one row slot on the scroll track.
     */
    private int sideStep;

    // -- Time display refresh timer --
    private Timer refreshTimer = null;

    // -- Popup menu state --
    private boolean menuOpen = false;
    /**
     * Slots: x 0, bottom edge 24 above the screen bottom, row width 70, row height 18, border
     * colour, normal text colour, and selected text colour.
     */
    private int[] menuRect = {0, MainMidlet.screenHeight - 24, 70, 18, 0x547904, 0, 0xFFFFFF};

    // -- Menu item resources --
    private Image menuItemBackground = null;
    private Image menuItemSelectedBackground = null;

    // -- Menu entry labels --
    private String[][] menuLabels = {{"\u6211\u7684\u7559\u8a00", "\u7cbe\u5f69\u7559\u8a00"}};
    /**
     * Stays 0 until drawMenu first runs, so menu taps match no row before the menu has been
     * painted.
     */
    private int menuCount = 0;

    // -- Active menu selection tracking --
    public static int selectedMenuIndex = 0;

    public QuizScreen() {
        setFullScreenMode(true);
        itemCount = AdCanvas.personNames.length;
        cellPositions = new int[itemCount][2];
        cellSize = AdCanvas.menuTiles[1].getWidth();
        cellHeight = cellSize;
        // Spreads the leftover width over four gaps. Example: width 240 and 60-pixel tiles give
        // (240 - 180) / 4 = 15. The vertical gap also reserves one font height per row: height 320
        // with font size 16 gives (320 - 228) / 4 = 23.
        labelStyle[2] = (screenWidth - cellSize * columns)
                / (columns + 1);
        labelStyle[3] = (screenHeight - (cellHeight + MainMidlet.UIFontSize) * columns)
                / (columns + 1);
        labelStyle[4] = labelStyle[2];
        labelStyle[5] = labelStyle[3];
        // The thumb is one tenth of the track height, one slot per row.
        sideSelector = MainMidlet.zoomImage(AdCanvas.scrollThumbImage, 6,
                (screenHeight - AdCanvas.bottomBanner.getHeight() - AdCanvas.topBanner
                        .getHeight() - 6)
                        / rowsVisible);
        sideBackground = MainMidlet.zoomImage(AdCanvas.scrollTrackImage, 6,
                screenHeight - AdCanvas.bottomBanner.getHeight()
                        - AdCanvas.topBanner.getHeight() - 6);
        sideStep = (screenHeight
                - 2 * (AdCanvas.topBanner.getHeight() + 2) - 4)
                / rowsVisible;
        // With gaps 15 and 23 and 60-pixel tiles, the columns land at x 15, 90 and 165 and the
        // rows at y 23, 106 and 189. The row step adds only the tile size, not the font height.
        for (int cellIdx = 0, col = 0, cellY = 0, cellX = 0; cellIdx < 3 * columns; cellIdx++) {
            col = cellIdx % columns;
            if (col == 0) {
                cellX = labelStyle[4];
            } else if (col == 1) {
                cellX = 2 * labelStyle[4] + cellSize;
            } else {
                cellX = 3 * labelStyle[4] + 2 * cellSize;
            }
            if (cellIdx <= columns - 1) {
                cellY = labelStyle[5];
            } else if (columns - 1 < cellIdx && cellIdx <= 2 * columns - 1) {
                cellY = 2 * labelStyle[5] + cellSize;
            } else {
                cellY = 3 * labelStyle[5] + 2 * cellSize;
            }
            cellPositions[cellIdx][0] = cellX;
            cellPositions[cellIdx][1] = cellY;
        }

        // Repaints only the clock area, first after 100 ms and then once a minute. A
        // java.util.Timer keeps its thread running until it is cancelled, so hideNotify cancels it
        // whenever the screen is left, and showNotify starts it again when it is shown again.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            public final void run() {
                repaint(MainMidlet.screenWidth / 2
                        - (MainMidlet.font_small.stringWidth("\u653e\u5927") + 8)
                        / 2,
                        MainMidlet.screenHeight
                                - AdCanvas.bottomBanner.getHeight() + 5,
                        MainMidlet.font_small.stringWidth("\u653e\u5927") + 8,
                        MainMidlet.font_small.getHeight());
            }
        }, 100L, 60000L);
        // Both menu row backgrounds are scaled to the 70x18 row size.
        menuItemBackground = MainMidlet.zoomImage(
                AdCanvas.menuRowImage, menuRect[2], menuRect[3]);
        menuItemSelectedBackground = MainMidlet.zoomImage(
                AdCanvas.menuRowSelectedImage, menuRect[2], menuRect[3]);
    }

    protected void hideNotify() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    protected void showNotify() {
        // The constructor has already started a timer before the first show, so the null check
        // keeps a second timer from being started.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                public final void run() {
                    repaint(MainMidlet.screenWidth / 2
                            - (MainMidlet.font_small.stringWidth("\u653e\u5927") + 8) / 2,
                            MainMidlet.screenHeight - AdCanvas.bottomBanner.getHeight() + 5,
                            MainMidlet.font_small.stringWidth("\u653e\u5927") + 8,
                            MainMidlet.font_small.getHeight());
                }
            }, 100L, 60000L);
        }
    }

    public final void paint(Graphics graphics) {
        // Replacing the clip means the whole canvas is redrawn, even when the timer asks only for
        // the clock area.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The track is drawn first so that the banners are painted over its ends.
        drawSidebar(AdCanvas.topBanner.getHeight() + 2, graphics);
        graphics.drawImage(AdCanvas.topBanner, 0, 0,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(AdCanvas.bottomBanner, 0, screenHeight,
                Graphics.LEFT | Graphics.BOTTOM);
        // The constants sum to an x of screenWidth - 38 for the back label.
        MainMidlet.outStr(
                screenWidth - 5 - 12 - 4 - 12 - 4 - 12
                        - 4 + 15,
                screenHeight - 23 + 5,
                4, MainMidlet
                        .indexInFont("\u8fd4\u56de"), 0, graphics, 0xFFFFFF);

        // -- Render title bar message --
        MainMidlet.outStr(
                screenWidth / 2
                    - 12
                    - 12
                    - 12
                        - 6 - 2 - 2
                        - 2 + 12, 6,
                2,
                MainMidlet.indexInFont("\u5feb\u4e50\u4e92\u52a8"), 0, graphics, 0xFFFFFF);
        graphics.setColor(0xFF0000);
        // The focus frame is 66x66 and sits 6 left of and 8 below its cell's corner. Example:
        // focus 7 with firstRow 1 is visible cell 4.
        graphics.drawRect(cellPositions[MainMidlet.selectFocusForum- MainMidlet.firstRow*columns][0] - 4 - 2,
                cellPositions[MainMidlet.selectFocusForum- MainMidlet.firstRow*columns][1] - 4 + 12,
                66,
                66);
        // -- Tiles and labels for the visible rows firstRow..lastRow, 3 columns each --
        for (int row = MainMidlet.firstRow, idx = 0; row <= MainMidlet.lastRow; row++) {
            for (int col = 0; col <= columns - 1; col++) {
                // Tile images are indexed by the absolute item number columns*row + col, while idx
                // counts the 9 visible positions. Tiles sit 3 left of and 11 below their corner.
                // Labels sit 11 right and cellSize + 22 down.
                graphics.drawImage(AdCanvas.compereImages[columns * row + col],
                        cellPositions[idx][0] - 1 - 2,
                        cellPositions[idx][1] - 1 + 12,
                        Graphics.LEFT | Graphics.TOP);
                MainMidlet.outStr(cellPositions[idx][0] + 2
                        - 4
                        - 4 - 1 - 2 + 20,
                        cellPositions[idx][1] + cellSize
                                + labelStyle[0] + 4 + 2 - 1 + 12 + 4
                                + 2 - 4,
                        4, MainMidlet.indexInFont(
                                AdCanvas.personNames[columns * row
                                        + col]), 0, graphics, labelStyle[1]);
                idx++;
            }
        }
        // While the menu is open, the left soft label changes and the popup is drawn over the
        // grid.
        if(menuOpen){
            graphics.setFont(MainMidlet.font_small);
            MainMidlet.outStr(5, MainMidlet.screenHeight - 23 + 5, 4,
                    MainMidlet.indexInFont("\u786e\u5b9a"), 0, graphics, 0xFFFFFF);

            drawMenu(graphics);
        }else{
            MainMidlet.outStr(5, MainMidlet.screenHeight - 23 + 5, 4,
                    MainMidlet.indexInFont("\u83dc\u5355"), 0, graphics, 0xFFFFFF);
        }

        graphics.setFont(MainMidlet.font_small);
        graphics.setColor(0xFFFFFF);
        // The clock text is drawn last, on top of the bottom banner.
        graphics.drawString(CouponUtils.currentTime(), MainMidlet.screenWidth/2-16,
                MainMidlet.screenHeight - 23+5,Graphics.TOP| Graphics.LEFT);

    }

    // =====================================================================
    // drawSidebar -- scroll side panel
    // =====================================================================
    private void drawSidebar(int startY, Graphics g) {

        g.drawImage(sideBackground, screenWidth - 5, startY,
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(AdCanvas.scrollUpArrow, screenWidth - 5, startY,
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(AdCanvas.scrollDownArrow, screenWidth - 5,
                screenHeight - startY - 4, Graphics.LEFT | Graphics.TOP);

        // Clamped before the focus frame is drawn, so paint never indexes past the last item.
        if (MainMidlet.selectFocusForum >= itemCount) {
            MainMidlet.selectFocusForum = itemCount - 1;
        } else if (MainMidlet.selectFocusForum < 0) {
            MainMidlet.selectFocusForum = 0;
        }

        // The thumb's bottom edge is at startY + 6 + sideStep*(row + 1). Example: step 25 with a
        // focus in row 1 puts it 56 below startY.
        int row = itemOrder[MainMidlet.selectFocusForum] / columns;
        // Slider thumb follows the row of the focused item
        g.drawImage(sideSelector, screenWidth - 5, startY + 6
                + sideStep * (row + 1), Graphics.LEFT | Graphics.BOTTOM);
    }

    // =====================================================================
    // pointerPressed -- touch input
    // =====================================================================
    public final void pointerPressed(int x, int y) {
        // The back zone is the bottom-right 60x30. It is checked even while the menu is open; in
        // that case goBack only closes the menu. Either way the tap ends there.
        if (y > screenHeight - 30 && x > screenWidth - 60) {
            goBack();
            return;
        }

        if (menuOpen) {
            // Row idx covers the open band from menuRect[1] - 18*(idx + 1) to menuRect[1] -
            // 18*idx, with x between 0 and 70. Example: at height 320, row 0 is y 278 to 296 and
            // row 1 is y 260 to 278.
            for (int idx0 = 0; idx0 < menuCount; idx0++) {
                if (x > menuRect[0] && x < menuRect[2] + menuRect[0]
                        && y > menuRect[1] - menuRect[3] * (idx0 + 1)
                        && y < menuRect[1] - menuRect[3] * idx0) {
                    selectedMenuIndex = idx0;
                    requestListing(idx0);
                }
            }
            // While the menu is open, every tap ends here and the grid and scroll bar ignore it.
            return;
        }

        // Bottom-left menu button tap or direct grid cell tap
        if (y > screenHeight - 30 && x < 60) {
            toggleMenu();
        } else {
            // Only the 9 visible cells are tested. Each hit box is a square of the tile width at
            // the cell's stored corner, and visible cell c maps to item firstRow*3 + c.
            int tappedCell = -1;
            for (int c = 0; c < 9; c++) {
                if (x > cellPositions[c][0] && x < cellPositions[c][0] + AdCanvas.compereImages[0].getWidth()
                        && y > cellPositions[c][1] && y < cellPositions[c][1] + AdCanvas.compereImages[0].getWidth()) {
                    tappedCell = c;
                    break;
                }
            }
            if (tappedCell != -1) {
                MainMidlet.selectFocusForum = MainMidlet.firstRow * columns + tappedCell;
                openForum(MainMidlet.selectFocusForum);
            }
        }

        // Tap on the side panel above the slider thumb
        int sliderStep = (screenHeight - 2 * (AdCanvas.topBanner.getHeight() + 2) - 4) / rowsVisible;
        // These thresholds use the focused item's row, the row the thumb is drawn from.
        int currentRow = MainMidlet.selectFocusForum / columns;
        int headerHeight = AdCanvas.topBanner.getHeight() + 2;
        // Example: height 320 and a 30-pixel banner give a step of (320 - 64 - 4) / 10 = 25 and a
        // header of 32. A focus in row 1 puts the boundary at 32 + 6 + 50 = 88, so up taps need y
        // < 88 and down taps need y > 113.
        int boundaryY = headerHeight + 6 + sliderStep * (currentRow + 1);

        // Moves the focus up one row. At the top window it is clamped to item 0; otherwise the
        // window slides up when the focus leaves it.
        if (x > screenWidth - 15 && y < boundaryY) {
            // Scroll up: move selection back by one row
            if (MainMidlet.firstRow == 0) {
                MainMidlet.selectFocusForum = MainMidlet.selectFocusForum - 3;
                if (MainMidlet.selectFocusForum < 0) {
                    MainMidlet.selectFocusForum = 0;
                }
                MainMidlet.firstRow = 0;
                MainMidlet.lastRow = 2;
            } else {
                MainMidlet.selectFocusForum = MainMidlet.selectFocusForum - 3;
                if (MainMidlet.selectFocusForum / 3 < MainMidlet.firstRow) {
                    MainMidlet.firstRow = MainMidlet.firstRow - 1;
                    MainMidlet.lastRow = MainMidlet.lastRow - 1;
                }
            }
            repaint();
        }

        // Tap on the side panel below the slider thumb
        boundaryY = headerHeight + 6 + sliderStep * (currentRow + 1) + sliderStep;

        // The down zone starts one step below the up boundary, so a single tap cannot trigger both
        // moves.
        if (x > screenWidth - 15 && y > boundaryY) {
            // Scroll down: move selection forward by one row
            if (MainMidlet.lastRow == MainMidlet.maxRow) {
                // When the last row is already shown, the focus is clamped to the last item and
                // the window stays pinned to the final three rows.
                MainMidlet.selectFocusForum = MainMidlet.selectFocusForum + 3;
                if (MainMidlet.selectFocusForum > itemCount - 1) {
                    MainMidlet.selectFocusForum = itemCount - 1;
                }
                MainMidlet.lastRow = MainMidlet.maxRow;
                MainMidlet.firstRow = MainMidlet.maxRow - 2;
            } else {
                MainMidlet.selectFocusForum = MainMidlet.selectFocusForum + 3;
                if (MainMidlet.selectFocusForum / 3 > MainMidlet.lastRow) {
                    MainMidlet.firstRow = MainMidlet.firstRow + 1;
                    MainMidlet.lastRow = MainMidlet.lastRow + 1;
                }
            }
            repaint();
        }
    }

    /**
     * Stops the clock timer, then sends request 16 for page 0. p2 is the item's name passed
     * through CouponUtils.toHex, and the current display is passed along with the request.
     */
    private void openForum(int forumIndex) {
        // The timer is stopped before the request, since the request leads away from this screen.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // The chosen name stays in AdCanvas, and its CouponUtils.toHex form becomes p2.
        AdCanvas.selectedForumName = AdCanvas.personNames[forumIndex];
        AdCanvas.selectedForumHex = CouponUtils.toHex(AdCanvas.selectedForumName);
        MainMidlet.Page = 0;
        MainMidlet.MaxPage = 0;
        // Paging starts over: p3 is page 0 and p4 is "0", and MaxPage is reset to 0 above.
        AdCanvas.requestQuery = new StringBuffer().append("p1=")
                .append(MainMidlet.userId).append("&p2=")
                .append(AdCanvas.selectedForumHex).append("&p3=")
                .append(MainMidlet.Page).append("&p4=").append("0").toString();
        new HttpRequest(16,
                AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
    }

    // Keyboard navigation (arrow keys for grid movement, FIRE to open, menu/back)
    public final void keyPressed(int keyCode) {
        // Codes 1 to 5 act as up, left, down, right and fire, 18 opens or closes the menu, and 19
        // goes back.
        int gameAction = KeyCodeMapper.mapKeyToGameAction(keyCode);
        switch (gameAction) {
        case 1: // arrow up -- navigate sliding window up
            if (!menuOpen) {
                MainMidlet.selectFocusForum = MainMidlet.selectFocusForum - columns;
                if (MainMidlet.selectFocusForum < 0) {
                    // Moving up from the first row wraps to the last item and shows rows 7 to 9.
                    MainMidlet.selectFocusForum = itemCount - 1;
                    MainMidlet.firstRow = 7;
                    MainMidlet.lastRow = 9;
                } else if (MainMidlet.selectFocusForum / 3
                        < MainMidlet.firstRow) {
                    MainMidlet.firstRow = MainMidlet.firstRow - 1;
                    MainMidlet.lastRow = MainMidlet.lastRow - 1;
                }
            } else {
                selectedMenuIndex = (selectedMenuIndex == 0) ? 1 : 0;
            }
            repaint();
            break;
        case 3: // arrow down -- navigate sliding window down
            if (!menuOpen) {
                MainMidlet.selectFocusForum = MainMidlet.selectFocusForum + columns;
                if (MainMidlet.selectFocusForum >= itemCount) {
                    // Past the end, the focus jumps to the last item and the window slides one row
                    // while rows remain. Otherwise it wraps to item 0. Example: 30 items, focus 28
                    // and lastRow equal to maxRow give 31, which wraps to 0.
                    if (MainMidlet.lastRow != MainMidlet.maxRow) {
                        MainMidlet.selectFocusForum = itemCount - 1;
                        MainMidlet.firstRow = MainMidlet.firstRow + 1;
                        MainMidlet.lastRow = MainMidlet.lastRow + 1;
                    } else {
                        MainMidlet.selectFocusForum = 0;
                        MainMidlet.firstRow = 0;
                        MainMidlet.lastRow = 2;
                    }
                } else if (MainMidlet.selectFocusForum / 3
                        > MainMidlet.lastRow) {
                    MainMidlet.firstRow = MainMidlet.firstRow + 1;
                    MainMidlet.lastRow = MainMidlet.lastRow + 1;
                }
            } else {
                selectedMenuIndex = (selectedMenuIndex == 0) ? 1 : 0;
            }
            repaint();
            break;
        case 4: // arrow right -- move focus forward, cycle to beginning
            if (!menuOpen) {
                // Moving right past the last item wraps to item 0 and the first window.
                MainMidlet.selectFocusForum = MainMidlet.selectFocusForum + 1;
                if (MainMidlet.selectFocusForum >= itemCount) {
                    MainMidlet.selectFocusForum = 0;
                    MainMidlet.firstRow = 0;
                    MainMidlet.lastRow = 2;
                } else if (MainMidlet.selectFocusForum / 3
                        > MainMidlet.lastRow) {
                    MainMidlet.firstRow = MainMidlet.firstRow + 1;
                    MainMidlet.lastRow = MainMidlet.lastRow + 1;
                }
                // Right does nothing while the menu is open. Left toggles the menu selection.
                repaint();
            }
            break;
        case 2: // arrow left -- move focus backward, cycle to end
            if (!menuOpen) {
                MainMidlet.selectFocusForum = MainMidlet.selectFocusForum - 1;
                if (MainMidlet.selectFocusForum < 0) {
                    MainMidlet.selectFocusForum = itemCount - 1;
                    MainMidlet.firstRow = 7;
                    MainMidlet.lastRow = 9;
                } else if (MainMidlet.selectFocusForum / 3
                        < MainMidlet.firstRow) {
                    MainMidlet.firstRow = MainMidlet.firstRow - 1;
                    MainMidlet.lastRow = MainMidlet.lastRow - 1;
                }
                repaint();
            } else {
                // With two menu entries, flipping between 0 and 1 is the same as moving the
                // selection.
                selectedMenuIndex = (selectedMenuIndex == 0) ? 1 : 0;
                repaint();
            }
            break;
        case 5: // FIRE -- open the selected menu entry or forum
            if(menuOpen){
                // FIRE acts on whichever is active: the highlighted menu entry or the focused
                // tile.
                requestListing(selectedMenuIndex);
            }else {
                openForum(MainMidlet.selectFocusForum);
            }
            break;
        case 18:  // toggle menu
            toggleMenu();
            break;
        case 19: // back
            goBack();
            break;
        }
    }

    /**
     * Entry 0 sends request 33 and entry 1 sends request 35. Both reset to page 0 with p3 "0", and
     * any other entry does nothing.
     */
    private static void requestListing(int entry) {
        switch (entry) {
            case 0:
                AdCanvas.requestQuery = null;
                MainMidlet.Page = 0;
                AdCanvas.requestQuery = new StringBuffer().append("p1=")
                        .append(MainMidlet.userId).append("&p2=")
                        .append(MainMidlet.Page).append("&p3=").append("0").toString();
                new HttpRequest(33,
                        AdCanvas.requestQuery,
                        MainMidlet.midlet.getCurrent());
                AdCanvas.requestQuery = null;
                break;
            case 1:
                AdCanvas.requestQuery = null;
                MainMidlet.Page = 0;
                AdCanvas.requestQuery = new StringBuffer().append("p1=")
                        .append(MainMidlet.userId).append("&p2=")
                        .append(MainMidlet.Page).append("&p3=").append("0").toString();
                new HttpRequest(35, AdCanvas.requestQuery,
                        MainMidlet.midlet.getCurrent());
                AdCanvas.requestQuery = null;
                break;
            default:
                break;
        }
    }

    private void toggleMenu() {
        menuOpen = !menuOpen;
        repaint();
    }

    /**
     * With the menu open, back only closes it. Otherwise the timer is stopped and RadioMenu(1,
     * ...) is opened.
     */
    private void goBack() {
        if (!menuOpen) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            new RadioMenu(1, MainMidlet.midlet.getCurrent());
        } else {
            menuOpen = false;
            repaint();
        }
    }
    // =====================================================================
    // drawMenu -- popup menu renderer
    // =====================================================================
    private void drawMenu(Graphics g) {
        // menuCount is set here, so taps on menu rows work only after the menu has been painted
        // once.
        menuCount = menuLabels[0].length;

        // Outer border
        g.setColor(menuRect[4]);
        // Each row takes 18 pixels plus a 1-pixel gap. Example: two rows make a 38-pixel box
        // ending at menuRect[1].
        g.drawRect(menuRect[0], menuRect[1] - (menuRect[3] + 1) * menuCount,
                menuRect[2] + 1, (menuRect[3] + 1) * menuCount);

        for (int idx = 0; idx < menuCount; idx++) {
            int textColor = menuRect[5];
            Image bgImage = menuItemBackground;

            // The highlighted entry gets the selected background and the white text colour.
            if (selectedMenuIndex == idx) {
                textColor = menuRect[6];
                bgImage = menuItemSelectedBackground;
            }
            // Item background
            g.drawImage(bgImage, menuRect[0] + 1,
                    menuRect[1] - menuRect[3] * (idx + 1) - idx,
                    Graphics.LEFT | Graphics.TOP);
            // Item text
            MainMidlet.drawMenuFont(menuRect[0], menuRect[1]
                    - menuRect[3] * (idx + 1) - idx,
                    menuRect[2], menuLabels[0][idx], g, textColor);
            // Separator line
            if (idx != menuCount - 1) {
                // Drawn in the 1-pixel gap above row idx, so the topmost row has no line above it.
                // Example: for row 0 at height 320, the line is at y 277.
                g.setColor(menuRect[4]);
                g.drawLine(menuRect[0], menuRect[1] - menuRect[3] * (idx + 1)
                        - idx - 1, menuRect[0] + menuRect[2], menuRect[1]
                        - menuRect[3] * (idx + 1) - idx - 1);
            }
        }
    }
}
