/*
 * A full-screen waiting canvas shown during network activity. It paints a white background, an
 * optional centred loading ad, the top and bottom banners from AdCanvas, a title picked from the
 * title table by the constructor index, a yellow progress strip and a status line. A Timer started
 * in the constructor repaints every 500 ms. Each repaint after the first shifts the progress
 * images between x offsets 0 and 25, so the strip appears to move. setStatusText swaps the status
 * line at once, stopTimer ends the repaints, and the key whose mapped action is 17 closes the
 * connection and exits the MIDlet.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.MainMidlet;

public final class ImageCanvas extends Canvas {
    private int width = MainMidlet.screenWidth;
    private int height = MainMidlet.screenHeight;
    /**
     * Indexed by the constructor argument: the table holds 44 entries, so idx must be 0 to 43 or
     * paint throws ArrayIndexOutOfBoundsException; index 0 draws an empty title.
     */
    private String[] titles = {"", "登录", "注册", "实时路况", "提交标注", "违章查询", "天气预报", "推荐好友", "我的信息", "修改密码", "修改昵称", "获取问卷", "提交问卷", "新闻快报", "新闻快报", "商户查询", "快乐互动", "提交留言", "快乐频率", "快乐频率", "快乐活动", "爱车有道", "爱车有道", "提交意见", "热门商户", "包月收费", "航班查询", "快乐顾问", "快乐顾问", "优惠券", "优惠券", "优惠券", "特约资讯", "我的留言", "快乐密钥", "精彩留言", "ＡＣＭＥ互动", "ＡＣＭＥ互动", "ＡＣＭＥ互动", "ＡＣＭＥ互动", "特约资讯", "特约资讯", "理赔查询", "保费计算"};
    /**
     * Only the first paint sets a full-screen clip and starts the progress images at x = 25, then
     * clears both flags so later paints take the alternating path.
     */
    private boolean firstPaint = true;
    private boolean blinkOn = true;
    private int index = 0;
    private Timer timer = null;
    /**
     * Used as both the initial delay and the period of the timer, and read only in the
     * constructor, so changing it afterwards has no effect.
     */
    private long repaintInterval = 500;
    private String statusText = "联网中";

    public ImageCanvas(int idx) {
        setFullScreenMode(true);
        this.index = idx;
        if (this.timer == null) {
            this.timer = new Timer();
            // Repaints keep arriving every 500 ms until stopTimer cancels the timer.
            this.timer.schedule(new TimerTask() {
                public final void run() {
                    ImageCanvas.this.repaint();
                }
            }, this.repaintInterval, this.repaintInterval);
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so the new text appears now rather
     * than at the next timer tick.
     */
    public final void setStatusText(String text) {
        this.statusText = text;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        if (this.firstPaint) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, this.width, this.height);
            if (AdCanvas.loadingAd != null) {
                // The bottom banner below is anchored BOTTOM|LEFT, so it rests
                // on the screen's bottom edge.
                g.drawImage(AdCanvas.loadingAd, (this.width / 2) - (AdCanvas.loadingAd.getWidth() / 2), (this.height / 2) - (AdCanvas.loadingAd.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(AdCanvas.topBanner, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(AdCanvas.bottomBanner, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
            // Centres the title at 16 px per character plus 4: width 240 and a four-character
            // title give (240 - 64 - 4) / 2 = 86.
            MainMidlet.outStr(((this.width - (this.titles[this.index].length() * 16)) - 4) / 2, 5, 4, MainMidlet.indexInFont(this.titles[this.index]), 0, g, 0x00FFFFFF);
            g.setColor(0x00F6E400);
            g.fillRect(0, this.height - 8, this.width, 4);
            // Images sit 50 px apart, so width 240 gives x = 25, 75, 125, 175 and 225.
            for (int x = 25; x < this.width; x += 50) {
                g.drawImage(AdCanvas.progressBar, x, this.height - 8, Graphics.TOP | Graphics.LEFT);
            }
            this.firstPaint = false;
            this.blinkOn = false;
        } else {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, this.width, this.height);
            if (AdCanvas.loadingAd != null) {
                g.drawImage(AdCanvas.loadingAd, (this.width / 2) - (AdCanvas.loadingAd.getWidth() / 2), (this.height / 2) - (AdCanvas.loadingAd.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(AdCanvas.topBanner, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(AdCanvas.bottomBanner, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
            MainMidlet.outStr(((this.width - (this.titles[this.index].length() * 16)) - 4) / 2, 5, 4, MainMidlet.indexInFont(this.titles[this.index]), 0, g, 0x00FFFFFF);
            g.setColor(0x00F6E400);
            g.fillRect(0, this.height - 8, this.width, 4);
            // Alternate the start of the progress segments on every repaint
            int startX = 0;
            if (this.blinkOn) {
                startX = 25;
            }
            for (int x = startX; x < this.width; x += 50) {
                g.drawImage(AdCanvas.progressBar, x, this.height - 8, Graphics.TOP | Graphics.LEFT);
            }
            // The start therefore runs 25 (first paint), 0, 25, 0 and so on.
            this.blinkOn = !this.blinkOn;
        }
        MainMidlet.outStr(((this.width - (this.titles[this.index].length() * 16)) - 4) / 2, 5, 4, MainMidlet.indexInFont(this.titles[this.index]), 0, g, 0x00FFFFFF);
        // Fixed offset, independent of text length: width 240 gives (142 / 2) + 24 = 95, drawn 21
        // px above the bottom edge.
        MainMidlet.outStr(((this.width - 98) / 2) + 24, this.height - 21, 2, MainMidlet.indexInFont(this.statusText), 0, g, 0x00FFFFFF);
    }

    public final void stopTimer() {
        // Nulling the timer makes a second call a no-op.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public final void keyPressed(int keyCode) {
        if (KeyCodeMapper.mapKeyToGameAction(keyCode) == 17) {
            // The connection is closed before the MIDlet exits.
            MainMidlet.connNet.closeConnection();
            MainMidlet.midlet.exitMidlet();
        }
    }
}
