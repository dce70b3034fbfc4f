/*
 * Builds an implicit List from the binary reply held in AdCanvas.dbBlobB and handles its commands.
 * The blob starts with two little-endian 32-bit ints: the page count, which is stored into
 * MainMidlet.MaxPage, and the record count. Records follow, each with a title, an image and a
 * message that each carry a 4-byte length prefix, and only the titles are listed. Prev and next
 * change MainMidlet.Page with wrap-around and send a new request. Selecting an entry walks the
 * blob again to load one record's image and message into an InfoPageCanvas, and back clears the
 * blob and opens RadioMenu. Every read is checked with fits, so a truncated blob ends parsing
 * early.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import main.MainMidlet;

/**
 * Lists one page of activities parsed from AdCanvas.dbBlobB. When the blob is null, nothing is
 * shown.
 */
public final class ActivityListScreen implements CommandListener {
	private List itemList = null;
	private Command prevCommand = new Command("上一页", Command.ITEM, 1);
	private Command nextCommand = new Command("下一页", Command.ITEM, 2);
	private Command backCommand = new Command("返回", Command.CANCEL, 0);
	/**
	 * Holds the decoded title while the list is built and the selected record's message while a
	 * selection is handled; it is set back to null after the detail screen is created.
	 */
	private String iStr = null;
	private boolean hasRecords = true;

	public ActivityListScreen(int screenType, Displayable prevScreen) {
		itemList = new List("快乐活动", List.IMPLICIT);

		itemList.setFitPolicy(Choice.TEXT_WRAP_ON);
		if (AdCanvas.dbBlobB != null) {
			int connt = 0;
			int tcount = 0;
			// A blob shorter than the 8-byte header leaves tcount at 0, so only the placeholder
			// entry appears.
			if (fits(AdCanvas.dbBlobB, connt, 8)) {
				MainMidlet.MaxPage = CouponUtils.readInt32(AdCanvas.dbBlobB, connt);
				connt = connt + 4;
				tcount = CouponUtils.readInt32(AdCanvas.dbBlobB, connt);
				connt = connt + 4;
			}
			// With no records, a placeholder is shown and hasRecords stays false, so paging and
			// selection are never added.
			if (tcount == 0) {
				hasRecords = false;
				itemList.append("无相关信息", null);
			}

			// Each record: title length + title, image length + image, message length + message
			for (int i = 0; i < tcount; i++) {
				// A break keeps the titles already appended, so the list can hold fewer entries
				// than tcount.
				if (!fits(AdCanvas.dbBlobB, connt, 4)) {
					break;
				}
				int charLength = CouponUtils.readInt32(AdCanvas.dbBlobB, connt);
				connt = connt + 4;
				if (!fits(AdCanvas.dbBlobB, connt, charLength)) {
					break;
				}
				try {
					iStr = new String(AdCanvas.dbBlobB, connt, charLength, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				itemList.append(iStr, null);
				connt = connt + charLength;
				if (!fits(AdCanvas.dbBlobB, connt, 4)) {
					break;
				}
				int imgLength = CouponUtils.readInt32(AdCanvas.dbBlobB, connt);
				connt = connt + 4;
				if (!fits(AdCanvas.dbBlobB, connt, imgLength)) {
					break;
				}
				// Images are only skipped here; an image is decoded only when its record is
				// selected.
				connt = connt + imgLength;
				if (!fits(AdCanvas.dbBlobB, connt, 4)) {
					break;
				}
				int msgLength = CouponUtils.readInt32(AdCanvas.dbBlobB, connt);
				connt = connt + 4;
				if (!fits(AdCanvas.dbBlobB, connt, msgLength)) {
					break;
				}
				connt = connt + msgLength;
			}

			
			if (tcount != 0) {
				String headtxt = null;
				// With MaxPage 0 the page number is shown unchanged, e.g. "(0/0)"; otherwise it is
				// shown 1-based, so Page 2 with MaxPage 5 gives "(3/5)".
				if (MainMidlet.MaxPage == 0) {
					headtxt = "快乐活动（" + MainMidlet.Page + "/" + MainMidlet.MaxPage + ")";
				} else {
					headtxt = "快乐活动（" + (MainMidlet.Page + 1) + "/" + MainMidlet.MaxPage + ")";
				}
				itemList.setTitle(headtxt);
				headtxt = null;
			} else {
				itemList.setTitle("快乐活动");
			}

			if (hasRecords) {
				if (MainMidlet.MaxPage >= 2) {
					itemList.addCommand(prevCommand);
					itemList.addCommand(nextCommand);
				}
				// Makes choosing an entry in the implicit list reach commandAction as
				// List.SELECT_COMMAND.
				itemList.setSelectCommand(List.SELECT_COMMAND);
			}

			if (tcount != 0) {
				for (int i = 0; i < itemList.size(); i++) {
					itemList.setFont(i, MainMidlet.font_small);
				}
			}

			itemList.addCommand(backCommand);
			itemList.setCommandListener(this);
			MainMidlet.midlet.setCurrent(itemList);
		}

	}

	public final void commandAction(Command cmd, Displayable s) {

		if (cmd == backCommand) {
			AdCanvas.dbBlobB = null;
			new RadioMenu(0, s);
		}

		if (cmd == prevCommand) {
			// Steps back and wraps to the last page: with MaxPage 5, page 0 becomes 4.
			if (MainMidlet.Page > 0) {
				MainMidlet.Page--;
			} else {
				MainMidlet.Page = MainMidlet.MaxPage - 1;
			}
			AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.Page + "&p3=0";

			new HttpRequest(20, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
		}

		if (cmd == nextCommand) {
			// Steps forward and wraps to the first page: with MaxPage 5, page 4 becomes 0.
			if (MainMidlet.Page < MainMidlet.MaxPage - 1) {
				MainMidlet.Page++;
			} else {
				MainMidlet.Page = 0;
			}
			AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.Page + "&p3=0";
			new HttpRequest(20, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
		}

		if (cmd == List.SELECT_COMMAND && hasRecords) {
			// The selected index equals the record index i because titles were appended in record
			// order.
			int lineIndex = itemList.getSelectedIndex();
			int connt = 0;
			connt = connt + 4;
			// The blob is walked again from offset 8 to reach the selected record's image and
			// message. An empty or undecodable image leaves headerImage null.
			int tcount = fits(AdCanvas.dbBlobB, 0, 8) ? CouponUtils.readInt32(AdCanvas.dbBlobB, 4) : 0;
			connt = connt + 4;

			for (int i = 0; i < tcount; i++) {
				if (!fits(AdCanvas.dbBlobB, connt, 4)) {
					break;
				}
				int charLength = CouponUtils.readInt32(AdCanvas.dbBlobB, connt);
				connt = connt + 4;
				if (!fits(AdCanvas.dbBlobB, connt, charLength)) {
					break;
				}
				connt = connt + charLength;
				if (!fits(AdCanvas.dbBlobB, connt, 4)) {
					break;
				}
				int imgLength = CouponUtils.readInt32(AdCanvas.dbBlobB, connt);
				connt = connt + 4;
				if (!fits(AdCanvas.dbBlobB, connt, imgLength)) {
					break;
				}
				// Only the selected record's image is decoded; every other record's image is
				// skipped by its length.
				if (i == lineIndex) {
					AdCanvas.headerImage = null;
					try {
						if (imgLength != 0) {
							AdCanvas.headerImage = Image.createImage(AdCanvas.dbBlobB, connt, imgLength);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				connt = connt + imgLength;
				if (!fits(AdCanvas.dbBlobB, connt, 4)) {
					break;
				}
				int msgLength = CouponUtils.readInt32(AdCanvas.dbBlobB, connt);
				connt = connt + 4;
				if (!fits(AdCanvas.dbBlobB, connt, msgLength)) {
					break;
				}
				if (i == lineIndex) {
					try {
						iStr = new String(AdCanvas.dbBlobB, connt, msgLength, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				connt = connt + msgLength;
			}
			// The detail canvas receives the message and this list.
			MainMidlet.midlet.setCurrent(new InfoPageCanvas(17, iStr, itemList));
			iStr = null;

		}
	}

	/**
	 * Comparing len with buf.length - ofs avoids computing ofs + len, which could overflow for a
	 * huge length read from the blob. A null buffer, a negative offset or a negative length also
	 * fails. Example: with length 10, ofs 8 and len 4, the test is 4 <= 2, so the result is false.
	 */
	private static boolean fits(byte[] buf, int ofs, int len) {
		return buf != null && ofs >= 0 && len >= 0 && len <= buf.length - ofs;
	}

}
