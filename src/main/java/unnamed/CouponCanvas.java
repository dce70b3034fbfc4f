/*
 * Draws a full-screen coupon menu: top and bottom banners, gradient bands, a search field, and the
 * rows of HomeCanvas.menuItems at positions held in the static rowX and rowTops arrays. The
 * current choice lives in the shared static AdCanvas.couponSelection, which keys and taps move.
 * Opening it either shows a search QueryForm or builds a category query and hands it to an
 * HttpRequest. A Timer repaints only the clock area every minute and is cancelled whenever an item
 * is opened or the screen exits. rowTops and rowX must be set by the array constructor before any
 * instance paints.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.MainMidlet;

/**
 * Full-screen coupon menu. AdCanvas.couponSelection 0 selects the search field at the top, and a value
 * i+1 selects row i of HomeCanvas.menuItems.
 */
public final class CouponCanvas extends Canvas {
	/**
	 * Static, so a canvas built with the keyword constructor reuses the positions left by an
	 * earlier array-built one.
	 */
	public static int rowTops[] = null;
	public static int rowX[] = null;
	private String searchText = null;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Timer refreshTimer = null;
	private int adId;

	public CouponCanvas(int[] aboveMargin, int[] leftMargin, int gapAmount) {

		this.setFullScreenMode(true);
		// The arrays are kept by reference and rowTops is shifted in place, so the caller's array
		// changes too.
		rowX = leftMargin;
		rowTops = aboveMargin;
		for (int i = 0; i < rowTops.length; i++)
			rowTops[i] = rowTops[i] - font.getHeight() * 4 - gapAmount * 10 + 4;
		refreshTimer = new Timer();
		// Periodically repaints the clock area in the bottom banner
		refreshTimer.schedule(new TimerTask() {
			public final void run() {
				// The first repaint comes after 100 ms, then one follows every 60000 ms. The
				// region is centred, as wide as a two-character string plus 8 pixels, and starts 5
				// pixels into the bottom banner.
				CouponCanvas.this.repaint(MainMidlet.screenWidth / 2 - (MainMidlet.font_small.stringWidth("放大") + 8) / 2,
						MainMidlet.screenHeight - AdCanvas.bottomBanner.getHeight() + 5,
						MainMidlet.font_small.stringWidth("放大") + 8, MainMidlet.font_small.getHeight());
			}
		},
				100,
				60000);
	}

	public CouponCanvas(String keyword) {

		this.setFullScreenMode(true);
		searchText = keyword;
		refreshTimer = new Timer();
		// Periodically repaints the clock area in the bottom banner
		refreshTimer.schedule(new TimerTask() {
			public final void run() {
				CouponCanvas.this.repaint(MainMidlet.screenWidth / 2 - (MainMidlet.font_small.stringWidth("放大") + 8) / 2,
						MainMidlet.screenHeight - AdCanvas.bottomBanner.getHeight() + 5,
						MainMidlet.font_small.stringWidth("放大") + 8, MainMidlet.font_small.getHeight());
			}
		},
				100,
				60000);
		this.setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		// Each gradient color paints a 10-pixel band below the top banner and a matching band
		// stacked upward near the bottom, so the bands run inward from both ends.
		for (int i = 0; i < AdCanvas.gradientColors.length; i++) {
			g.setColor(AdCanvas.gradientColors[i]);
			g.fillRect(0, AdCanvas.topBanner.getHeight() + i * 10, MainMidlet.screenWidth, 10);
			g.fillRect(0, MainMidlet.screenHeight - AdCanvas.topBanner.getHeight() - (i + 1) * 10, MainMidlet.screenWidth, 10);
		}

		g.setFont(font);
		g.drawImage(AdCanvas.topBanner, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(AdCanvas.bottomBanner, 0, MainMidlet.screenHeight - AdCanvas.bottomBanner.getHeight(), Graphics.LEFT | Graphics.TOP);

		MainMidlet.outStr(5, MainMidlet.screenHeight - 23 + 5, 4, MainMidlet.indexInFont("确定"), 0, g, 0xffffff);
		// The offset works out to getWidth() - 38, because 5 + 12 + 4 + 12 + 4 + 12 + 4 = 53, less
		// 15.
		MainMidlet.outStr(getWidth() - 5 - 12 - 4 - 12 - 4 - 12 - 4 + 15, getHeight() - 23 + 5, 4, MainMidlet.indexInFont("返回"), 0, g, 0xffffff);

		MainMidlet.outStr(getWidth() / 2 - 11 * 2 - 10, 6, 2, MainMidlet.indexInFont("优惠券超市"), 0, g, 0xffffff);

		// The highlight is drawn before the row text, so the selected row's white text sits on the
		// green fill.
		drawSelection(g);
		g.setColor(0x0BAA2C);
		g.drawString("特约商户优惠券", 6, AdCanvas.topBanner.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xC1C1C1);
		// When the search field is not selected it gets a grey border; when it is selected,
		// drawSelection has already drawn a green one at the same rectangle.
		if (AdCanvas.couponSelection != 0) {
			g.drawRect(5, rowTops[0] - 1, MainMidlet.screenWidth - 6 - font.stringWidth("搜索所有") - 5 + 1, font.getHeight() + 1);
		}
		g.setColor(0xF1FBD4);
		g.fillRect(6, rowTops[0], getWidth() - 6 - font.stringWidth("搜索所有") - 5, font.getHeight());

		if (searchText != null) {
			g.setColor(0x0BAA2C);
			g.drawString(searchText, 6, rowTops[0], Graphics.LEFT | Graphics.TOP);
		}

		g.setColor(0x0BAA2C);
		// HomeCanvas.menuItems must have at least rowTops.length entries.
		for (int i = 0; i < rowTops.length; i++) {
			if (AdCanvas.couponSelection - 1 == i) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0x08AB2A);
			}
			g.drawString(HomeCanvas.menuItems[i], rowX[i], rowTops[i], Graphics.LEFT | Graphics.TOP);
		}

		g.setFont(MainMidlet.font_small);
		g.setColor(0xffffff);
		// The clock is drawn near the centre of the bottom banner, at screenWidth / 2 - 16.
		g.drawString(CouponUtils.currentTime(), MainMidlet.screenWidth / 2 - 6 * 4 / 2 - 4, MainMidlet.screenHeight - 23 + 5, Graphics.LEFT | Graphics.TOP);
	}

	private void drawSelection(Graphics g) {
		g.setColor(0x85B500);
		switch (AdCanvas.couponSelection) {
		case 0:
			g.drawRect(5, rowTops[0] - 1, MainMidlet.screenWidth - 6 - font.stringWidth("搜索所有") - 5 + 1, font.getHeight() + 1);
			break;
		default:
			g.fillRect(rowX[AdCanvas.couponSelection - 1], rowTops[AdCanvas.couponSelection - 1], font.stringWidth(HomeCanvas.menuItems[AdCanvas.couponSelection - 1]), font.getHeight());
			break;
		}
	}

	public final void pointerPressed(int x, int y) {
		// The bottom 30 pixels act as soft keys: the right 60 pixels exit and the left 60 pixels
		// open the current selection.
		if (y > MainMidlet.screenHeight - 30 && x > this.getWidth() - 60) {
			exit();
		} else if (y > MainMidlet.screenHeight - 30 && x < 60) {			
				openItem(AdCanvas.couponSelection);			
		} else if (x > 6 && x < getWidth() - 6 - font.stringWidth("搜索所有") - 5 && y > rowTops[0] && y < rowTops[0] + font.getHeight()) {
			AdCanvas.couponSelection = 0;
			openItem(AdCanvas.couponSelection);
		} else {
			// A tapped row becomes the selection (row i gives i + 1) and is opened at once.
			for (int i = 0; i < HomeCanvas.menuItems.length; i++) {
				if ((x > rowX[i] && x < rowX[i] + font.stringWidth(HomeCanvas.menuItems[i])) && (y > rowTops[i] && y < rowTops[i] + font.getHeight())) {
					AdCanvas.couponSelection = i + 1;
					openItem(AdCanvas.couponSelection);
				}
			}
		}
		repaint();
	}

	/**
	 * Game actions 1 and 2 move up and stop at 0. Actions 3 and 4 move down and stop at
	 * menuItems.length. Actions 5 and 18 open the selection and 19 exits.
	 */
	public final void keyPressed(int keyCode) {

		int keyStates = KeyCodeMapper.mapKeyToGameAction(keyCode);
		switch (keyStates) {
		case 1:
		case 2:
			if (AdCanvas.couponSelection == 0) {
				AdCanvas.couponSelection = 0;
			} else {
				AdCanvas.couponSelection--;
			}
			break;
		case 3:
		case 4:
			if (AdCanvas.couponSelection < HomeCanvas.menuItems.length) {
				AdCanvas.couponSelection++;
			} else {
				AdCanvas.couponSelection = HomeCanvas.menuItems.length;
			}
			break;
		case 5:
			openItem(AdCanvas.couponSelection);
			break;
		case 18:
			selectCurrent();
			break;
		case 19:
			exit();
			break;
		}

		repaint();
	}

	private void openItem(int index) {
		// Cancelling the timer first stops it from repainting this canvas after another screen
		// takes over.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		switch (index) {
		case 0:
			new QueryForm(4, "搜索优惠券");
			// After the search form opens, the selection moves from the field (0) to the first row
			// (1).
			AdCanvas.couponSelection++;
			break;
		default:
			if (searchText != null) {
				// The keyword is sent as UTF-8 hex, e.g. "a" becomes "61"; with no keyword, p3 is
				// empty.
				HomeCanvas.promoText = CouponUtils.toHex(searchText);
			} else {
				HomeCanvas.promoText = "";
			}
			MainMidlet.Page = 0;
			MainMidlet.MaxPage = 0;
			HomeCanvas.selectedCode = HomeCanvas.itemCodes[index - 1];

			// Code 0 uses the fixed ad ids 22 and 23. Any other code builds the ids from digits:
			// code 5 gives "8" + 5 + 3 = 853 for the loading ad and 854 for the header image.
			if (HomeCanvas.itemCodes[index - 1] == 0) {
				AdCanvas.loadingAd = CouponUtils.getAdImage(22, 1);
				AdCanvas.headerImage = CouponUtils.getAdImage(23, 2);
			} else {
				adId = Integer.parseInt("8" + HomeCanvas.itemCodes[index - 1] + 3);
				MainMidlet.adsVer = CouponUtils.adIdentifier(adId);
				AdCanvas.loadingAd = CouponUtils.getAdImage(adId, 1);
				adId = adId + 1;
				MainMidlet.adsVer = MainMidlet.adsVer + CouponUtils.adIdentifier(adId);
				AdCanvas.headerImage = CouponUtils.getAdImage(adId, 2);
				try {
					// adsVer joins two "id|value$" entries, such as "853|0$854|0$" when neither id
					// is stored; dropping the last character removes the trailing '$'.
					MainMidlet.adsVer = MainMidlet.adsVer.substring(0, MainMidlet.adsVer.length() - 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + HomeCanvas.selectedCode + "&p3=" + HomeCanvas.promoText + "&p4=" + MainMidlet.adsVer + "&p5=" + MainMidlet.Page + "&p6=0";
			new HttpRequest(29, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
			// The request already holds the query string, so the shared field can be cleared.
			AdCanvas.requestQuery = null;
			break;
		}
	}

	private void exit() {
		// Exiting resets the selection and keyword, so the next coupon screen starts at the search
		// field.
		AdCanvas.couponSelection = 0;
		HomeCanvas.promoText = null;
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		MainMidlet.midlet.getCurrent();
		MainMidlet.midlet.setCurrent(new HomeCanvas());
	}

	private void selectCurrent() {
		openItem(AdCanvas.couponSelection);
	}

}
