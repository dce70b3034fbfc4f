/*
 * Shows one page of merchants or coupons decoded from AdCanvas.dbBlobB and acts on the chosen row.
 * The constructor saves the page count to MainMidlet.MaxPage and records where each item starts.
 * The paging commands change MainMidlet.Page and call InputScreen.requestPage with pageKind.
 * Selection decodes the row again from the same blob through those offsets, so the blob must stay
 * in place until the back command clears it.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.MainMidlet;

/**
 * Paged list of merchants (type 1, after requests 15 and 24) or coupons (type 2, after request 29)
 * decoded from AdCanvas.dbBlobB: page count, item count, then per item id, name and page text. An
 * item has the layout of a db_gift_info record, so a merchant is saved as it stands.
 */
public final class GiftListScreen implements CommandListener {
    private List giftList = null;
    private int listType = 0;
    // InputScreen.requestPage kind: 5 coupons (29), 6 hot merchants (24), 7 merchants (15)
    private int pageKind = 0;
    // Start of each item in the blob; the last entry is the end of the last item.
    private int[] itemOffsets = null;
    private boolean selectable = true;
    private Command prevPageCmd = new Command("上一页", Command.ITEM, 0);
    private Command nextPageCmd = new Command("下一页", Command.ITEM, 1);
    private Command jumpPageCmd = new Command("跳页", Command.ITEM, 2);
    private Command selectCmd = new Command("选择", Command.ITEM, 3);
    private Command backCmd = new Command("返回", Command.BACK, 0);

    public GiftListScreen(int type, Displayable prev, String title) {
        this.listType = type;
        if (type == 2) {
            this.pageKind = 5;
        } else if (AdCanvas.pageMode == 0) {
            this.pageKind = 7;
        } else {
            this.pageKind = 6;
        }
        // The count is stored in the shared field, which the paging commands and the page-number
        // input read.
        MainMidlet.MaxPage = CouponUtils.readInt32(AdCanvas.dbBlobB, 0);
        int itemCount = CouponUtils.readInt32(AdCanvas.dbBlobB, 4);
        // Page is zero-based, so Page 0 of 2 pages shows as "特约商户(1/2)".
        this.giftList = new List(title + "(" + (MainMidlet.Page + 1) + "/" + MainMidlet.MaxPage + ")", List.IMPLICIT);
        this.giftList.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.itemOffsets = new int[itemCount + 1];
        this.itemOffsets[0] = 8;
        try {
            for (int i = 0; i < itemCount; i++) {
                // Items start at byte 8, after the two header ints, and each holds an id, a name
                // length, the name, a text length and the text. For example, an item at 8 with a
                // 6-byte name and 10-byte text has its name length at 12, its name at 16, its text
                // length at 22 and the next item at 36.
                int offset = this.itemOffsets[i] + 4;
                int nameLen = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
                this.giftList.append(new String(AdCanvas.dbBlobB, offset + 4, nameLen, "UTF-8"), null);
                this.giftList.setFont(i, MainMidlet.font_small);
                offset += 4 + nameLen;
                this.itemOffsets[i + 1] = offset + 4 + CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no items the list shows one placeholder row, drops the page counter from its title
        // and cannot be selected.
        if (itemCount == 0) {
            this.selectable = false;
            this.giftList.setTitle(title);
            this.giftList.append("无相关信息", null);
        } else {
            this.giftList.addCommand(this.selectCmd);
            if (MainMidlet.MaxPage >= 2) {
                this.giftList.addCommand(this.prevPageCmd);
                this.giftList.addCommand(this.nextPageCmd);
                this.giftList.addCommand(this.jumpPageCmd);
            }
        }
        this.giftList.addCommand(this.backCmd);
        this.giftList.setCommandListener(this);
        MainMidlet.midlet.setCurrent(this.giftList);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        // Paging wraps, as in the other paged lists.
        if (cmd == this.prevPageCmd) {
            // With MaxPage 2, going back from Page 0 gives Page 1, shown as (2/2).
            MainMidlet.Page = MainMidlet.Page > 0 ? MainMidlet.Page - 1 : MainMidlet.MaxPage - 1;
            InputScreen.requestPage(this.pageKind);
        }
        if (cmd == this.nextPageCmd) {
            MainMidlet.Page = MainMidlet.Page < MainMidlet.MaxPage - 1 ? MainMidlet.Page + 1 : 0;
            InputScreen.requestPage(this.pageKind);
        }
        if (cmd == this.jumpPageCmd) {
            // The list is stored as AdCanvas.returnScreen before the page-number input (mode 5)
            // opens with the same page kind.
            AdCanvas.returnScreen = this.giftList;
            new InputScreen(5, this.giftList, this.pageKind);
        }
        if (cmd == this.backCmd) {
            AdCanvas.dbBlobB = null;
            MainMidlet.Page = 0;
            if (this.listType == 1) {
                MainMidlet.midlet.setCurrent(new HomeCanvas());
            } else {
                MainMidlet.midlet.setCurrent(new CouponCanvas(null));
            }
        }
        // The selectable flag keeps the placeholder row from being decoded as an item.
        if ((cmd == List.SELECT_COMMAND || cmd == this.selectCmd) && this.selectable) {
            int start = this.itemOffsets[this.giftList.getSelectedIndex()];
            int end = this.itemOffsets[this.giftList.getSelectedIndex() + 1];
            HomeCanvas.selectedItemId = CouponUtils.readInt32(AdCanvas.dbBlobB, start);
            // textAt is the text-length field. For the item at 8 with a 6-byte name it is
            // 8+8+6=22, and the text runs from 26 up to the next offset, 36.
            int textAt = start + 8 + CouponUtils.readInt32(AdCanvas.dbBlobB, start + 4);
            String text = null;
            try {
                text = new String(AdCanvas.dbBlobB, textAt + 4, end - textAt - 4, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.listType == 1) {
                // For a merchant, the bytes from the id through the text are copied to
                // MainMidlet.giftTemporaryStore before page type 18 opens. Coupons open page type
                // 26 without a copy.
                MainMidlet.giftTemporaryStore = new byte[end - start];
                System.arraycopy(AdCanvas.dbBlobB, start, MainMidlet.giftTemporaryStore, 0, end - start);
                MainMidlet.midlet.setCurrent(new InfoPageCanvas(18, text, this.giftList));
            } else {
                MainMidlet.midlet.setCurrent(new InfoPageCanvas(26, text, this.giftList));
            }
        }
    }
}
