/*
 * Draws a road map with live traffic colours on a full-screen canvas and handles panning, five
 * zoom levels, traffic reports on a segment and shortest-route planning between two roads.
 * redraw() renders roads, route, labels, scale bar and legend into bufferImage. paint() adds the
 * cursor, popup, menu and soft-key captions to that buffer, then copies it and the scrolling
 * bulletin strip to the screen. mapToPixel and pixelToMap return their results through the shared
 * worldX/worldY fields, so each result must be read before the next call. initialize() must run
 * first: it creates the buffers and calls updateViewport, whose viewBounds and viewWorldBounds
 * every drawing and hit test reads.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

public final class RoadMapCanvas extends Canvas implements Runnable {

    /**
     * Menu row background for unselected items, scaled in the constructor to menuLayout's row
     * width and height.
     */
    private Image menuIconNormal = null;

    /**
     * Highlighted counterpart of menuIconNormal, drawn behind the row at selectedMenuIndex.
     */
    private Image menuIconSelected = null;

    /**
     * One row per zoom level, indexed by currentLevel. Column 0 is map units per screen pixel;
     * level 0 recomputes it to fit the whole map. Column 1 is the highest road level drawn.
     * Columns 6 onward are label switches indexed by road level plus 6. Column 8 enables route
     * drawing, column 12 enables cursor mode and POI labels, and column 13 picks the polygon
     * outline (0 segment colour, 1 black, 2 none). In this table column 12 is 1 only at levels 3
     * and 4, and column 8 is 1 at every level except 0.
     */
    public int[][] levelConfig = { { 128, 3, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 16128 }, { 64, 3, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0 }, { 32, 5, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0 }, { 16, 5, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0 }, { 8, 5, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0 } };

    /**
     * Number of rows in levelConfig; currentLevel is clamped to 0..levelCount-1 and the scale bar
     * draws one box per level.
     */
    public int levelCount = 5;

    /**
     * Scale bar geometry: x, y, gap between level boxes, box width, box height. The constructor
     * sets the y and the gap from the screen height, and drawScaleBar overwrites x and y on every
     * redraw, so pointer hit tests use the last drawn position.
     */
    public int[] buttonLayout = { 5, 40, 10, 3, 12 };

    /**
     * Index of the active levelConfig row; higher values mean fewer map units per pixel, so 4 is
     * the closest zoom.
     */
    public int currentLevel = 3;

    /**
     * Screen size copied once at construction; the layout code below uses these copies.
     */
    public int canvasHeight = MainMidlet.screenHeight;

    public int canvasWidth = MainMidlet.screenWidth;

    /**
     * Road data, the same object as MainMidlet.allRoad, assigned in initialize.
     */
    private DataBuffers roadMap = null;

    /**
     * Number of POIs that drawLabels loops over.
     */
    private int pioCount;

    public Graphics bufferGraphics = null;

    public Image bufferImage = null;

    /**
     * Map units per screen pixel at the current level, set by updateViewport; mapToPixel divides
     * by it and pixelToMap multiplies by it.
     */
    private int tileSize = 64;

    /**
     * Equals tileSize after updateViewport; at level 0 it first holds the height fit ratio so the
     * two ratios can be compared.
     */
    private int scale = 0;

    /**
     * Map extent in map units, taken from MainMidlet.sizeX/sizeY in initialize; still 0 in the
     * constructor.
     */
    private int viewWidth = 0;

    private int viewHeight = 0;

    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private int roadCount = 0;

    /**
     * Visible window in whole-map pixel space at the current zoom: left, top, right, bottom.
     * Subtracting left and top from a mapToPixel result gives a screen position.
     */
    private int[] viewBounds = new int[4];

    /**
     * Map coordinates of the point the view is centred on; updateViewport centres viewBounds on it
     * and the pan methods move it.
     */
    private int ul_x = 0;

    private int ul_y = 0;

    /**
     * Screen boxes of labels already placed in the current drawLabels pass, each stored as a
     * "left|top|right|bottom" string; emptied at the end of the pass.
     */
    public Vector occupiedLabelRects = new Vector();

    /**
     * Pointer position from the last press that hit no control; pointerReleased compares against
     * it to detect a swipe.
     */
    public int lastPointerX = 0;

    public int lastPointerY = 0;

    /**
     * 0 while browsing, 1 after the second main-menu row turns on cursor mode, 2 while the traffic
     * popup for the segment under the screen centre is shown.
     */
    public int viewState = 0;

    /**
     * Hold-to-pan flags, set by the pan methods only in cursor or route mode, cleared in
     * keyReleased and polled by run() to repeat the pan.
     */
    public boolean panningLeft = false;

    public boolean panningRight = false;

    public boolean panningDown = false;

    public boolean panningUp = false;

    /**
     * Indexes into GroupLoader.groups for the route ends, -1 while unset; both are reset after
     * each search.
     */
    private int startRoadIndex = -1;

    private int endRoadIndex = -1;

    /**
     * Copies of the route end indexes that outlive the reset after computeRoute, so drawRoute can
     * still walk the result.
     */
    private int startRoadSnapshot = 0;

    private int endRoadSnapshot = 0;

    /**
     * Best known cost per group during computeRoute, 0x7fffffff while the group is unreached.
     */
    private int[] routeDistances = null;

    /**
     * For each group: previous group, shared road index, point index on that road at this group,
     * and point index at the previous group.
     */
    private int[][] routePrevious = null;

    /**
     * True after a search that reached the end; redraw then overlays the route and paint stops
     * drawing the start and end markers.
     */
    private boolean routeFound = false;

    /**
     * Set by run() once a key has been held 800 ms, after which each 50 ms tick repeats the pan;
     * cleared on key release.
     */
    private boolean holdReady;

    /**
     * 1 while route planning is active; switches drawMenu to routeMenuItems and enables the start
     * and end markers.
     */
    public int routeMode = 0;

    /**
     * Indexes, as decimal strings, of the sections drawn by the last redraw while viewState was 2;
     * findSegmentAt hit-tests only these, and updateViewport empties the list.
     */
    public static Vector selectedSegments;

    /**
     * segMentID of the section under the screen centre, or -1; sent as p2 in a traffic report.
     */
    public int selectedSegment = -1;

    private Image arrowIcon = null;

    /**
     * Highlighted row of the traffic popup, 0 to 2; the report sends it plus one.
     */
    public int selectedOption = 0;

    /**
     * 0 no menu, 1 menu list open, 2 traffic popup awaiting a choice; static, so every instance
     * shares it.
     */
    public static int menuState = 0;

    /**
     * Colours as packed RGB ints; the traffic ones are compared directly with the colours held in
     * TrafficParser records.
     */
    public static int WHITEFONT = 16777215;

    public static int labelColor = 0;

    public static int BORDERCOLOR = 0;

    public static int POPUPCOLOR = 16777215;

    public static int REDFONT = 13337841;

    public static int ORANGEFONT3 = 15056408;

    public static int GREENFONT3 = 7782935;

    public static int PURPLEFONT = 13966598;

    public static int BLUEFONT = 8487297;

    /**
     * Glyph cell size in pixels used to size label boxes; matches the 12-pixel bitmap font that
     * drawCharString uses for labels.
     */
    public int iconSize = 12;

    /**
     * Label box produced by layoutRoadLabel or layoutPioLabel and read straight after by
     * drawLabels.
     */
    private int labelLeft;

    private int labelRight;

    private int labelTop;

    private int labelBottom;

    /**
     * 0 draws the road name left to right, 1 draws it top to bottom.
     */
    private int labelOrientation;

    public Displayable previousDisplay;

    /**
     * Traffic colour per road section, rebuilt by drawRoadSegments when new traffic data is ready
     * and reused otherwise.
     */
    public static int[] segmentColors = null;

    /**
     * viewBounds converted back to map units as minX, minY, maxX, maxY; the y order flips because
     * map y grows upward while screen y grows downward.
     */
    public int[] viewWorldBounds = new int[4];

    /**
     * Output of mapToPixel and pixelToMap, overwritten by every call.
     */
    public int worldX;

    public int worldY;

    /**
     * Whole map size in pixels at the current zoom.
     */
    public int worldWidth;

    public int worldHeight;

    /**
     * Height of the map area, the canvas height less 21 pixels.
     */
    public int mapHeight;

    /**
     * Time of the latest key press; run() and the pan methods measure how long a key has been held
     * from it.
     */
    public long lastKeyTime;

    /**
     * Menu geometry and colours: x, y of the bottom edge, row width, row height, border colour,
     * normal text colour, highlighted text colour.
     */
    private int[] menuLayout = { 0, canvasHeight - 24, 70, 18, 5536004, 0, 16777215 };

    private String[] mainMenuItems = { "返回主菜单", "路况标注", "路径规划", "刷新路况", "短信报料" };

    private String[] confirmMenuItems = { "退出标注", "标注路况" };

    private String[] routeMenuItems = { "返回上一层", "路径规划", "设置终点", "设置起点" };

    /**
     * Length of the menu last drawn; key and pointer navigation wrap and hit-test against it.
     */
    private int menuItemCount = 0;

    /**
     * Highlighted menu row; row 0 is drawn at the bottom.
     */
    private int selectedMenuIndex = 0;

    private int bottomBarHeight = AdCanvas.bottomBanner.getHeight();

    /**
     * Set to 1 by actions that already used a fire press, so keyPressed does not also zoom in;
     * cleared at the end of each fire press.
     */
    private int repaintPending;

    /**
     * Set when a route end is chosen; once either flag is set, paint draws both markers until a
     * route is found.
     */
    private int startSelected = 0;

    private int endSelected = 0;

    /**
     * 1 when the last computeRoute ran out of reachable groups before settling the end.
     */
    public static int routeNotFound = 0;

    /**
     * Pixels moved per pan once a key has been held more than a second in cursor or route mode.
     */
    private int panStep = 50;

    /**
     * Draws the cursor glyph at the screen centre; set when cursor mode starts and cleared by any
     * pan, soft key or press.
     */
    private boolean cursorVisible = false;

    private Timer refreshTimer = null;

    /**
     * One-line strip, as tall as the small font, that the timer draws the bulletin text into.
     */
    private Image scrollBuffer = null;

    private Graphics scrollGraphics = null;

    /**
     * How many glyph widths fit across the screen; the bulletin scrolls in whole glyph steps.
     */
    private int charsPerScreen = 0;

    /**
     * Index of the first bulletin character shown once long text fills the strip.
     */
    private int scrollEnd = 0;

    /**
     * Characters slid in so far; for long text it stops at charsPerScreen, for short text it keeps
     * growing until the text has left the strip.
     */
    private int scrollPos = 0;

    /**
     * Counts paints that show the zoom caption; drawZoomLabel switches back to the time after
     * every fifth.
     */
    private int blinkCounter = 0;

    private boolean blinkOn = false;

    public RoadMapCanvas() {
        setFullScreenMode(true);
        viewState = 0;
        menuState = 0;
        // Reserve 21 pixels of the canvas height below the map area.
        mapHeight = canvasHeight - 21;
        // Scale bar y and box gap scale with the screen height; 320 gives y 34 and gap 10.
        // drawScaleBar later moves the y.
        buttonLayout[1] = canvasHeight / 10 + 2;
        buttonLayout[2] = canvasHeight / 30;
        // viewWidth and viewHeight are still 0 here, so both come out 0; initialize sets the real
        // default centre.
        ul_x = viewWidth * 9 / 25;
        ul_y = viewHeight * 21 / 100;
        try {
            if(arrowIcon == null) arrowIcon = Image.createImage("/jiantou.png");
            // Menu row images are stretched to menuLayout's row width and height.
            menuIconNormal = MainMidlet.zoomImage(AdCanvas.menuRowImage, menuLayout[2], menuLayout[3]);
            menuIconSelected = MainMidlet.zoomImage(AdCanvas.menuRowSelectedImage, menuLayout[2], menuLayout[3]);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        // A 240-pixel screen with 12-pixel glyphs gives 20.
        charsPerScreen = MainMidlet.screenWidth / MainMidlet.font_small.stringWidth("我");
    }

    public final void initialize() {
        // Fresh list for the segment hit tests.
        selectedSegments = null;
        selectedSegments = new Vector();
        viewWidth = MainMidlet.sizeX;
        viewHeight = MainMidlet.sizeY;
        menuState = 0;
        roadCount = MainMidlet.roadNum;
        // worldX stays 0 until the first coordinate conversion, so the default centre, 36% across
        // and 21% up the map, is applied on the first call and later calls normally keep the
        // previous view.
        if(worldX == 0) {
            ul_x = viewWidth * 9 / 25;
            ul_y = viewHeight * 21 / 100;
        }
        roadMap = null;
        roadMap = MainMidlet.allRoad;
        pioCount = MainMidlet.pioNum;
        bufferImage = null;
        // Back buffer that redraw fills and paint copies to the screen.
        bufferImage = Image.createImage(canvasWidth, canvasHeight);
        scrollBuffer = Image.createImage(canvasWidth, MainMidlet.font_small.getHeight());
        bufferGraphics = bufferImage.getGraphics();
        scrollGraphics = scrollBuffer.getGraphics();
        // The timer is created once and survives later initialize calls until a menu action
        // cancels it.
        if(refreshTimer == null) {
            refreshTimer = new Timer();
            // scrolls the bulletin text across the top bar and refreshes the zoom label area
            refreshTimer.schedule(new TimerTask() {
                public final void run() {
                    RoadMapCanvas canvas = RoadMapCanvas.this;
                    // Scrolls only in plain browse mode with a bulletin to show; otherwise only
                    // the zoom caption area is repainted.
                    if(canvas.routeMode == 0 && canvas.viewState == 0 && MainMidlet.bulletinStr != null) {
                        getScrollGraphics(canvas).setColor(10878793);
                        getScrollGraphics(canvas).setFont(MainMidlet.font_small);
                        getScrollGraphics(canvas).fillRect(0, 0, canvas.canvasWidth, getSmallFont().getHeight());
                        getScrollGraphics(canvas).setColor(3026478);
                        // Long text slides in until charsPerScreen glyphs show, then scrollEnd
                        // advances once per tick. With 30 characters and 20 per screen, ticks 1 to
                        // 20 slide the text in. After that scrollEnd counts up, from 10 on only
                        // the tail is drawn at the left edge, and at 29 both counters reset.
                        if(getCharsPerScreen(canvas) < MainMidlet.bulletinStr.length()) {
                            if(getScrollPos(canvas) < getCharsPerScreen(canvas)) nextScrollPos(canvas);
                            else nextScrollEnd(canvas);
                            try {
                                // Once full, scrollPos characters from scrollEnd are drawn at the
                                // screen width minus charsPerScreen glyph widths.
                                if(getScrollPos(canvas) == getCharsPerScreen(canvas)) {
                                    if(getScrollPos(canvas) + getScrollEnd(canvas) >= MainMidlet.bulletinStr.length()) {
                                        getScrollGraphics(canvas).drawSubstring(MainMidlet.bulletinStr, getScrollEnd(canvas), MainMidlet.bulletinStr.length() - getScrollEnd(canvas), 0, 0, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        getScrollGraphics(canvas).drawSubstring(MainMidlet.bulletinStr, getScrollEnd(canvas), getScrollPos(canvas), MainMidlet.screenWidth - getScrollPos(canvas) * MainMidlet.font_small.stringWidth("额"), 0, Graphics.TOP | Graphics.LEFT);
                                    }
                                    // Reaching the last character starts the next pass from an
                                    // empty strip.
                                    if(getScrollEnd(canvas) == MainMidlet.bulletinStr.length() - 1) {
                                        setScrollPos(canvas, 0);
                                        setScrollEnd(canvas, 0);
                                    }
                                } else {
                                    getScrollGraphics(canvas).drawSubstring(MainMidlet.bulletinStr, 0, getScrollPos(canvas), MainMidlet.screenWidth - getScrollPos(canvas) * MainMidlet.font_small.stringWidth("额"), 0, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            catch(Exception ex) {
                                // A substring out of range restarts the scroll instead of ending
                                // the timer task.
                                setScrollPos(canvas, 0);
                                setScrollEnd(canvas, 0);
                                ex.printStackTrace();
                            }
                        } else {
                            // Short text slides in whole from the right and off the left. With 5
                            // characters on a 20-glyph screen, scrollPos resets once it passes 25.
                            try {
                                nextScrollPos(canvas);
                                if(getScrollPos(canvas) > getCharsPerScreen(canvas) + MainMidlet.bulletinStr.length()) setScrollPos(canvas, 0);
                                getScrollGraphics(canvas).drawSubstring(MainMidlet.bulletinStr, 0, MainMidlet.bulletinStr.length(), MainMidlet.screenWidth - getScrollPos(canvas) * MainMidlet.font_small.stringWidth("额"), 0, Graphics.TOP | Graphics.LEFT);
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();
                                setScrollPos(canvas, 0);
                                setScrollEnd(canvas, 0);
                            }
                        }
                        getScrollGraphics(canvas).setColor(8762624);
                        getScrollGraphics(canvas).drawRect(1, 1, canvas.canvasWidth - 1, getSmallFont().getHeight());
                        // Only the top 24 pixels hold the strip, so only they are repainted.
                        canvas.repaint(0, 0, MainMidlet.screenWidth, 24);
                    }
                    // The zoom caption area is repainted every tick so drawZoomLabel can switch it
                    // between the time and the caption.
                    canvas.repaint(MainMidlet.screenWidth / 2 - (getSmallFont().stringWidth("放大") + 8) / 2, MainMidlet.screenHeight - AdCanvas.bottomBanner.getHeight() + 5, getSmallFont().stringWidth("放大") + 8, getSmallFont().getHeight());
                }
            }, 100L, 300L);
        }
        updateViewport();
    }

    /**
     * Converts map coordinates to whole-map pixel coordinates at the current zoom, with y flipped
     * so larger map y is higher on screen, and leaves the result in worldX/worldY. With tileSize
     * 16 and viewHeight 3200, (800, 1600) gives (50, 100). Integer division drops remainders, so
     * (810, 1600) also gives (50, 100).
     */
    private void mapToPixel(int mapX, int mapY) {
        worldX = mapX / tileSize;
        worldY = (viewHeight - mapY) / tileSize;
    }

    /**
     * Inverse of mapToPixel: pixel position back to map coordinates, results in worldX/worldY.
     * With tileSize 16 and viewHeight 3200, (50, 100) becomes (800, 1600).
     */
    private void pixelToMap(int pixelX, int pixelY) {
        worldX = pixelX * tileSize;
        worldY = viewHeight - pixelY * tileSize;
    }

    /**
     * Recomputes zoom, map size in pixels and the visible window from currentLevel and ul_x/ul_y;
     * call it before redraw whenever the level or the centre changes.
     */
    private void updateViewport() {
        tileSize = scale = levelConfig[currentLevel][0];
        // Level 0 fits the whole map: the larger of the width and height ratios is used for both
        // axes. A 24000 by 16000 map on a map area 240 wide and 300 high gives ratios 100 and 53,
        // so tileSize is 100.
        if(currentLevel == 0) {
            tileSize = viewWidth / canvasWidth;
            scale = viewHeight / mapHeight;
            if(tileSize > scale) scale = tileSize;
            else tileSize = scale;
        }
        // (viewWidth, 0) is the map's far corner, so this gives the map size in pixels.
        mapToPixel(viewWidth, 0);
        worldWidth = worldX;
        worldHeight = worldY;
        // The segment list belongs to the previous window; the next redraw refills it in popup
        // mode.
        if(!selectedSegments.isEmpty()) selectedSegments.removeAllElements();
        mapToPixel(ul_x, ul_y);
        // Centre the window on the view centre, then clamp it to the map edges. With worldWidth
        // 1500, canvasWidth 240 and a centre at 1450, left is 1330 and right 1569; right is
        // clamped to 1500 and left shifts to 1261.
        viewBounds[0] = worldX - canvasWidth / 2;
        if(viewBounds[0] <= 0) viewBounds[0] = 0;
        viewBounds[1] = worldY - mapHeight / 2;
        if(viewBounds[1] <= 0) viewBounds[1] = 0;
        viewBounds[2] = (viewBounds[0] + canvasWidth) - 1;
        if(viewBounds[2] > worldWidth) {
            viewBounds[2] = worldWidth;
            viewBounds[0] = (worldWidth - canvasWidth) + 1;
        }
        viewBounds[3] = (viewBounds[1] + mapHeight) - 1;
        if(viewBounds[3] > worldHeight) {
            viewBounds[3] = worldHeight;
            viewBounds[1] = (worldHeight - mapHeight) + 1;
        }
        // A map narrower or shorter than the screen gets a fixed full-screen window; centerPoint
        // then offsets the drawing to centre it.
        if(worldWidth <= canvasWidth) {
            viewBounds[0] = 0;
            viewBounds[2] = canvasWidth;
        }
        if(worldHeight <= mapHeight) {
            viewBounds[1] = 0;
            viewBounds[3] = mapHeight;
        }
        // The top-left pixel gives minX and maxY, and the bottom-right pixel gives maxX and minY.
        pixelToMap(viewBounds[0], viewBounds[1]);
        viewWorldBounds[0] = worldX;
        viewWorldBounds[3] = worldY;
        pixelToMap(viewBounds[2], viewBounds[3]);
        viewWorldBounds[2] = worldX;
        viewWorldBounds[1] = worldY;
        // A level without column 12 drops cursor and popup modes.
        if(levelConfig[currentLevel][12] == 0) viewState = 0;
    }

    /**
     * Overlays state-dependent items onto bufferImage and copies it to the screen; redraw must
     * have filled the buffer first. The overlays go into the buffer itself, so they stay there
     * until the next redraw clears it.
     */
    public final void paint(Graphics graphicsArg) {
        graphicsArg.setFont(smallFont);
        graphicsArg.setClip(0, 0, canvasWidth, canvasHeight);
        graphicsArg.setColor(WHITEFONT);
        graphicsArg.fillRect(0, 0, canvasWidth, canvasHeight);
        if(cursorVisible) MainMidlet.outStr(canvasWidth / 2, canvasHeight / 2, 4, MainMidlet.indexInFont("路况光标"), 0, bufferGraphics, 0);
        // Cursor mode marks the screen centre with the arrow image.
        if(viewState == 1) bufferGraphics.drawImage(arrowIcon, canvasWidth / 2, canvasHeight / 2, Graphics.TOP | Graphics.LEFT);
        if(routeMode == 1 && levelConfig[currentLevel][8] == 1) {
            bufferGraphics.drawImage(arrowIcon, canvasWidth / 2, canvasHeight / 2, Graphics.TOP | Graphics.LEFT);
            int point_x;
            int point_y;
            // Choosing either end sets both flags, so both markers are drawn until a route is
            // found. Each marker is an 8-pixel square centred on its map point, with a caption.
            if(startSelected == 1 && !routeFound && levelConfig[currentLevel][8] == 1) {
                startSelected = 1;
                endSelected = 1;
                bufferGraphics.setColor(911359);
                mapToPixel(MainMidlet.startX, MainMidlet.startY);
                point_x = worldX - viewBounds[0];
                point_y = worldY - viewBounds[1];
                bufferGraphics.fillRect(point_x - 4, point_y - 4, 8, 8);
                MainMidlet.outStr(point_x, point_y, 4, MainMidlet.indexInFont("起点"), 0, bufferGraphics, 0);
            }
            if(endSelected == 1 && !routeFound && levelConfig[currentLevel][8] == 1) {
                startSelected = 1;
                endSelected = 1;
                bufferGraphics.setColor(911359);
                mapToPixel(MainMidlet.endX, MainMidlet.endY);
                point_x = worldX - viewBounds[0];
                point_y = worldY - viewBounds[1];
                bufferGraphics.fillRect(point_x - 4, point_y - 4, 8, 8);
                MainMidlet.outStr(point_x, point_y, 4, MainMidlet.indexInFont("终点"), 0, bufferGraphics, 0);
            }
        }
        // Popup mode hit-tests the screen centre against the sections collected by the last
        // redraw; a miss shows a message and falls back to cursor mode.
        if(viewState == 2) {
            selectedSegment = findSegmentAt(canvasWidth / 2, canvasHeight / 2);
            if(selectedSegment != -1) {
                drawTrafficPopup(canvasWidth / 2, canvasHeight / 2, bufferGraphics);
            }
            else {
                MainMidlet.midlet.showInfoMessage("不在有效区域内!", AlertType.INFO, MainMidlet.midlet.getCurrent());
                menuState = 0;
                viewState = 1;
                updateViewport();
                redraw();
            }
        }
        bufferGraphics.drawImage(AdCanvas.bottomBanner, 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
        drawZoomLabel();
        // Soft key captions follow menuState: 0 shows menu and zoom out, 1 shows confirm and back
        // beside the open menu, 2 shows confirm and back for the popup.
        if(menuState == 0) {
            MainMidlet.outStr(5, (canvasHeight - bottomBarHeight) + 5, 4, MainMidlet.indexInFont("菜单"), 0, bufferGraphics, 16777215);
            MainMidlet.outStr((canvasWidth - 12 - 4) - 12, (canvasHeight - bottomBarHeight) + 5, 4, MainMidlet.indexInFont("缩小"), 0, bufferGraphics, 16777215);
        }
        if(menuState == 2) {
            MainMidlet.outStr(canvasWidth / 2 - 14, (canvasHeight - bottomBarHeight) + 5, 4, MainMidlet.indexInFont("确定"), 0, bufferGraphics, 16777215);
            MainMidlet.outStr((canvasWidth - 12 - 4) - 12, (canvasHeight - bottomBarHeight) + 5, 4, MainMidlet.indexInFont("返回"), 0, bufferGraphics, 16777215);
        }
        if(menuState == 1) {
            drawMenu(bufferGraphics);
            MainMidlet.outStr(5, (canvasHeight - bottomBarHeight) + 5, 4, MainMidlet.indexInFont("确定"), 0, bufferGraphics, 16777215);
            MainMidlet.outStr(canvasWidth - 33, (canvasHeight - bottomBarHeight) + 5, 4, MainMidlet.indexInFont("返回"), 0, bufferGraphics, 16777215);
        }
        graphicsArg.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The bulletin strip is shown only in browse mode, matching the condition under which the
        // timer fills it.
        if(viewState == 0 && routeMode == 0) graphicsArg.drawImage(scrollBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * In browse mode, switches the bottom-centre caption between the current time and the zoom-in
     * caption; with a menu open it shows only the time, and in other modes only the caption. With
     * no menu open, one paint shows the time and sets blinkOn, and the next five show the caption.
     * The fifth of those clears blinkOn, so the cycle repeats.
     */
    private void drawZoomLabel() {
        bufferGraphics.setFont(MainMidlet.font_small);
        if(routeMode == 0 && viewState == 0) {
            if(!blinkOn || menuState != 0) {
                blinkOn = true;
                bufferGraphics.setColor(16777215);
                String time = CouponUtils.currentTime();
                bufferGraphics.drawString(time, MainMidlet.screenWidth / 2 - (smallFont.stringWidth("放大") + 8) / 2, MainMidlet.screenHeight - AdCanvas.bottomBanner.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if(++blinkCounter == 5) {
                blinkOn = false;
                blinkCounter = 0;
            }
            if(menuState != 0) return;
        }
        bufferGraphics.setColor(WHITEFONT);
        MainMidlet.outStr(MainMidlet.screenWidth / 2 - (smallFont.stringWidth("放大") + 8) / 2, MainMidlet.screenHeight - AdCanvas.bottomBanner.getHeight() + 5, 4, MainMidlet.indexInFont("放大"), 0, bufferGraphics, 16777215);
    }

    /**
     * Draws the menu for the current mode: routeMenuItems in route mode, mainMenuItems in browse
     * mode, confirmMenuItems in cursor mode, and sets menuItemCount for navigation. Rows stack
     * upward: row i's top is menuLayout[1] - rowHeight*(i+1) - i, which leaves a 1-pixel divider.
     * With menuLayout[1] at 296 and a row height of 18, rows 0, 1 and 2 start at 278, 259 and 240.
     */
    private void drawMenu(Graphics graphicsArg) {
        if(routeMode == 1) {
            menuItemCount = routeMenuItems.length;
            graphicsArg.setColor(menuLayout[4]);
            // The border covers all rows plus one divider pixel per row.
            graphicsArg.drawRect(menuLayout[0], menuLayout[1] - (menuLayout[3] + 1) * menuItemCount, menuLayout[2] + 1, (menuLayout[3] + 1) * menuItemCount);
            for(int i = 0; i < menuItemCount; i++) {
                int fontColor = menuLayout[5];
                Image menuIcon = menuIconNormal;
                if(selectedMenuIndex == i) {
                    fontColor = menuLayout[6];
                    menuIcon = menuIconSelected;
                }
                graphicsArg.drawImage(menuIcon, menuLayout[0] + 1, (menuLayout[1] - menuLayout[3] * (i + 1)) - i, Graphics.TOP | Graphics.LEFT);
                MainMidlet.drawMenuFont(menuLayout[0], (menuLayout[1] - menuLayout[3] * (i + 1)) - i, menuLayout[2], routeMenuItems[i], graphicsArg, fontColor);
                // No divider is drawn above the top row.
                if(i != menuItemCount - 1) {
                    graphicsArg.setColor(menuLayout[4]);
                    graphicsArg.drawLine(menuLayout[0], (menuLayout[1] - menuLayout[3] * (i + 1)) - i - 1, menuLayout[0] + menuLayout[2], (menuLayout[1] - menuLayout[3] * (i + 1)) - i - 1);
                }
            }

        } else {
            if(viewState == 0) {
                menuItemCount = mainMenuItems.length;
                graphicsArg.setColor(menuLayout[4]);
                graphicsArg.drawRect(menuLayout[0], menuLayout[1] - (menuLayout[3] + 1) * menuItemCount, menuLayout[2] + 1, (menuLayout[3] + 1) * menuItemCount);
                for(int i = 0; i < menuItemCount; i++) {
                    int fontColor = menuLayout[5];
                    Image menuIcon = menuIconNormal;
                    if(selectedMenuIndex == i) {
                        fontColor = menuLayout[6];
                        menuIcon = menuIconSelected;
                    }
                    graphicsArg.drawImage(menuIcon, menuLayout[0] + 1, (menuLayout[1] - menuLayout[3] * (i + 1)) - i, Graphics.TOP | Graphics.LEFT);
                    MainMidlet.drawMenuFont(menuLayout[0], (menuLayout[1] - menuLayout[3] * (i + 1)) - i, menuLayout[2], mainMenuItems[i], graphicsArg, fontColor);
                    if(i != menuItemCount - 1) {
                        graphicsArg.setColor(menuLayout[4]);
                        graphicsArg.drawLine(menuLayout[0], (menuLayout[1] - menuLayout[3] * (i + 1)) - i - 1, menuLayout[0] + menuLayout[2], (menuLayout[1] - menuLayout[3] * (i + 1)) - i - 1);
                    }
                }

            }
            if(viewState == 1) {
                menuItemCount = confirmMenuItems.length;
                graphicsArg.setColor(menuLayout[4]);
                graphicsArg.drawRect(menuLayout[0], menuLayout[1] - (menuLayout[3] + 1) * menuItemCount, menuLayout[2] + 1, (menuLayout[3] + 1) * menuItemCount);
                for(int i = 0; i < menuItemCount; i++) {
                    int fontColor = menuLayout[5];
                    Image menuIcon = menuIconNormal;
                    if(selectedMenuIndex == i) {
                        fontColor = menuLayout[6];
                        menuIcon = menuIconSelected;
                    }
                    graphicsArg.drawImage(menuIcon, menuLayout[0] + 1, (menuLayout[1] - menuLayout[3] * (i + 1)) - i, Graphics.TOP | Graphics.LEFT);
                    MainMidlet.drawMenuFont(menuLayout[0], (menuLayout[1] - menuLayout[3] * (i + 1)) - i, menuLayout[2], confirmMenuItems[i], graphicsArg, fontColor);
                    if(i != menuItemCount - 1) {
                        graphicsArg.setColor(menuLayout[4]);
                        graphicsArg.drawLine(menuLayout[0], (menuLayout[1] - menuLayout[3] * (i + 1)) - i - 1, menuLayout[0] + menuLayout[2], (menuLayout[1] - menuLayout[3] * (i + 1)) - i - 1);
                    }
                }

            }
        }
    }

    /**
     * Runs menu row menuIndex; what an index means depends on which menu was drawn (route, browse
     * or cursor). Most branches recompute the view, redraw and set repaintPending so the fire
     * press that chose the row does not also zoom in.
     */
    private void handleMenuAction(int menuIndex) {
        switch(menuIndex) {
        case 0:
            // Main menu row 0 leaves the map: it stops the heartbeat, drops the map, traffic and
            // route data and the buffers, cancels the bulletin timer and shows the main menu.
            // initialize must run again before this canvas is painted.
            if(routeMode != 1 && viewState != 1) {
                try {
                    HeartbeatTimer.stop();
                    MainMidlet.allRoad.nameGlyphs = null;
                    MainMidlet.allRoad.nameLengths = null;
                    MainMidlet.allRoad.roadLevels = null;
                    MainMidlet.allRoad.roadPoints = null;
                    MainMidlet.allRoad = null;
                    MainMidlet.cityData = null;
                    MainMidlet.segMentID = null;
                    MainMidlet.segMentIndex = null;
                    MainMidlet.roadCrunodeEnd = null;
                    MainMidlet.roadCrunodeStart = null;
                    MainMidlet.limitPoint = null;
                    MainMidlet.segmentPoint = null;
                    scrollBuffer = null;
                    bufferImage = null;
                    MainMidlet.font12 = null;
                    MainMidlet.font16 = null;
                    MainMidlet.allPio = null;
                    TrafficParser.records = null;
                    segmentColors = null;
                    routePrevious = null;
                    routeDistances = null;
                    if(refreshTimer != null) {
                        refreshTimer.cancel();
                        refreshTimer = null;
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                System.gc();
                MainMidlet.midlet.setCurrent(new MainMenuCanvas());
                return;
            }
            // Route menu row 0 leaves route mode and clears both ends and any result.
            if(routeMode == 1) {
                startSelected = 0;
                endSelected = 0;
                routeFound = false;
                routeMode = 0;
                MainMidlet.startX = 0;
                MainMidlet.startY = 0;
                MainMidlet.endX = 0;
                MainMidlet.endY = 0;
                startRoadIndex = -1;
                endRoadIndex = -1;
                routeNotFound = 0;
                menuState = 0;
                updateViewport();
                redraw();
                repaintPending = 1;
            }
            // Confirm menu row 0 leaves cursor mode.
            if(viewState == 1) {
                menuState = 0;
                routeMode = 0;
                viewState = 0;
                updateViewport();
                redraw();
                repaintPending = 1;
                return;
            }
            break;
        case 1:
            if(routeMode == 1) {
                // A search needs two different ends that are both set. The ends are cleared
                // afterwards, and drawRoute uses the snapshots.
                if(startRoadIndex != endRoadIndex && startRoadIndex != -1 && endRoadIndex != -1) {
                    computeRoute();
                    MainMidlet.startX = 0;
                    MainMidlet.startY = 0;
                    MainMidlet.endX = 0;
                    MainMidlet.endY = 0;
                    startRoadIndex = -1;
                    endRoadIndex = -1;
                    if(routeNotFound == 0) routeFound = true;
                    else MainMidlet.midlet.showInfoMessage("找不到最短路径", AlertType.INFO, MainMidlet.midlet.getCurrent());
                } else
                if(startRoadIndex == -1 && endRoadIndex == -1)
                    MainMidlet.midlet.showInfoMessage("你没有设置起点和终点，请设置终点和起点", AlertType.INFO, MainMidlet.midlet.getCurrent()); else
                if(startRoadIndex == -1)
                    MainMidlet.midlet.showInfoMessage("你没有设置起点，请设置起点", AlertType.INFO, MainMidlet.midlet.getCurrent()); else
                if(endRoadIndex == -1)
                    MainMidlet.midlet.showInfoMessage("你没有设置终点，请设置终点", AlertType.INFO, MainMidlet.midlet.getCurrent()); else
                if(startRoadIndex == endRoadIndex)
                    MainMidlet.midlet.showInfoMessage("您设置的起点和终点是同一条路上的点，请重新选择", AlertType.INFO, MainMidlet.midlet.getCurrent()); else
                    MainMidlet.midlet.showInfoMessage("找不到最短路径", AlertType.INFO, MainMidlet.midlet.getCurrent());
                updateViewport();
                redraw();
                repaintPending = 1;
                menuState = 0;
                return;
            }
            // Confirm menu row 1 opens the popup. viewState becomes 2 before updateViewport and
            // redraw, so drawRoadSegments collects the candidate sections that paint hit-tests.
            if(viewState == 1) {
                viewState = 2;
                if(viewState == 2) {
                    if(menuState != 2) menuState = 2;
                    updateViewport();
                    redraw();
                    repaint();
                    repaintPending = 1;
                    return;
                }
                break;
            } else
            if(levelConfig[currentLevel][12] == 1) {
                if(viewState == 0) {
                    cursorVisible = true;
                    previousDisplay = MainMidlet.midlet.getCurrent();
                    viewState = 1;
                    menuState = 0;
                } else {
                    viewState = 0;
                }
            } else {
                MainMidlet.midlet.showInfoMessage("放大到第三级以上方可使用！谢谢", AlertType.INFO, MainMidlet.midlet.getCurrent());
                menuState = 0;
            }
            updateViewport();
            redraw();
            repaintPending = 1;
            break;
        case 2:
            routeFound = false;
            // Route menu row 2 sets the end to the group nearest the screen centre, converted to
            // map units; if no group is found the menu stays open.
            if(routeMode == 1) {
                endSelected = 1;
                pixelToMap(canvasWidth / 2 + viewBounds[0], canvasHeight / 2 + viewBounds[1]);
                endRoadIndex = findNearestRoad(worldX, worldY);
                endRoadSnapshot = endRoadIndex;
                if(endRoadIndex == -1) {
                    MainMidlet.midlet.showInfoMessage("找不到你要找的路", AlertType.INFO, previousDisplay);
                    return;
                }
                MainMidlet.endX = worldX;
                MainMidlet.endY = worldY;
                menuState = 0;
                updateViewport();
                redraw();
                repaintPending = 1;
                break;
            }
            // Main menu row 2 enters route mode.
            routeMode = 1;
            menuState = 0;
            updateViewport();
            redraw();
            repaintPending = 1;
            break;
        case 3:
            routeFound = false;
            // Route menu row 3 does the same for the start.
            if(routeMode == 1) {
                startSelected = 1;
                pixelToMap(canvasWidth / 2 + viewBounds[0], canvasHeight / 2 + viewBounds[1]);
                startRoadIndex = findNearestRoad(worldX, worldY);
                startRoadSnapshot = startRoadIndex;
                if(startRoadIndex == -1) {
                    MainMidlet.midlet.showInfoMessage("找不到你要找的路", AlertType.INFO, previousDisplay);
                    return;
                }
                MainMidlet.startX = worldX;
                MainMidlet.startY = worldY;
                menuState = 0;
                updateViewport();
                redraw();
                repaintPending = 1;
                break;
            }
            // Main menu row 3 restarts HeartbeatTimer and cancels the bulletin timer; initialize
            // creates a new timer on its next run.
            HeartbeatTimer.stop();
            if(refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            MainMidlet.midlet.getCurrent();
            HeartbeatTimer.start(0);
            break;

        case 4:
            // Main menu row 4 saves the current screen as the return target and opens an
            // InputScreen with it.
            AdCanvas.returnScreen = null;
            AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
            menuState = 0;
            updateViewport();
            redraw();
            repaint();
            new InputScreen(6, AdCanvas.returnScreen, 0);
            break;
        }
    }

    /**
     * Draws the 80 by 60 traffic popup with its top-left corner at (x, y): a 15-pixel title row,
     * then three 15-pixel rows, each with a colour swatch and a caption. The row at selectedOption
     * is highlighted at y + 16 + 15 * selectedOption. pointerPressed uses the same 15-pixel bands
     * below the centre, and the report sends the row index plus one.
     */
    private void drawTrafficPopup(int x, int y, Graphics g) {
        g.setColor(BORDERCOLOR);
        g.drawRect(x, y, 80, 60);
        g.setColor(POPUPCOLOR);
        g.fillRect(x + 1, y + 1, 79, 59);
        MainMidlet.outStr(x + 3, y + 2, 1, MainMidlet.indexInFont("路况"), 0, g, 0);
        g.setColor(REDFONT);
        g.fillRect(x + 1, y + 15 + 1 + 15 * selectedOption, 79, 14);
        g.setColor(BORDERCOLOR);
        g.drawLine(x + 1, y + 15, x + 79, y + 15);
        g.setColor(0xff0000);
        g.fillRect(x + 5 + 1, y + 17, 25, 11);
        MainMidlet.outStr(x + 35 + 5, y + 17, 8, MainMidlet.indexInFont("拥堵"), 0, g, 0);
        g.setColor(BORDERCOLOR);
        g.drawLine(x + 1, y + 15 + 15, x + 79, y + 15 + 15);
        g.setColor(0xffcc00);
        g.fillRect(x + 5 + 1, y + 15 + 2 + 15, 25, 11);
        MainMidlet.outStr(x + 35 + 5, y + 15 + 2 + 15, 8, MainMidlet.indexInFont("缓行"), 0, g, 0);
        g.setColor(BORDERCOLOR);
        g.drawLine(x + 1, y + 15 + 15 + 15, x + 79, y + 15 + 15 + 15);
        g.setColor(0x00ff00);
        g.fillRect(x + 5 + 1, y + 15 + 2 + 15 + 15, 25, 11);
        MainMidlet.outStr(x + 35 + 5, y + 15 + 2 + 15 + 15, 8, MainMidlet.indexInFont("畅通"), 0, g, 0);
    }

    /**
     * When the whole map is narrower or shorter than the screen, shifts a screen point by half the
     * leftover space, for example by 20 for a 200-pixel map on a 240-pixel canvas. Changes the
     * given array in place and returns it.
     */
    private int[] centerPoint(int pointArray[]) {
        if(worldHeight <= mapHeight) pointArray[1] += (mapHeight - worldHeight) / 2;
        if(worldWidth <= canvasWidth) pointArray[0] += (canvasWidth - worldWidth) / 2;
        return pointArray;
    }

    /**
     * Fills a polygon as a fan of triangles from points[0], stopping when the index passes the end
     * or reaches a point equal to points[0]. For the 5-point quads from drawRoadSegments it fills
     * (0,1,2) and (0,2,3); point 4 equals point 0, so drawing stops there. Column 13 of the level
     * row picks the edge colour drawn before each triangle.
     */
    private void fillSegmentPolygon(int points[][], int color, Graphics g) {
        boolean isFinishedDrawing = false;
        int baseIndex = 1;
        int crntIndex = 2;
        int numPts = points.length;
        do
            if(!isFinishedDrawing) {
                if(levelConfig[currentLevel][13] != 2) {
                    if(levelConfig[currentLevel][13] == 1) g.setColor(0);
                    if(levelConfig[currentLevel][13] == 0) g.setColor(color);
                    g.drawLine(points[0][0], points[0][1], points[baseIndex][0], points[baseIndex][1]);
                    g.drawLine(points[baseIndex][0], points[baseIndex][1], points[crntIndex][0], points[crntIndex][1]);
                }
                g.setColor(color);
                g.fillTriangle(points[0][0], points[0][1], points[baseIndex][0], points[baseIndex][1], points[crntIndex][0], points[crntIndex][1]);
                baseIndex = crntIndex;
                crntIndex++;
                // The length test comes first, so the comparison never reads past the array.
                if(crntIndex >= numPts || points[0][0] == points[crntIndex][0] && points[0][1] == points[crntIndex][1]) isFinishedDrawing = true;
            } else {
                return;
            }
        while(true);
    }

    /**
     * Bresenham walk along the longer axis that stamps a thickness-wide square at each step; the
     * end point itself is not stamped. From (0,0) to (4,2) it stamps at (0,0), (1,1), (2,1) and
     * (3,2).
     */
    private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness, Graphics g) {
        for(int i = 0; i < 2; i++) {
            int dx;
            int xAdvance;
            if(x2 >= x1) {
                dx = x2 - x1;
                xAdvance = 1;
            } else {
                dx = x1 - x2;
                xAdvance = -1;
            }
            int dy;
            int yAdvance;
            if(y2 >= y1) {
                dy = y2 - y1;
                yAdvance = 1;
            } else {
                dy = y1 - y2;
                yAdvance = -1;
            }
            int x = x1;
            int y = y1;
            // x is the major axis, and y steps whenever the error term d is non-negative.
            if(dx > dy) {
                int incEB = dy << 1;
                int d = incEB - dx;
                int decNE = dx << 1;
                while(x != x2) {
                    g.fillRect(x - thickness / 2, y - thickness / 2, thickness, thickness);
                    if(d >= 0) {
                        y += yAdvance;
                        d -= decNE;
                    }
                    d += incEB;
                    x += xAdvance;
                }
            } else {
                int incS = dx << 1;
                int d = incS - dy;
                int decSW = dy << 1;
                while(y != y2) {
                    g.fillRect(x - thickness / 2, y - thickness / 2, thickness, thickness);
                    if(d >= 0) {
                        x += xAdvance;
                        d -= decSW;
                    }
                    d += incS;
                    y += yAdvance;
                }
            }
        }
    }

    /**
     * Rebuilds the back buffer from scratch in this order: background, road sections, the route
     * when found and allowed at this level, labels on top of the roads, then the scale bar and
     * legend. Needs initialize for bufferGraphics and updateViewport for the window.
     */
    public final void redraw() {
        bufferGraphics.setFont(smallFont);
        bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        bufferGraphics.setColor(WHITEFONT);
        bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
        drawRoadSegments(bufferGraphics);
        if(routeFound && levelConfig[currentLevel][8] == 1) drawRoute(bufferGraphics);
        drawLabels(bufferGraphics);
        drawScaleBar(buttonLayout[0], buttonLayout[1], bufferGraphics);
        drawLegend(bufferGraphics);
    }

    /**
     * Returns the GroupLoader.groups index whose anchor point is nearest to the map point by
     * Manhattan distance; the anchor is found from links[1] as a road index and a point index.
     * Ties keep the earlier group, and -1 means there are no groups. Every group must have at
     * least two links.
     */
    private static int findNearestRoad(int x, int y) {
        int closestRoadIndex = -1;
        int closestDist = 0x7fffffff;
        for(int i = 0; i < GroupLoader.groups.length; i++) {
            int nodeX = MainMidlet.allRoad.roadPoints[GroupLoader.groups[i].links[1][0]][2 * GroupLoader.groups[i].links[1][1]];
            int nodeY = MainMidlet.allRoad.roadPoints[GroupLoader.groups[i].links[1][0]][2 * GroupLoader.groups[i].links[1][1] + 1];
            int distance = Math.abs(x - nodeX) + Math.abs(y - nodeY);
            if(closestDist > distance) {
                closestDist = distance;
                closestRoadIndex = i;
            }
        }
        return closestRoadIndex;
    }

    /**
     * Dijkstra search over GroupLoader.groups from startRoadIndex; edges join groups that share a
     * road, and relaxEdge sets their costs. Each round relaxes every unvisited group from the last
     * settled one, then settles the cheapest unvisited group. The search stops when the end is
     * settled or nothing reachable is left. The visited flags on the shared groups are reset
     * first.
     */
    private void computeRoute() {
        routeDistances = null;
        routeDistances = new int[GroupLoader.groups.length];
        routePrevious = null;
        routePrevious = new int[GroupLoader.groups.length][4];
        for(int i = 0; i < GroupLoader.groups.length; i++) {
            routePrevious[i][0] = -1;
            routeDistances[i] = 0x7fffffff;
            GroupLoader.groups[i].visited = false;
        }

        int minimumNodeIndex = startRoadIndex;
        routeDistances[startRoadIndex] = 0;
        GroupLoader.groups[startRoadIndex].visited = true;
        do {
            for(int toIndex = 0; toIndex < GroupLoader.groups.length; toIndex++) {
                if(!GroupLoader.groups[toIndex].visited) relaxEdge(minimumNodeIndex, toIndex);
            }

            minimumNodeIndex = findMinDistanceNode();
            // findMinDistanceNode skips unreached groups, so -1 means the end cannot be reached.
            if(minimumNodeIndex == -1) {
                break;
            }
            GroupLoader.groups[minimumNodeIndex].visited = true;
        } while(minimumNodeIndex != endRoadIndex);

        // routeNotFound tells of this search only.
        routeNotFound = minimumNodeIndex == -1 ? 1 : 0;
    }

    /**
     * Cost from group fromIndex to group toIndex along a road both list in their links, walked
     * point by point. If several roads are shared, the last match found while scanning fromIndex's
     * links is used; no shared road means no edge. Updates routeDistances and routePrevious when
     * the path through fromIndex is cheaper.
     */
    private void relaxEdge(int fromIndex, int toIndex) {
        int shareSegmentIndex = -1;
        int fromPointIndex = 0;
        int toPointIndex = 0;
        int newSum = 0;
        if(fromIndex == toIndex) return;
        for(int i = 0; i < GroupLoader.groups[fromIndex].links.length; i++) {
            for(int j = 0; j < GroupLoader.groups[toIndex].links.length; j++) {
                if(GroupLoader.groups[fromIndex].links[i][0] != GroupLoader.groups[toIndex].links[j][0]) continue;
                shareSegmentIndex = GroupLoader.groups[fromIndex].links[i][0];
                fromPointIndex = GroupLoader.groups[fromIndex].links[i][1];
                toPointIndex = GroupLoader.groups[toIndex].links[j][1];
                break;
            }

        }

        if(shareSegmentIndex == -1) return;
        int pointIndex = fromPointIndex;
        // Each step costs its Manhattan length times a weight; a step of 30 + 40 = 70 units with
        // weight 2 adds 140.
        for(int i = 0; i < Math.abs(fromPointIndex - toPointIndex); i++) {
            int nextPointIndex;
            if(fromPointIndex > toPointIndex) nextPointIndex = pointIndex - 1;
            else nextPointIndex = pointIndex + 1;
            int stepWeight = -1;
            // Find a section of this road whose point range contains both points and whose
            // start-to-end direction agrees with the step, then take the weight from its traffic
            // record. The range test compares each bound minus one with the 0-based point indexes.
            // Sections without a record keep the search going, and no match leaves the weight at
            // 1.
            for(int j = 0; j < MainMidlet.roadSectNum; j++) {
                if(shareSegmentIndex != MainMidlet.segMentIndex[j]) continue;
                int lowerBound = MainMidlet.roadCrunodeStart[j] <= MainMidlet.roadCrunodeEnd[j] ? MainMidlet.roadCrunodeStart[j] : MainMidlet.roadCrunodeEnd[j];
                int upperBound = MainMidlet.roadCrunodeStart[j] >= MainMidlet.roadCrunodeEnd[j] ? MainMidlet.roadCrunodeStart[j] : MainMidlet.roadCrunodeEnd[j];
                if(pointIndex >= lowerBound - 1 && pointIndex <= upperBound - 1 && nextPointIndex >= lowerBound - 1 && nextPointIndex <= upperBound - 1 && (MainMidlet.roadCrunodeStart[j] - MainMidlet.roadCrunodeEnd[j]) * (pointIndex - nextPointIndex) >= 0) {
                    stepWeight = -1;
                    for(int k = 0; k < MainMidlet.trafficNum; k++) {
                        if(MainMidlet.segMentID[j] == TrafficParser.records[k].roadId || MainMidlet.segMentID[j] - 10000 == TrafficParser.records[k].roadId) {
                            stepWeight = trafficLevelOf(k, j);
                            break;
                        }
                    }

                    if(stepWeight != -1) break;
                }
            }

            if(stepWeight == -1) stepWeight = 1;
            // Travel against a one-way stretch: SingleSegmentId gives its two point indexes. If
            // the overall direction from fromPointIndex to toPointIndex opposes them and the
            // ranges overlap, the weight becomes 50.
            for(int j = 0; j < MainMidlet.SingleId.length; j++) {
                if(shareSegmentIndex != MainMidlet.SingleId[j]) continue;
                int state = (MainMidlet.SingleSegmentId[j][0] - MainMidlet.SingleSegmentId[j][1]) * (fromPointIndex - toPointIndex);
                int min = MainMidlet.SingleSegmentId[j][0] <= MainMidlet.SingleSegmentId[j][1] ? MainMidlet.SingleSegmentId[j][0] : MainMidlet.SingleSegmentId[j][1];
                int max = MainMidlet.SingleSegmentId[j][0] >= MainMidlet.SingleSegmentId[j][1] ? MainMidlet.SingleSegmentId[j][0] : MainMidlet.SingleSegmentId[j][1];
                if(state < 0 && ((fromPointIndex <= toPointIndex ? fromPointIndex : toPointIndex) < max && (fromPointIndex > toPointIndex ? fromPointIndex : toPointIndex) > min)) stepWeight = 50;
            }

            int x1 = MainMidlet.allRoad.roadPoints[shareSegmentIndex][2 * pointIndex];
            int x2 = MainMidlet.allRoad.roadPoints[shareSegmentIndex][2 * nextPointIndex];
            int y1 = MainMidlet.allRoad.roadPoints[shareSegmentIndex][2 * pointIndex + 1];
            int y2 = MainMidlet.allRoad.roadPoints[shareSegmentIndex][2 * nextPointIndex + 1];
            int distance = Math.abs(x1 - x2) + Math.abs(y1 - y2);
            newSum += distance * stepWeight;
            if(pointIndex < nextPointIndex) pointIndex++;
            else pointIndex--;
        }

        // routeDistances[fromIndex] is finite here, because fromIndex is the start or a group
        // chosen by findMinDistanceNode.
        if(routeDistances[toIndex] > newSum + routeDistances[fromIndex]) {
            routePrevious[toIndex][0] = fromIndex;
            routePrevious[toIndex][1] = shareSegmentIndex;
            routePrevious[toIndex][2] = toPointIndex;
            routePrevious[toIndex][3] = fromPointIndex;
            routeDistances[toIndex] = newSum + routeDistances[fromIndex];
        }
    }

    /**
     * Returns the unvisited group with the smallest distance, or -1; the comparison is strict, so
     * entries still at 0x7fffffff are never chosen.
     */
    private int findMinDistanceNode() {
        int minimumNodeIndex = -1;
        int minimumDistance = 0x7fffffff;
        for(int i = 0; i < GroupLoader.groups.length; i++) {
            if(!GroupLoader.groups[i].visited && routeDistances[i] < minimumDistance) {
                minimumNodeIndex = i;
                minimumDistance = routeDistances[i];
            }
        }
        return minimumNodeIndex;
    }

    /**
     * Weight for traffic record i on section j. A section id 10000 above the record's roadId reads
     * backwardColor, and an equal id reads forwardColor. Purple gives 4, orange gives 2 and
     * anything else gives 1. The result is -1 only when neither id matches, and relaxEdge checks
     * for a match before calling.
     */
    private static int trafficLevelOf(int i, int j) {
        int trafficLevel = -1;
        int col = 0;
        if(MainMidlet.segMentID[j] - 10000 == TrafficParser.records[i].roadId) {
            col = TrafficParser.records[i].backwardColor;
            if(col == PURPLEFONT) trafficLevel = 4; else if(col == ORANGEFONT3) trafficLevel = 2; else if(col == GREENFONT3 || col == BLUEFONT) trafficLevel = 1; else trafficLevel = 1;
        }
        if(MainMidlet.segMentID[j] == TrafficParser.records[i].roadId) {
            col = TrafficParser.records[i].forwardColor;
            if(col == PURPLEFONT) trafficLevel = 4; else if(col == ORANGEFONT3) trafficLevel = 2; else if(col == GREENFONT3 || col == BLUEFONT) trafficLevel = 1; else trafficLevel = 1;
        }
        return trafficLevel;
    }

    /**
     * Walks routePrevious back from the end snapshot, drawing each hop's point range on its shared
     * road as 5-pixel lines. It stops at the start snapshot or at a group with no predecessor.
     * Requires a computeRoute that used these snapshots; redraw calls it only when routeFound is
     * set.
     */
    private void drawRoute(Graphics g) {
        int currIndex = endRoadSnapshot;
        int segmentIndex;
        int startClusterSegmentIndex;
        int endClusterSegmentIndex;
        g.setColor(16515583);
        do {
            segmentIndex = routePrevious[currIndex][1];
            startClusterSegmentIndex = routePrevious[currIndex][2];
            endClusterSegmentIndex = routePrevious[currIndex][3];
            int startIndex = startClusterSegmentIndex > endClusterSegmentIndex ? endClusterSegmentIndex : startClusterSegmentIndex;
            int endIndex = startClusterSegmentIndex < endClusterSegmentIndex ? endClusterSegmentIndex : startClusterSegmentIndex;
            for(int k = startIndex; k < endIndex; k++) {
                mapToPixel(MainMidlet.allRoad.roadPoints[segmentIndex][2 * k], MainMidlet.allRoad.roadPoints[segmentIndex][2 * k + 1]);
                int x1 = worldX - viewBounds[0];
                int y1 = worldY - viewBounds[1];
                mapToPixel(MainMidlet.allRoad.roadPoints[segmentIndex][2 * (k + 1)], MainMidlet.allRoad.roadPoints[segmentIndex][2 * (k + 1) + 1]);
                int x2 = worldX - viewBounds[0];
                int y2 = worldY - viewBounds[1];
                drawThickLine(x1, y1, x2, y2, 5, g);
            }

            currIndex = routePrevious[currIndex][0];
        } while(currIndex != startRoadSnapshot && currIndex != -1);
        System.out.println("\n-------------drawNavigate------------------");
    }

    /**
     * Fills, in its traffic colour, every road section whose level fits this zoom and whose
     * bounding box meets viewWorldBounds.
     */
    private void drawRoadSegments(Graphics g) {
        int polygonVertexIndex = 0;
        int count = MainMidlet.roadSectNum;
        // New traffic data rebuilds segmentColors. Each section defaults to BLUEFONT, the legend's
        // no-data colour, then takes the first record whose roadId equals its id (forward colour)
        // or its id minus 10000 (backward colour). segmentColors is built only here, so the first
        // redraw needs TrafficParser.ready set.
        if(TrafficParser.ready) {
            segmentColors = null;
            segmentColors = new int[count];
        }
        for(int i = 0; i < count; i++) {
            int roadId = MainMidlet.segMentID[i];
            int segmentIndex = MainMidlet.segMentIndex[i];
            int trafficRecordCount = TrafficParser.records.length;
            if(TrafficParser.ready) {
                segmentColors[i] = BLUEFONT;
                for(int i1 = 0; i1 < trafficRecordCount; i1++) {
                    if(roadId == TrafficParser.records[i1].roadId) {
                        segmentColors[i] = TrafficParser.records[i1].forwardColor;
                        break;
                    }
                    if(roadId - 10000 == TrafficParser.records[i1].roadId) {
                        segmentColors[i] = TrafficParser.records[i1].backwardColor;
                        break;
                    }
                }

            }
            // Only sections whose road level is at most column 1 of the level row are drawn, so
            // levels 0 and 1 leave out road levels 4 and 5.
            byte zoomLevel = roadMap.roadLevels[segmentIndex];
            if(zoomLevel <= levelConfig[currentLevel][1]) {
                // limitPoint[i] selects vertices of the section; the test treats (x1, y1) as its
                // minimum corner and (x2, y2) as its maximum corner and checks them for overlap
                // with the visible range.
                int x1 = MainMidlet.segmentPoint[i][2 * MainMidlet.limitPoint[i][0]];
                int y1 = MainMidlet.segmentPoint[i][2 * MainMidlet.limitPoint[i][1] + 1];
                int x2 = MainMidlet.segmentPoint[i][2 * MainMidlet.limitPoint[i][2]];
                int y2 = MainMidlet.segmentPoint[i][2 * MainMidlet.limitPoint[i][3] + 1];
                if(x1 <= viewWorldBounds[2] && y1 <= viewWorldBounds[3] && x2 >= viewWorldBounds[0] && y2 >= viewWorldBounds[1]) {
                    // In popup mode, record the section index for findSegmentAt.
                    if(viewState == 2) selectedSegments.addElement(i + "");
                    int screenPoints[][] = new int[5][2];
                    for(polygonVertexIndex = 0; polygonVertexIndex < 4; polygonVertexIndex++) {
                        // 第polygonVertexIndex个点的x坐标为MainMidlet.segmentPoint[i][2 * polygonVertexIndex]，y坐标为MainMidlet.segmentPoint[i][2 * polygonVertexIndex + 1]
                        mapToPixel(MainMidlet.segmentPoint[i][2 * polygonVertexIndex], MainMidlet.segmentPoint[i][2 * polygonVertexIndex + 1]);
                        screenPoints[polygonVertexIndex][0] = worldX - viewBounds[0];
                        screenPoints[polygonVertexIndex][1] = worldY - viewBounds[1];
                        screenPoints[polygonVertexIndex] = centerPoint(screenPoints[polygonVertexIndex]);
                    }

                    // Fifth vertex repeats the first so fillSegmentPolygon's fan can detect the
                    // closing point.
                    screenPoints[polygonVertexIndex][0] = screenPoints[0][0];
                    screenPoints[polygonVertexIndex][1] = screenPoints[0][1];
                    fillSegmentPolygon(screenPoints, segmentColors[i], g);
                }
            }
        }

        // Clearing the flag keeps this colour table until new traffic data arrives.
        TrafficParser.ready = false;
    }

    /**
     * Places POI i's name label at its first point. The point must be inside the visible x range
     * and not under the minimum y. The label box, nameLength glyphs wide and 12 pixels high, must
     * fit inside the canvas with a positive top-left corner. On success the box goes into the
     * label fields and 0 is returned; otherwise -1.
     */
    private int layoutPioLabel(int i) {
        int return_state = -1;
        int nameLength = 0;
        int temp_1 = 0;
        int temp_2 = 0;
        int temp_3 = 0;
        int temp_4 = 0;
        int temp_5 = 0;
        int sc_points[] = new int[2];
        int pointX = MainMidlet.allPio[i].points[0][0];
        int pointY = MainMidlet.allPio[i].points[0][1];
        if(pointX < viewWorldBounds[0] || pointX >= viewWorldBounds[2] || pointY < viewWorldBounds[1] || temp_5 >= viewWorldBounds[3]) {
            return_state = -1;
            return return_state;
        }
        mapToPixel(pointX, pointY);
        sc_points[0] = worldX - viewBounds[0];
        sc_points[1] = worldY - viewBounds[1];
        sc_points = centerPoint(sc_points);
        temp_1 = sc_points[0];
        temp_2 = sc_points[1];
        nameLength = MainMidlet.allPio[i].nameLength;
        temp_3 = sc_points[0] + nameLength * iconSize;
        temp_4 = sc_points[1] + iconSize;
        if(temp_1 > 0 && temp_1 < canvasWidth - nameLength * iconSize && temp_2 > 0 && temp_2 < canvasHeight - iconSize) {
            labelLeft = temp_1;
            labelTop = temp_2;
            labelRight = temp_3;
            labelBottom = temp_4;
            return_state = 0;
        }
        return return_state;
    }

    /**
     * Places road i's name at the first of its points that is visible and leaves room for the
     * whole label on the canvas. The road's overall extent picks the direction: wider than tall
     * runs the text across, otherwise down. A road spanning 500 by 200 map units with 4 glyphs
     * gets a 48 by 12 box. Returns 0 with the box in the label fields, or -1.
     */
    private int layoutRoadLabel(int i) {
        int return_state = -1;
        int nameLength = 0;
        int temp_1 = 0;
        int temp_2 = 0;
        int temp_3 = 0;
        int temp_4 = 0;
        int temp_5 = 0;
        int temp_6 = 0;
        int temp_7 = 0;
        int sc_points[] = new int[2];
        for(int i1 = 0; i1 < MainMidlet.allRoad.roadPoints[i].length / 2; i1++) {
            int pointX = MainMidlet.allRoad.roadPoints[i][2 * i1];
            int pointY = MainMidlet.allRoad.roadPoints[i][2 * i1 + 1];
            if(pointX < viewWorldBounds[0] || pointX >= viewWorldBounds[2] || pointY < viewWorldBounds[1] || temp_4 >= viewWorldBounds[3]) {
                return_state = -1;
                continue;
            }
            mapToPixel(pointX, pointY);
            sc_points[0] = worldX - viewBounds[0];
            sc_points[1] = worldY - viewBounds[1];
            sc_points = centerPoint(sc_points);
            temp_1 = sc_points[0];
            temp_2 = sc_points[1];
            pointX = Math.abs(MainMidlet.allRoad.roadPoints[i][2 * (MainMidlet.allRoad.roadPoints[i].length / 2 - 1)] - MainMidlet.allRoad.roadPoints[i][0]);
            pointY = Math.abs(MainMidlet.allRoad.roadPoints[i][2 * (MainMidlet.allRoad.roadPoints[i].length / 2 - 1) + 1] - MainMidlet.allRoad.roadPoints[i][1]);
            if(pointX > pointY) labelOrientation = 0; else labelOrientation = 1;
            // The length byte is read as unsigned.
            int glyphCount = MainMidlet.allRoad.nameLengths[i] & 0xFF;
            if(labelOrientation == 0) {
                temp_5 = canvasWidth - glyphCount * iconSize;
                temp_6 = canvasHeight - iconSize;
                temp_3 = sc_points[0] + glyphCount * iconSize;
                temp_4 = sc_points[1] + iconSize;
                if(temp_1 > 0 && temp_1 < temp_5 && temp_2 > 0 && temp_2 < temp_6) {
                    labelLeft = temp_1;
                    labelTop = temp_2;
                    labelRight = temp_3;
                    labelBottom = temp_4;
                    return_state = 0;
                    break;
                }
            } else {
                temp_5 = canvasWidth - iconSize;
                temp_6 = canvasHeight - glyphCount * iconSize;
                temp_3 = sc_points[0] + iconSize;
                temp_4 = sc_points[1] + glyphCount * iconSize;
                if(temp_1 > 0 && temp_1 < temp_5 && temp_2 > 0 && temp_2 < temp_6) {
                    labelLeft = temp_1;
                    labelTop = temp_2;
                    labelRight = temp_3;
                    labelBottom = temp_4;
                    return_state = 0;
                    break;
                }
            }
        }
        return return_state;
    }

    /**
     * Marks a placed label's box as occupied for the rest of this drawLabels pass.
     */
    private void recordLabelRect(int left, int top, int right, int bottom) {
        String s = "";
        try {
            s = s + left + "|";
            s = s + top + "|";
            s = s + right + "|";
            s = s + bottom;
            occupiedLabelRects.addElement(s);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns -1 if the box overlaps any recorded box, else 0. The tests are strict, so boxes that
     * only touch are allowed: against 10|10|58|22 a box starting at x 58 passes. A record that
     * fails to parse counts as an overlap.
     */
    private int checkLabelOverlap(int l, int t, int r, int b) {
        int return_state = 0;
        String s = null;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int op_1 = 0;
        String A = "";
        String B = "";
        String C = "";
        String D4 = "";
        try {
            int count = occupiedLabelRects.size();
            for(int i = 0; i < count; i++) {
                int op_2 = 0;
                String str = "";
                s = (String)occupiedLabelRects.elementAt(i);
                op_1 = s.indexOf("|");
                str = s.substring(0, op_1);
                A = str;
                s = s.substring(op_1 + 1, s.length());
                op_1 = s.indexOf("|");
                str = s.substring(0, op_1);
                B = str;
                s = s.substring(op_1 + 1, s.length());
                op_1 = s.indexOf("|");
                str = s.substring(0, op_1);
                C = str;
                s = s.substring(op_1 + 1, s.length());
                str = s.substring(0, s.length());
                D4 = str;
                left = Integer.parseInt(A);
                top = Integer.parseInt(B);
                right = Integer.parseInt(C);
                bottom = Integer.parseInt(D4);
                if(l < right && t < bottom && r > left && b > top) {
                    return_state = -1;
                    break;
                }
            }

        }
        catch(Exception ex) {
            return_state = -1;
            ex.printStackTrace();
        }
        return return_state;
    }

    /**
     * Road names are placed before POI names, so roads win space that both want. Each label is
     * drawn only if its layout fits and it overlaps no earlier label. POI labels, each with a
     * 4-pixel marker, appear only at levels where column 12 is set.
     */
    private void drawLabels(Graphics g) {
        for(int i = 0; i < roadCount; i++) {
            // The label column is roadLevels[i]+6, so road level bytes must stay within 0..8 to
            // stay inside a 15-column row. Column 7 is set at every level, so byte-1 roads are
            // labelled at every zoom.
            if(levelConfig[currentLevel][roadMap.roadLevels[i] + 6] == 1 && layoutRoadLabel(i) == 0 && checkLabelOverlap(labelLeft, labelTop, labelRight, labelBottom) == 0) {
                recordLabelRect(labelLeft, labelTop, labelRight, labelBottom);
                drawCharString(labelLeft, labelTop, roadMap.nameGlyphs[i], labelOrientation, 0, g, labelColor);
            }
        }

        for(int i = 0; i < pioCount; i++) {
            if(levelConfig[currentLevel][12] == 1 && layoutPioLabel(i) == 0 && checkLabelOverlap(labelLeft, labelTop, labelRight, labelBottom) == 0) {
                recordLabelRect(labelLeft, labelTop, labelRight, labelBottom);
                g.setColor(911359);
                g.fillRect(labelLeft, labelTop, 4, 4);
                drawCharString(labelLeft, labelTop, MainMidlet.allPio[i].nameChars, 0, 0, g, labelColor);
            }
        }

        // Emptied so the next redraw starts with all space free.
        occupiedLabelRects.removeAllElements();
    }

    /**
     * Draws the colour key in the lower right: four 44 by 14 swatches stacked 15 pixels apart.
     * From bottom to top they show no data, slow, congested and clear, in the same colours that
     * the traffic table and trafficLevelOf compare against.
     */
    private void drawLegend(Graphics g) {
        int ROUTE_CHINESE = canvasWidth - 50;
        g.setColor(BORDERCOLOR);
        g.drawRect(ROUTE_CHINESE - 1, canvasHeight - 87, 45, 60);
        g.setColor(BORDERCOLOR);
        g.drawLine(ROUTE_CHINESE - 1, canvasHeight - 42, ROUTE_CHINESE - 1 + 45, canvasHeight - 42);
        g.setColor(BLUEFONT);
        g.fillRect(ROUTE_CHINESE, canvasHeight - 41, 44, 14);
        g.setColor(BORDERCOLOR);
        g.drawLine(ROUTE_CHINESE - 1, canvasHeight - 57, ROUTE_CHINESE - 1 + 45, canvasHeight - 57);
        g.setColor(ORANGEFONT3);
        g.fillRect(ROUTE_CHINESE, canvasHeight - 41 - 15, 44, 14);
        g.setColor(BORDERCOLOR);
        g.drawLine(ROUTE_CHINESE - 1, canvasHeight - 72, ROUTE_CHINESE - 1 + 45, canvasHeight - 72);
        g.setColor(PURPLEFONT);
        g.fillRect(ROUTE_CHINESE, canvasHeight - 41 - 30, 44, 14);
        g.setColor(BORDERCOLOR);
        g.setColor(GREENFONT3);
        g.fillRect(ROUTE_CHINESE, canvasHeight - 86, 44, 14);
        MainMidlet.outStr(ROUTE_CHINESE + 1, canvasHeight - 40, 3, MainMidlet.indexInFont("无数据"), 0, g, 0);
        MainMidlet.outStr(ROUTE_CHINESE + 1, canvasHeight - 55, 3, MainMidlet.indexInFont("缓行"), 0, g, 0);
        MainMidlet.outStr(ROUTE_CHINESE + 1, canvasHeight - 70, 3, MainMidlet.indexInFont("拥堵"), 0, g, 0);
        MainMidlet.outStr(ROUTE_CHINESE + 1, canvasHeight - 85, 3, MainMidlet.indexInFont("畅通"), 0, g, 0);
    }

    /**
     * Ignores its arguments: it centres the bar horizontally, puts it 50 pixels above the canvas
     * bottom and writes both values into buttonLayout so pointerPressed hits match. The length is
     * levelCount boxes plus levelCount+1 gaps; with gap 10 and box width 3 that is 75, and on a
     * 240-wide canvas x is 67. Level 4 is the leftmost box, beside the plus button, and level 0 is
     * the rightmost, beside the minus button.
     */
    private void drawScaleBar(int start_x, int start_y, Graphics g) {
        int barLength = levelCount * buttonLayout[3] + (levelCount + 1) * buttonLayout[2];
        start_x = buttonLayout[0] = (canvasWidth - barLength - 30) / 2;
        start_y = buttonLayout[1] = canvasHeight - 50;
        for(int i = 0; i < levelCount; i++) {
            g.setColor(0);
            g.drawRect(start_x + 1 + 15 + (i + 1) * buttonLayout[2] + i * buttonLayout[3], start_y + 2, buttonLayout[3], buttonLayout[4]);
            g.setColor(0xffffff);
            g.fillRect(start_x + 2 + 15 + (i + 1) * buttonLayout[2] + i * buttonLayout[3], start_y + 3, buttonLayout[3] - 1, buttonLayout[4] - 1);
        }

        g.setColor(0);
        g.drawLine(start_x + 15, start_y + 6, start_x + 16 + barLength, start_y + 6);
        g.drawLine(start_x + 15, start_y + 10, start_x + 16 + barLength, start_y + 10);
        g.setColor(0xffffff);
        g.fillRect(start_x + 16, start_y + 7, barLength, 3);
        g.setColor(0xff00ff);
        // The highlight goes on box levelCount - currentLevel - 1, so level 3 marks box 1.
        g.drawRect(start_x + (levelCount - currentLevel) * buttonLayout[2] + 15 + (levelCount - currentLevel - 1) * buttonLayout[3] + 1, start_y + 1, buttonLayout[3] + 1, buttonLayout[4] + 2);
        g.setColor(0);
        g.drawRect(start_x, start_y, 15, 15);
        g.drawRect(start_x + barLength + 15, start_y, 15, 15);
        g.setColor(0xffffff);
        g.setColor(0);
        g.drawLine(start_x + 2, start_y + 7, start_x + 12, start_y + 7);
        g.drawLine(start_x + 7, start_y + 2, start_x + 7, start_y + 13);
        g.drawLine(start_x + 15 + barLength + 2, start_y + 7, start_x + 15 + barLength + 12, start_y + 7);
    }

    /**
     * Draws glyph i, counted from 1, of the 12-pixel font. Each glyph takes 24 bytes, and each row
     * is the 8 bits of one byte plus the high 4 bits of the next, leftmost pixel first. Row bytes
     * 0xF0 and 0x30 give 0xF03, which lights columns 0 to 3, 10 and 11.
     */
    private static void drawFont12Char(Graphics g, int start_x, int start_y, int i, int col) {
        g.setColor(col);
        for(int i2 = 0; i2 < 12; i2++) {
            int temp = MainMidlet.font12[(i - 1) * 24 + i2 * 2] & 0xff;
            temp <<= 4;
            temp += (MainMidlet.font12[(i - 1) * 24 + i2 * 2 + 1] & 0xff) >> 4;
            for(int i1 = 0; i1 < 12; i1++) {
                if((temp & 0x800 >> i1) == 2048 >> i1) g.drawLine(start_x + i1, start_y + i2, start_x + i1, start_y + i2);
            }

        }

    }

    /**
     * The 16-pixel font works the same way: 32 bytes per glyph, two bytes per row, bit 7 of each
     * byte leftmost.
     */
    private static void drawFont16Char(Graphics g, int start_x, int start_y, int i, int col) {
        g.setColor(col);
        for(int i3 = 0; i3 < 16; i3++) {
            for(int i2 = 0; i2 < 16; i2++) {
                int temp = MainMidlet.font16[(i - 1) * 32 + i3 * 2 + i2 / 8] & 0xff;
                if((temp & 0x80 >> i2 % 8) == 128 >> i2 % 8) g.drawLine(start_x + i2, start_y + i3, start_x + i2, start_y + i3);
                g.drawString("nothing16", start_y, start_y, Graphics.TOP | Graphics.LEFT);
            }

        }

    }

    /**
     * Uses the 12-pixel font for font_libSel 0 and the 16-pixel font otherwise.
     */
    private void drawCharSprite(int start_x, int start_y, int i, int font_libSel, Graphics g, int col) {
        if(font_libSel == 0) drawFont12Char(g, start_x, start_y, i, col); else drawFont16Char(g, start_x, start_y, i, col);
    }

    /**
     * Draws the glyph indexes in el one cell apart, across for orientation 0 and down otherwise,
     * stopping at a 0 entry or at the end of the array.
     */
    private void drawCharString(int start_x, int start_y, int el[], int orientation, int font_libSel, Graphics g, int col) {
        int font_size = 0;
        if(font_libSel == 0) font_size = 12; else font_size = 16;
        if(orientation == 0) {
            for(int i = 0; i < el.length; i++) {
                if(el[i] == 0) break;
                drawCharSprite(start_x + i * font_size, start_y, el[i], font_libSel, g, col);
            }

        } else {
            for(int i = 0; i < el.length; i++) {
                if(el[i] == 0) break;
                drawCharSprite(start_x, start_y + i * font_size, el[i], font_libSel, g, col);
            }

        }
    }

    /**
     * A release above the scale bar in browse or cursor mode counts as a swipe when it moved more
     * than 5 pixels from the recorded press along its dominant axis. The view then pans a quarter
     * screen against the finger, so dragging left shows more of the map to the right.
     */
    public final void pointerReleased(int x, int y) {
        if(y < buttonLayout[1] - 10 && (viewState == 0 || viewState == 1)) {
            if(Math.abs(x - lastPointerX) > Math.abs(y - lastPointerY)) {
                if(Math.abs(x - lastPointerX) > 5) {
                    if(x < lastPointerX) panViewStep(1, 0); else panViewStep(-1, 0);
                }
            } else if(Math.abs(y - lastPointerY) > 5) if(y > lastPointerY) panViewStep(0, -1); else panViewStep(0, 1);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Handles a tap in this order: menu rows, then the top-right area that restarts
     * HeartbeatTimer, then the soft key and zoom-in zones in the bottom bar. After that it checks
     * a popup row or the scale bar's plus and minus buttons, and otherwise records the press for
     * swipe detection.
     */
    public final void pointerPressed(int x, int y) {
        cursorVisible = false;
        if(menuState == 1) {
            // Menu hit zones are row-height bands stacked upward from menuLayout[1], with index 0
            // lowest.
            for(int i = 0; i < menuItemCount; i++) if(x > menuLayout[0] && x < menuLayout[2] + menuLayout[0] && y > menuLayout[1] - menuLayout[3] * (i + 1) && y < menuLayout[1] - menuLayout[3] * i) {
                handleMenuAction(i);
                break;
            }

        }
        if(x >= canvasWidth - 22 && x <= canvasWidth - 10 && y >= 5 && y <= 35) {
            HeartbeatTimer.stop();
            MainMidlet.midlet.getCurrent();
            HeartbeatTimer.start(0);
        }
        if(x > 0 && x < 40 && y > canvasHeight - bottomBarHeight) softLeftAction(); else
        if(x > canvasWidth - 40 && x < canvasWidth && y > canvasHeight - bottomBarHeight) softRightAction(); else
        if(x > canvasWidth / 2 - 24 && x < canvasWidth / 2 + 24 && y > canvasHeight - bottomBarHeight) {
            currentLevel++;
            if(currentLevel == levelCount) currentLevel = levelCount - 1;
            updateViewport();
            redraw();
            repaintPending = 0;
        }
        if(viewState != 0 && viewState != 1) {
            if(menuState == 2) {
                boolean shouldRepaint = false;
                // Popup rows are 15-pixel bands starting 15 pixels below the screen centre, where
                // drawTrafficPopup is drawn.
                if(x > MainMidlet.screenWidth / 2 && x < MainMidlet.screenWidth / 2 + 80 && y < MainMidlet.screenHeight / 2 + 15 + 15 && y > MainMidlet.screenHeight / 2 + 15) {
                    selectedOption = 0;
                    shouldRepaint = true;
                } else if(x > MainMidlet.screenWidth / 2 && x < MainMidlet.screenWidth / 2 + 80 && y < MainMidlet.screenHeight / 2 + 15 + 15 + 15 && y > MainMidlet.screenHeight / 2 + 15 + 15) {
                    selectedOption = 1;
                    shouldRepaint = true;
                } else if(x > MainMidlet.screenWidth / 2 && x < MainMidlet.screenWidth / 2 + 80 && y < MainMidlet.screenHeight / 2 + 15 + 15 + 15 + 15 && y > MainMidlet.screenHeight / 2 + 15 + 15 + 15) {
                    selectedOption = 2;
                    shouldRepaint = true;
                }
                if(shouldRepaint) {
                    previousDisplay = MainMidlet.midlet.getCurrent();
                    // Report parameters: user id, section id and traffic choice 1 to 3, handed to
                    // HttpRequest.
                    String s = "p1=" + MainMidlet.userId + "&p2=" + selectedSegment + "&p3=" + (selectedOption + 1);
                    selectedOption = 0;
                    new HttpRequest(4, s, previousDisplay);
                    menuState = 0;
                    viewState = 1;
                }
            }
        } else if(x < buttonLayout[0] + 20 && x > buttonLayout[0] - 10 && y > buttonLayout[1] - 10 && y < buttonLayout[1] + 20) {
            currentLevel++;
            if(currentLevel == levelCount) currentLevel = levelCount - 1;
            updateViewport();
            redraw();
        } else if(x < buttonLayout[0] + 35 + levelCount * buttonLayout[3] + (levelCount + 1) * buttonLayout[2] && x > buttonLayout[0] + 15 - 5 + levelCount * buttonLayout[3] + (levelCount + 1) * buttonLayout[2] && y > buttonLayout[1] - 10 && y < buttonLayout[1] + 20) {
            currentLevel--;
            if(currentLevel == -1) currentLevel = 0;
            updateViewport();
            redraw();
            repaintPending = 0;
        } else {
            lastPointerX = x;
            lastPointerY = y;
        }
    }

    /**
     * Opens the menu, turning popup mode into browse mode, or runs the highlighted row when the
     * menu is already open.
     */
    private void softLeftAction() {
        cursorVisible = false;
        if(menuState == 0) {
            menuState = 1;
            if(viewState == 2) viewState = 0;
        } else if(menuState == 1) handleMenuAction(selectedMenuIndex);
    }

    /**
     * With no menu it zooms out. With the menu open it closes it and turns popup mode back into
     * cursor mode. With the popup open it returns to cursor mode.
     */
    private void softRightAction() {
        cursorVisible = false;
        if(menuState == 0) {
            currentLevel--;
            if(currentLevel == -1) currentLevel = 0;
            updateViewport();
            redraw();
        } else if(menuState == 1) {
            if(viewState == 1 || viewState == 2) if(viewState == 2) viewState = 1;
            menuState = 0;
            updateViewport();
            redraw();
        }
        if(menuState == 2) {
            menuState = 0;
            viewState = 1;
            updateViewport();
            redraw();
        }
        if(routeMode == 1) {
            updateViewport();
            redraw();
        }
    }

    /**
     * Moves the view centre by dx or dy pixels at the current zoom, clamped so the centre stays
     * half a screen from the map edges, then rebuilds the view. Only one axis moves per call. With
     * tileSize 16 and ul_x 4000 (pixel 250), dx 50 gives pixel 300 and ul_x 4800.
     */
    private void panView(int dx, int dy) {
        mapToPixel(ul_x, ul_y);
        int newXPos = worldX;
        int newYPos = worldY;
        if(dy == 0) {
            newXPos += dx;
            if(newXPos < canvasWidth / 2) newXPos = canvasWidth / 2;
            if(newXPos > worldWidth - canvasWidth / 2) newXPos = worldWidth - canvasWidth / 2;
            // Only worldX is read from this conversion, so the y argument does not matter.
            pixelToMap(newXPos, 0);
            ul_x = worldX;
        } else if(dx == 0) {
            newYPos += dy;
            if(newYPos < mapHeight / 2) newYPos = mapHeight / 2;
            if(newYPos > worldHeight - mapHeight / 2) newYPos = worldHeight - mapHeight / 2;
            pixelToMap(0, newYPos);
            ul_y = worldY;
        }
        updateViewport();
        redraw();
    }

    /**
     * Like panView, but each unit of dx or dy steps a quarter of the canvas width or map height,
     * which is 60 pixels on a 240-wide canvas.
     */
    private void panViewStep(int dx, int dy) {
        mapToPixel(ul_x, ul_y);
        int newXPos = worldX;
        int newYPos = worldY;
        if(dy == 0) {
            newXPos += (canvasWidth / 4) * dx;
            if(newXPos < canvasWidth / 2) newXPos = canvasWidth / 2;
            if(newXPos > worldWidth - canvasWidth / 2) newXPos = worldWidth - canvasWidth / 2;
            pixelToMap(newXPos, 0);
            ul_x = worldX;
        } else if(dx == 0) {
            newYPos += (mapHeight / 4) * dy;
            if(newYPos < mapHeight / 2) newYPos = mapHeight / 2;
            if(newYPos > worldHeight - mapHeight / 2) newYPos = worldHeight - mapHeight / 2;
            pixelToMap(0, newYPos);
            ul_y = worldY;
        }
        updateViewport();
        redraw();
    }

    /**
     * In cursor or route mode it moves 3 pixels if the key went down within the last second, else
     * panStep pixels. keyPressed stamps lastKeyTime just before calling, so a single press moves 3
     * pixels, and run() repeats with 50-pixel moves once the key has been held over a second.
     * Browse mode moves a quarter screen.
     */
    private void panLeft() {
        cursorVisible = false;
        if(viewState == 1 || routeMode == 1) {
            panningLeft = true;
            long interval = System.currentTimeMillis() - lastKeyTime;
            if(interval > 1000L) {
                panView(-1 * panStep, 0);
                repaint();
            } else {
                panView(-3, 0);
                repaint();
            }
        } else {
            panViewStep(-1, 0);
            repaint();
        }
    }

    /**
     * Mirror of panLeft to the right; in browse mode the repaint comes from keyPressed.
     */
    private void panRight() {
        cursorVisible = false;
        if(routeMode == 1 || viewState == 1) {
            panningRight = true;
            long interval = System.currentTimeMillis() - lastKeyTime;
            if(interval > 1000L) {
                panView(panStep, 0);
                repaint();
            } else {
                panView(3, 0);
                repaint();
                return;
            }
        } else {
            panViewStep(1, 0);
        }
    }

    /**
     * Mirror of panLeft downward, with the same timing rule.
     */
    private void panDown() {
        cursorVisible = false;
        if(viewState == 1 || routeMode == 1) {
            panningDown = true;
            long interval = System.currentTimeMillis() - lastKeyTime;
            if(interval > 1000L) {
                panView(0, panStep);
                repaint();
            } else {
                panView(0, 3);
                repaint();
            }
        } else {
            panViewStep(0, 1);
        }
    }

    /**
     * Mirror of panLeft upward, with the same timing rule.
     */
    private void panUp() {
        cursorVisible = false;
        if(routeMode == 1 || viewState == 1) {
            panningUp = true;
            long interval = System.currentTimeMillis() - lastKeyTime;
            if(interval > 1000L) {
                panView(0, -1 * panStep);
                repaint();
            } else {
                panView(0, -3);
                repaint();
            }
        } else {
            panViewStep(0, -1);
        }
    }

    /**
     * Dispatches on KeyCodeMapper's action number. Actions 1 and 3 move the popup choice or the
     * menu highlight, both wrapping, or pan up and down. Actions 2 and 4 pan left and right, 18
     * and 19 are the soft keys, and 5 selects.
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
        switch(KeyCodeMapper.mapKeyToGameAction(keyCode)) {
        case 1:
            if(menuState == 2) {
                selectedOption--;
                if(selectedOption == -1) selectedOption = 2;
            } else if(menuState == 0) panUp(); else if(menuState == 1) {
                // Row indexes grow upward on screen, so action 1 moves the highlight up.
                selectedMenuIndex++;
                if(selectedMenuIndex == menuItemCount) selectedMenuIndex = 0;
            }
            break;

        case 3:
            if(menuState == 2) {
                selectedOption++;
                if(selectedOption == 3) selectedOption = 0;
            } else if(menuState == 0) panDown(); else if(menuState == 1) {
                selectedMenuIndex--;
                if(selectedMenuIndex == -1) selectedMenuIndex = menuItemCount - 1;
            }
            break;

        case 4:
            if(menuState == 2) break;
            panRight();
            break;

        case 2:
            if(menuState == 2) break;
            panLeft();
            break;

        case 18:
            softLeftAction();
            break;

        case 19:
            softRightAction();
            break;

        case 5:
            // Fire in the popup hands the report to HttpRequest and returns to cursor mode.
            if(menuState == 2) {
                previousDisplay = MainMidlet.midlet.getCurrent();
                String s = "p1=" + MainMidlet.userId + "&p2=" + selectedSegment + "&p3=" + (selectedOption + 1);
                new HttpRequest(4, s, previousDisplay);
                menuState = 0;
                viewState = 1;
                repaintPending = 1;
            }
            if(menuState == 1) handleMenuAction(selectedMenuIndex);
            // Fire with nothing else to do zooms in; repaintPending, set above or by
            // handleMenuAction, blocks the zoom for this press.
            if(menuState == 0) if(viewState != 2) if(repaintPending == 0) {
                currentLevel++;
                if(currentLevel == levelCount) currentLevel = levelCount - 1;
                updateViewport();
                redraw();
            }
            repaintPending = 0;
            break;
        }
        repaint();
    }

    /**
     * Ends hold-to-pan: clears holdReady and, in cursor or route mode, the flag for the released
     * direction. Releases with key codes 50 and 56, Canvas.KEY_NUM2 and KEY_NUM8, leave the up and
     * down flags set.
     */
    public final void keyReleased(int keyCode) {
        holdReady = false;
        if(viewState == 1 || routeMode == 1) {
            switch(KeyCodeMapper.mapKeyToGameAction(keyCode)) {
            case 1:
                if(keyCode != 50) panningUp = false;
                break;

            case 3:
                if(keyCode != 56) panningDown = false;
                break;

            case 2:
                panningLeft = false;
                break;

            case 4:
                panningRight = false;
                break;
            }
        }
        repaint();
    }

    /**
     * Polling loop for held keys that runs every 50 ms and never returns. While a panning flag is
     * set, it waits until 800 ms after the last key press, then queues the pan on the display
     * thread on each later tick.
     */
    public final void run() {
        long ct = 0L;
        do {
            // The else belongs to the inner if, so it runs when a flag is set and holdReady is
            // already true.
            if(panningLeft || panningRight || panningUp || panningDown) if(!holdReady) {
                ct = System.currentTimeMillis();
                long interval = ct - lastKeyTime;
                if(interval > 800L) holdReady = true;
            } else {
                // Pans on the event thread, in turn with the key events and paint
                MainMidlet.midlet.display.callSerially(new Runnable() {
                    public final void run() {
                        if(panningLeft) panLeft();
                        if(panningRight) panRight();
                        if(panningUp) panUp();
                        if(panningDown) panDown();
                    }
                });
            }
            try {
                Thread.sleep(50L);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        } while(true);
    }

    /**
     * Returns the segMentID of the first section in selectedSegments whose screen quad contains
     * (x, y); the quad is built the same way drawRoadSegments builds it. Returns -1 if there is no
     * match or the list is empty.
     */
    private int findSegmentAt(int x, int y) {
        int segmentId = -1;
        int count = selectedSegments.size();
        for(int i = 0; i < count; i++) {
            int i2 = Integer.parseInt((String)selectedSegments.elementAt(i));
            int realSegId = MainMidlet.segMentID[i2];
            int polygonVertexIndex;
            int screenPoints[][] = new int[5][2];
            for(polygonVertexIndex = 0; polygonVertexIndex < 4; polygonVertexIndex++) {
                mapToPixel(MainMidlet.segmentPoint[i2][2 * polygonVertexIndex], MainMidlet.segmentPoint[i2][2 * polygonVertexIndex + 1]);
                screenPoints[polygonVertexIndex][0] = worldX - viewBounds[0];
                screenPoints[polygonVertexIndex][1] = worldY - viewBounds[1];
                screenPoints[polygonVertexIndex] = centerPoint(screenPoints[polygonVertexIndex]);
            }

            screenPoints[polygonVertexIndex][0] = screenPoints[0][0];
            screenPoints[polygonVertexIndex][1] = screenPoints[0][1];
            if(hitTestSegment(x, y, screenPoints)) {
                segmentId = realSegId;
                break;
            }
        }

        return segmentId;
    }

    /**
     * Tests the fan triangles from points[0] up to the last index. For a 5-point quad these are
     * (0,1,2), (0,2,3) and (0,3,4); the last is degenerate because point 4 repeats point 0.
     */
    private boolean hitTestSegment(int x, int y, int points[][]) {
        boolean isFinishedDrawing = false;
        boolean segmentHit = false;
        int baseIndex = 1;
        int crntIndex = 2;
        int numPts = points.length;
        do
            if(!isFinishedDrawing) {
                int x1 = points[0][0];
                int y1 = points[0][1];
                int x2 = points[baseIndex][0];
                int y2 = points[baseIndex][1];
                int x3 = points[crntIndex][0];
                int y3 = points[crntIndex][1];
                baseIndex = crntIndex;
                crntIndex++;
                if(crntIndex >= numPts) isFinishedDrawing = true;
                // skip degenerate triangles with coinciding corners
                if((x1 == x2 && y1 == y2) || (x1 == x3 && y1 == y3) || (x2 == x3 && y2 == y3)) continue;
                if(isPointInTriangle(x1, y1, x2, y2, x3, y3, x, y)) {
                    segmentHit = true;
                    break;
                }
            } else {
                return segmentHit;
            }
        while(true);
        return segmentHit;
    }

    /**
     * Points on an edge count as inside because each test uses >= 0. For the triangle (0,0),
     * (10,0), (0,10) and the point (2,2), the three products are 2000, 2000 and 6000, so the point
     * is inside.
     */
    private static boolean isPointInTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int x, int y) {
        boolean ptIsInTri = false;
        // the point lies on the same side of each edge as the opposite corner
        if(((y2 - y1) * (x - x1) + (x1 - x2) * (y - y1)) * ((y2 - y1) * (x3 - x1) + (x1 - x2) * (y3 - y1)) >= 0
                && ((y3 - y1) * (x - x1) + (x1 - x3) * (y - y1)) * ((y3 - y1) * (x2 - x1) + (x1 - x3) * (y2 - y1)) >= 0
                && ((y3 - y2) * (x - x2) + (x2 - x3) * (y - y2)) * ((y3 - y2) * (x1 - x2) + (x2 - x3) * (y1 - y2)) >= 0) {
            ptIsInTri = true;
        }
        return ptIsInTri;
    }

    /**
     * Static accessors that the bulletin timer task uses to read and change the scroll state.
     */
    public static Graphics getScrollGraphics(RoadMapCanvas c) {
        return c.scrollGraphics;
    }

    public static Font getSmallFont() {
        return smallFont;
    }

    public static int getCharsPerScreen(RoadMapCanvas c) {
        return c.charsPerScreen;
    }

    public static int getScrollPos(RoadMapCanvas c) {
        return c.scrollPos;
    }

    /**
     * Advances by one and returns the value before the step; the timer ignores the result.
     */
    public static int nextScrollPos(RoadMapCanvas c) {
        return c.scrollPos++;
    }

    /**
     * Same post-increment for the start index of the scrolled text.
     */
    public static int nextScrollEnd(RoadMapCanvas c) {
        return c.scrollEnd++;
    }

    public static int getScrollEnd(RoadMapCanvas c) {
        return c.scrollEnd;
    }

    public static int setScrollPos(RoadMapCanvas c, int pos) {
        return c.scrollPos = pos;
    }

    public static int setScrollEnd(RoadMapCanvas c, int end) {
        return c.scrollEnd = end;
    }
}
