/*
 * Shows a scrollable three-by-three grid of host portraits with names, a side scroll bar and a
 * clock, and opens a text page for the chosen host. The selection and the visible row window live
 * in static fields of MainMidlet (selectChannelForm, firstRowChannel, lastRowChannel). keyPressed
 * and pointerPressed move these fields, and paint reads them back. The constructor computes nine
 * tile positions and the scroll images once. openChannel parses AdCanvas.dbBlobB for the host's
 * text, and both openChannel and goBack cancel the repaint timer before they switch screens.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

public final class ChannelCanvas extends Canvas {

	private int screenWidth = MainMidlet.screenWidth;
	private int screenHeight = MainMidlet.screenHeight;

	private String infoText = "无相关信息";

	private Displayable returnScreen = null;

	private int columns = 3;
	private int channelCount;

	private int[][] tilePositions = null;
	private int tileWidth = 0;
	private int tileHeight = 0;

	/**
	 * Indexes 2 and 3 receive the computed horizontal and vertical gaps, and 4 and 5 copy them for
	 * the layout. Index 0 offsets the name text, and index 1 is handed to outStr as its last
	 * argument.
	 */
	private int[] gridLayout = { 3, 12061000, 0, 0, 0, 0 };

	/**
	 * Maps a selection index to its grid index. The entries are the identity for 0 to 29, so
	 * drawSideBar needs the clamped selection to stay below 30.
	 */
	private int[] pointToArrayIndex = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
			12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
			29 };
	/**
	 * The number of steps the scroll track is divided into, used both for the thumb height and for
	 * the thumb step.
	 */
	private int scrollRows = 10;
	private Image scrollTrackImg = null;
	private Image scrollThumbImg = null;
	private int thumbStep;

	private String channelName = null;
	private Timer timer = null;

	public ChannelCanvas(final int mode, final Displayable returnScreen) {
		this.setFullScreenMode(true);

		this.returnScreen = returnScreen;
		// Every per-host array is indexed by positions in personNames, so its length fixes how
		// many entries can be selected.
		this.channelCount = AdCanvas.personNames.length;
		if (this.tilePositions != null) {
			this.tilePositions = null;
		}

		this.tilePositions = new int[this.channelCount][2];
		this.tileHeight = this.tileWidth = AdCanvas.menuTiles[1].getWidth();
		// The horizontal gap splits the leftover width into four gaps around three columns. With
		// screenWidth 240 and tileWidth 46 it is (240 - 138) / 4 = 25.
		this.gridLayout[2] = (this.screenWidth - this.tileWidth * this.columns) / 4;
		// The vertical gap splits the height left after three tiles plus their name lines. With
		// screenHeight 320, tile 46 and font size 16 it is (320 - 186) / 4 = 33.
		this.gridLayout[3] = (this.screenHeight - (this.tileHeight + MainMidlet.UIFontSize)
				* 3) / 4;
		this.gridLayout[4] = this.gridLayout[2];
		this.gridLayout[5] = this.gridLayout[3];
		// The thumb is a tenth of the track height, and the track spans the space between the two
		// banners less 6 pixels.
		this.scrollThumbImg = MainMidlet.zoomImage(AdCanvas.scrollThumbImage, 6,
				(this.screenHeight - AdCanvas.bottomBanner.getHeight()
						- AdCanvas.topBanner.getHeight() - 6)
						/ this.scrollRows);
		this.scrollTrackImg = MainMidlet.zoomImage(AdCanvas.scrollTrackImage, 6,
				this.screenHeight - AdCanvas.bottomBanner.getHeight()
						- AdCanvas.topBanner.getHeight() - 6);
		// Pixels the thumb moves per row. With screenHeight 320 and a top banner 30 high it is
		// (320 - 64 - 4) / 10 = 25.
		this.thumbStep = (this.screenHeight - 2
				* (AdCanvas.topBanner.getHeight() + 2) - 4)
				/ this.scrollRows;

		// positions of the 3x3 grid of visible tiles
		for (int i = 0; i < 9; ++i) {
			// Column c gets x = gap * (c + 1) + tileWidth * c, so with gap 25 and tile 46 the
			// columns start at 25, 96 and 167. The loop writes nine rows of tilePositions, so
			// personNames needs at least nine entries.
			int x;
			if (i % 3 == 0) {
				x = this.gridLayout[4];
			} else if (i % 3 == 1) {
				x = this.gridLayout[4] * 2 + this.tileWidth;
			} else {
				x = this.gridLayout[4] * 3 + this.tileWidth * 2;
			}

			// Rows follow the same pattern with the vertical gap, stepping by tileWidth because
			// the tiles are square.
			int y;
			if (i <= 2) {
				y = this.gridLayout[5];
			} else if (i > 2 && i <= 5) {
				y = this.gridLayout[5] * 2 + this.tileWidth;
			} else {
				y = this.gridLayout[5] * 3 + this.tileWidth * 2;
			}

			this.tilePositions[i][0] = x;
			this.tilePositions[i][1] = y;
		}

		// Repaints only a small region centred on the bottom banner, where paint draws the clock,
		// first after 100 ms and then once a minute. The width of a two-character string plus 8
		// sizes that region.
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			public final void run() {
				ChannelCanvas.this.repaint(MainMidlet.screenWidth / 2
						- (MainMidlet.font_small.stringWidth("放大") + 8) / 2,
						MainMidlet.screenHeight
								- AdCanvas.bottomBanner.getHeight() + 5,
						MainMidlet.font_small.stringWidth("放大") + 8,
						MainMidlet.font_small.getHeight());
			}
		}, 100L, 60000L);
	}

	public final void paint(final Graphics g) {

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(16777215);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// The side bar is drawn before the highlight because drawSideBar clamps selectChannelForm,
		// and the rectangle below indexes tilePositions with that value.
		this.drawSideBar(AdCanvas.topBanner.getHeight() + 2, g);
		g.drawImage(AdCanvas.topBanner, 0, 0, 20);
		g.drawImage(AdCanvas.bottomBanner, 0, this.screenHeight, 36);
		MainMidlet.outStr(
				0 + 5,
				this.screenHeight - 23 + 5,
				4,
				MainMidlet.indexInFont("选择"),
				0,
				g,
				16777215);
		MainMidlet.outStr(
				this.screenWidth - 5 - 12 - 4 - 12 - 4 - 12 - 4 + 15,
				this.screenHeight - 23 + 5,
				4,
				MainMidlet.indexInFont("返回"),
				0,
				g,
				16777215);
		MainMidlet.outStr(this.screenWidth / 2 - 12 - 12 - 12 - 6 - 2 - 2 - 2,
				6, 2, MainMidlet.indexInFont("主持人介绍"), 0, g, 16777215);
		g.setColor(16711680);
		// The selection minus three times the first visible row gives its place in the visible
		// grid. Selection 10 with first row 2 gives 10 - 6 = 4, the centre tile.
		g.drawRect(this.tilePositions[MainMidlet.selectChannelForm
				- MainMidlet.firstRowChannel * 3][0] - 4 - 2,
				this.tilePositions[MainMidlet.selectChannelForm
						- MainMidlet.firstRowChannel * 3][1] - 4 + 12,
				46 + 12 + 8, 46 + 12 + 8);
		int row = MainMidlet.firstRowChannel;

		// tile counts 0 to 8 across the visible rows, while row and column address the full image
		// and name arrays at row * 3 + column. So compereImages and personNames need
		// (lastRowChannel + 1) * 3 entries.
		for (int tile = 0; row <= MainMidlet.lastRowChannel; ++row) {
			for (int column = 0; column <= 2; ++column) {
				g.drawImage(
						AdCanvas.compereImages[row * 3 + column],
						this.tilePositions[tile][0] - 1 - 2,
						this.tilePositions[tile][1] - 1 + 12,
						20);
				MainMidlet.outStr(
						this.tilePositions[tile][0]
								+ 2
								- 2
								- this.gridLayout[0]
								- this.gridLayout[0]
								- 1
								- 2 + 12 + 8,
						this.tilePositions[tile][1]
								+ this.tileWidth
								+ this.gridLayout[0]
								+ 4 + 2
								- 1 + 12 + 4 + 2 - 4,
						4,
						MainMidlet.indexInFont(AdCanvas.personNames[row * 3
								+ column]), 0, g, this.gridLayout[1]);
				++tile;
			}
		}

		g.setFont(MainMidlet.font_small);
		g.setColor(16777215);
		g.drawString(CouponUtils.currentTime(), MainMidlet.screenWidth / 2 - 16,
				MainMidlet.screenHeight - 23 + 5,
				20);
	}

	private void drawSideBar(final int top, final Graphics g) {
		g.drawImage(this.scrollTrackImg, this.screenWidth - 5, top, 20);

		g.drawImage(AdCanvas.scrollUpArrow, this.screenWidth - 5, top, 20);
		g.drawImage(AdCanvas.scrollDownArrow, this.screenWidth - 5,
				this.screenHeight - top - 4, 20);

		// Keeps the shared selection inside 0 to channelCount - 1 before it is used as an index
		// here and in paint.
		if (MainMidlet.selectChannelForm >= this.channelCount) {
			MainMidlet.selectChannelForm = this.channelCount - 1;
		} else if (MainMidlet.selectChannelForm < 0) {
			MainMidlet.selectChannelForm = 0;
		}

		final int selectedRow = this.pointToArrayIndex[MainMidlet.selectChannelForm] / 3;
		// Anchor 36 (bottom, left) makes the thumb end at top + 6 + thumbStep * (row + 1), so row
		// 0 already sits one step below the top arrow.
		g.drawImage(this.scrollThumbImg, this.screenWidth - 5, top + 6
				+ this.thumbStep * (selectedRow + 1), 36);
	}

	public final void pointerPressed(final int x, final int y) {
		// A tap in the bottom-right corner, the last 30 pixels high and 60 wide, leaves the
		// screen.
		if (y > this.screenHeight - 30 && x > this.screenWidth - 60) {
			this.goBack();
			return;
		}

		// A tap outside the bottom-left corner is hit-tested against the nine visible tiles, each
		// treated as a square as wide as the first portrait. A tap inside that corner opens the
		// current selection.
		if (y <= this.screenHeight - 30 || x >= 60) {
			for (int i = 0; i < 9; ++i) {
				if (x > this.tilePositions[i][0] && x
						< this.tilePositions[i][0]
						+ AdCanvas.compereImages[0].getWidth()
						&& y > this.tilePositions[i][1] && y
						< this.tilePositions[i][1]
						+ AdCanvas.compereImages[0].getWidth()) {
					// i is relative to the visible grid, so three times the first visible row is
					// added back to get the host index.
					MainMidlet.selectChannelForm = MainMidlet.firstRowChannel * 3 + i;
					this.openChannel(MainMidlet.selectChannelForm);
					break;
				}
			}
		} else {
			this.openChannel(MainMidlet.selectChannelForm);
		}

		// taps on the scroll bar above or below the thumb scroll one row
		final int rowStep = (this.screenHeight - 2
				* (AdCanvas.topBanner.getHeight() + 2) - 4)
				/ this.scrollRows;
		final int thumbRow = MainMidlet.selectChannelForm / 3;
		final int top = AdCanvas.topBanner.getHeight() + 2;
		// After any tile handling, the tap is still checked against the 15-pixel scroll strip.
		// With top 32, rowStep 25 and selection row 2, thumbY is 38 + 75 = 113: strip taps above
		// 113 move up one row, and taps below 138 move down one row.
		final int thumbY = top + 6 + rowStep * (thumbRow + 1);
		if (x > this.screenWidth - 15 && y < thumbY) {
			// At the top window the selection moves up a row, clamped at 0, and the window stays
			// on rows 0 to 2. Otherwise the window follows when the selection leaves its first
			// row.
			if (MainMidlet.firstRowChannel == 0) {
				MainMidlet.selectChannelForm -= 3;
				if (MainMidlet.selectChannelForm < 0) {
					MainMidlet.selectChannelForm = 0;
				}

				MainMidlet.firstRowChannel = 0;
				MainMidlet.lastRowChannel = 2;
			} else {
				MainMidlet.selectChannelForm -= 3;
				if (MainMidlet.selectChannelForm / 3 < MainMidlet.firstRowChannel) {
					--MainMidlet.firstRowChannel;
					--MainMidlet.lastRowChannel;
				}
			}

			this.repaint();
		}

		if (x > this.screenWidth - 15 && y > thumbY + rowStep) {
			// At the bottom window the selection is clamped to the last entry, and the window is
			// pinned to the three rows ending at maxRowChannel.
			if (MainMidlet.lastRowChannel == MainMidlet.maxRowChannel) {
				MainMidlet.selectChannelForm += 3;
				if (MainMidlet.selectChannelForm > this.channelCount - 1) {
					MainMidlet.selectChannelForm = this.channelCount - 1;
				}

				MainMidlet.lastRowChannel = MainMidlet.maxRowChannel;
				MainMidlet.firstRowChannel = MainMidlet.maxRowChannel - 2;
			} else {
				MainMidlet.selectChannelForm += 3;
				if (MainMidlet.selectChannelForm / 3 > MainMidlet.lastRowChannel) {
					++MainMidlet.firstRowChannel;
					++MainMidlet.lastRowChannel;
				}
			}

			this.repaint();
		}

	}

	// blob layout: record count, then per record: name length, name, text length, text
	private void openChannel(final int index) {
		// Stopped here because the screen is replaced at the end of this method.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		int offset = 0;
		// The first four bytes hold the record count. Each record then carries a four-byte name
		// length, the name bytes, a four-byte text length and the text, all decoded as UTF-8.
		final int count = CouponUtils.readInt32(AdCanvas.dbBlobB, 0);
		offset += 4;

		for (int i = 0; i < count; ++i) {
			final int nameLength = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
			offset += 4;

			try {
				this.channelName = new String(AdCanvas.dbBlobB, offset, nameLength, "UTF-8");
			} catch (final Exception e) {
				e.printStackTrace();
			}

			offset += nameLength;
			final int textLength = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
			offset += 4;
			// Every record is scanned, and offset always moves past both name and text. So when
			// names repeat the last match wins, and when none match the default text is shown.
			if (this.channelName.equals(AdCanvas.personNames[index])) {
				try {
					this.infoText = new String(AdCanvas.dbBlobB,
							offset, textLength, "UTF-8");
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			offset += textLength;
		}

		MainMidlet.midlet.setCurrent(new InfoPageCanvas(8,
				this.infoText, this.returnScreen));
		// Restores the defaults so the next call does not reuse this host's text.
		this.infoText = "无相关信息";
		this.channelName = null;
	}

	public final void keyPressed(final int keyCode) {
		final int action = KeyCodeMapper.mapKeyToGameAction(keyCode);
		// Actions 1 and 3 move by a whole row, 2 and 4 move by one entry, 5 and 18 open the
		// selection, and 19 goes back. After each move the window scrolls by one row when the
		// selection leaves it.
		switch (action) {
		case 1:
			MainMidlet.selectChannelForm -= this.columns;
			if (MainMidlet.selectChannelForm < 0) {
				// Moving before the first entry wraps to the last one and sets the window to rows
				// 7 to 9. That is the final window only when there are ten rows.
				MainMidlet.selectChannelForm = this.channelCount - 1;
				MainMidlet.firstRowChannel = 7;
				MainMidlet.lastRowChannel = 9;
			} else if (MainMidlet.selectChannelForm / 3 < MainMidlet.firstRowChannel) {
				--MainMidlet.firstRowChannel;
				--MainMidlet.lastRowChannel;
			}

			this.repaint();
			break;
		case 2:
			--MainMidlet.selectChannelForm;
			if (MainMidlet.selectChannelForm < 0) {
				MainMidlet.selectChannelForm = this.channelCount - 1;
				MainMidlet.firstRowChannel = 7;
				MainMidlet.lastRowChannel = 9;
			} else if (MainMidlet.selectChannelForm / 3 < MainMidlet.firstRowChannel) {
				--MainMidlet.firstRowChannel;
				--MainMidlet.lastRowChannel;
			}

			this.repaint();
		default:
			break;
		case 3:
			MainMidlet.selectChannelForm += this.columns;
			if (MainMidlet.selectChannelForm >= this.channelCount) {
				// Moving down past the end wraps to the start only when the last row is already
				// shown. Otherwise the selection is clamped to the last entry and the window
				// scrolls one row.
				if (MainMidlet.lastRowChannel == MainMidlet.maxRowChannel) {
					MainMidlet.selectChannelForm = 0;
					MainMidlet.firstRowChannel = 0;
					MainMidlet.lastRowChannel = 2;
				} else {
					MainMidlet.selectChannelForm = this.channelCount - 1;
					++MainMidlet.firstRowChannel;
					++MainMidlet.lastRowChannel;
				}
			} else if (MainMidlet.selectChannelForm / 3 > MainMidlet.lastRowChannel) {
				++MainMidlet.firstRowChannel;
				++MainMidlet.lastRowChannel;
			}

			this.repaint();
			break;
		case 4:
			++MainMidlet.selectChannelForm;
			// Moving right past the last entry wraps to the first and resets the window to rows 0
			// to 2.
			if (MainMidlet.selectChannelForm >= this.channelCount) {
				MainMidlet.selectChannelForm = 0;
				MainMidlet.firstRowChannel = 0;
				MainMidlet.lastRowChannel = 2;
			} else if (MainMidlet.selectChannelForm / 3 > MainMidlet.lastRowChannel) {
				++MainMidlet.firstRowChannel;
				++MainMidlet.lastRowChannel;
			}

			this.repaint();
			break;
		case 5:
			this.openChannel(MainMidlet.selectChannelForm);
			break;
		case 18:
			this.openSelected();
			break;
		case 19:
			this.goBack();
		}

	}

	private void openSelected() {
		this.openChannel(MainMidlet.selectChannelForm);
	}

	private void goBack() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		MainMidlet.midlet.setCurrent(this.returnScreen);
	}
}
