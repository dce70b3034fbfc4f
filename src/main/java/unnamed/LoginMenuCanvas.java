/*
 * Draws a full-screen start screen from shared AdCanvas images, with a two-row pop-up menu above
 * the left soft key whose rows open LoginForm and RegisterForm. Keys and taps both go through
 * toggleMenu, handleBack and activateItem, which share the menuOpen and selectedIndex state. paint
 * reads that state to pick the soft-key labels and to decide whether to draw the menu. Back with
 * the menu closed shows an exit alert, and its cancel replaces the screen with a new
 * LoginMenuCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

public final class LoginMenuCanvas extends Canvas {
    private String[] menuItems = { "\u767b\u5f55", "\u6ce8\u518c" };
    /**
     * The buttonLayout initialiser below reads canvasHeight, so these fields must stay declared
     * above it.
     */
    private int canvasWidth = MainMidlet.screenWidth;
    private int canvasHeight = MainMidlet.screenHeight;
    // x, y, width, item height, border colour, text colour, selected text colour
    private int[] buttonLayout = { 0, canvasHeight - 24, 70, 18, 5536004, 0, 16777215 };
    /**
     * Stays 0 until drawMenu first runs, so pointerPressed ignores row taps before the menu has
     * been painted.
     */
    private int menuCount = 0;
    private int selectedIndex = 0;
    private boolean menuOpen = false;
    private Image normalIcon = null;
    private Image selectedIcon = null;
    private Alert exitAlert = null;

    public LoginMenuCanvas() {
        super();
        setFullScreenMode(true);
        this.canvasWidth = MainMidlet.screenWidth;
        this.canvasHeight = MainMidlet.screenHeight;

        // Icons are scaled once to the button width and row height, so drawMenu draws them without
        // resizing.
        this.normalIcon = MainMidlet.zoomImage(AdCanvas.menuRowImage, this.buttonLayout[2], this.buttonLayout[3]);
        this.selectedIcon = MainMidlet.zoomImage(AdCanvas.menuRowSelectedImage, this.buttonLayout[2], this.buttonLayout[3]);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        // With i = 0 the bands start one top-banner height in from the top and from the bottom;
        // each further colour moves 10 pixels toward the middle.
        for (int i = 0; i < AdCanvas.gradientColors.length; i++) {
            g.setColor(AdCanvas.gradientColors[i]);
            g.fillRect(0, AdCanvas.topBanner.getHeight() + i * 10, this.canvasWidth, 10);
            g.fillRect(0, this.canvasHeight - AdCanvas.topBanner.getHeight() - (i + 1) * 10, this.canvasWidth, 10);
        }
        g.setColor(16777215);
        g.drawImage(AdCanvas.topBanner, 0, 0, 20);
        // Anchor 36 is BOTTOM|LEFT, so the banner's lower edge sits on the screen's bottom; 20
        // elsewhere is TOP|LEFT.
        g.drawImage(AdCanvas.bottomBanner, 0, this.canvasHeight, 36);
        g.drawImage(AdCanvas.buttonImage, 0, AdCanvas.topBanner.getHeight(), 20);
        int x = AdCanvas.logoCentre.getWidth();
        int y = AdCanvas.logoCentre.getHeight();
        // The logo is centred, then shifted 6 pixels left and 8 up.
        g.drawImage(AdCanvas.logoCentre, (this.canvasWidth - x) / 2 - 4 - 2, (this.canvasHeight - y) / 2 - 8, 20);

        if (this.menuOpen) {
            // The left label at x 5 and the right one at canvasWidth - 33 sit over the soft-key
            // tap zones that pointerPressed checks.
            MainMidlet.outStr(5, this.canvasHeight - 23 + 5, 4, MainMidlet.indexInFont("\u786e\u5b9a"), 0, g, 16777215);
            MainMidlet.outStr(this.canvasWidth - 5 - 12 - 4 - 12,
                    this.canvasHeight - 23 + 5, 4, MainMidlet
                            .indexInFont("\u8fd4\u56de"), 0, g,
                    16777215);
            drawMenu(g);
        } else {
            MainMidlet.outStr(5, this.canvasHeight - 23 + 5, 4, MainMidlet.indexInFont("\u83dc\u5355"), 0, g, 16777215);
            MainMidlet.outStr(this.canvasWidth - 5 - 12 - 4 - 12,
                    this.canvasHeight - 23 + 5, 4, MainMidlet
                            .indexInFont("\u9000\u51fa"), 0, g, 16777215);
        }
    }

    private void drawMenu(Graphics g) {
        this.menuCount = this.menuItems.length;
        g.setColor(this.buttonLayout[4]);
        // With two rows of height 18 the frame starts (18 + 1) * 2 = 38 pixels above
        // buttonLayout[1] and is 71 wide.
        g.drawRect(this.buttonLayout[0], this.buttonLayout[1] - ((this.buttonLayout[3] + 1) * this.menuCount), this.buttonLayout[2] + 1, (this.buttonLayout[3] + 1) * this.menuCount);
        for (int y = 0; y < this.menuCount; y++) {
            int colorIndex = this.buttonLayout[5];
            Image image = this.normalIcon;
            if (this.selectedIndex == y) {
                colorIndex = this.buttonLayout[6];
                image = this.selectedIcon;
            }
            // Row y starts at bottom - 18 * (y + 1) - y, so row 0 starts 18 pixels up and row 1 37
            // pixels up, leaving a one-pixel gap for the separator.
            g.drawImage(image, this.buttonLayout[0] + 1, this.buttonLayout[1] - this.buttonLayout[3] * (y + 1) - y, 20);
            MainMidlet.drawMenuFont(this.buttonLayout[0],
                    this.buttonLayout[1] - this.buttonLayout[3] * (y + 1) - y, this.buttonLayout[2],
                    this.menuItems[y], g, colorIndex);
            if (y != this.menuCount - 1) {
                g.setColor(this.buttonLayout[4]);
                g.drawLine(this.buttonLayout[0], this.buttonLayout[1] - this.buttonLayout[3] * (y + 1) - y - 1, this.buttonLayout[0] + this.buttonLayout[2], this.buttonLayout[1] - this.buttonLayout[3] * (y + 1) - y - 1);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Cases 1 and 3 both flip between rows 0 and 1, which only works while menuItems has two
        // entries; case 17 exits without the confirmation handleBack shows.
        switch (KeyCodeMapper.mapKeyToGameAction(keyCode)) {
            case 1:
                if (this.menuOpen) {
                    this.selectedIndex = this.selectedIndex == 1 ? 0 : 1;
                }
                break;
            case 3:
                if (this.menuOpen) {
                    this.selectedIndex = this.selectedIndex == 1 ? 0 : 1;
                }
                break;
            case 5:
                if (this.menuOpen) {
                    activateItem(this.selectedIndex);
                }
                break;
            case 17:
                MainMidlet.midlet.exitMidlet();
                break;
            case 18:
                toggleMenu();
                break;
            case 19:
                handleBack();
                break;
        }
        repaint();
    }

    public final void pointerPressed(int x, int y) {
        // The bottom 30 pixels act as soft keys. The left 60 pixels work as the menu key and the
        // right 60 as back; a tap taken by a soft key is not also taken by a row.
        if (y > this.canvasHeight - 30 && x < 60) {
            toggleMenu();
        } else if (y > this.canvasHeight - 30 && x > this.canvasWidth - 60) {
            handleBack();
        } else if (this.menuOpen) {
            for (int i = 0; i < this.menuCount; i++) {
                // A tap inside a row activates it directly without changing selectedIndex; row 1
                // takes y between bottom - 36 and bottom - 18, exclusive.
                if (x > this.buttonLayout[0] && x < this.buttonLayout[2] + this.buttonLayout[0] && y > this.buttonLayout[1] - this.buttonLayout[3] * (i + 1) && y < this.buttonLayout[1] - this.buttonLayout[3] * i) {
                    activateItem(i);
                }
            }
        }
    }

    /**
     * The first press opens the menu; once it is open, a press activates the highlighted row, and
     * menuOpen stays true afterwards.
     */
    private void toggleMenu() {
        if (this.menuOpen) {
            activateItem(this.selectedIndex);
        } else {
            this.menuOpen = true;
        }
        repaint();
    }

    private void handleBack() {
        if (this.menuOpen) {
            this.menuOpen = false;
            repaint();
        } else {
            final Command okCommand = new Command("确定", Command.SCREEN, 1);
            final Command cancelCommand = new Command("取消", Command.CANCEL, 1);
            this.exitAlert = new Alert("", "是否退出\"快乐1062车主宝典\"？", null, AlertType.INFO);
            // -2 is Alert.FOREVER, so the alert stays until a command is chosen.
            this.exitAlert.setTimeout(-2);
            this.exitAlert.addCommand(okCommand);
            this.exitAlert.addCommand(cancelCommand);
            MainMidlet.midlet.display.setCurrent(this.exitAlert);
            this.exitAlert.setCommandListener(new CommandListener() {
                private final Command okCmd = okCommand;
                private final Command cancelCmd = cancelCommand;

                public final void commandAction(Command c, Displayable d) {
                    if (c == this.okCmd) {
                        MainMidlet.midlet.exitMidlet();
                    }
                    if (c == this.cancelCmd) {
                        // A new canvas is shown rather than this one, so menu state starts over.
                        MainMidlet.midlet.display.setCurrent(new LoginMenuCanvas());
                    }
                }
            });
        }
    }

    /**
     * Indexes other than 0 and 1 do nothing; the new form object is not kept here.
     */
    private static void activateItem(int index) {
        switch (index) {
            case 0:
                new LoginForm();
                return;
            case 1:
                new RegisterForm();
                return;
        }
    }
}
