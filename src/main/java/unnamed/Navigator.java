/*
 * Shows one page of a server listing as a selectable phone list and turns its commands into
 * follow-up actions. The constructor parses AdCanvas.dbBlobB, fills and titles the list, restores
 * the last selected row, and puts the list on screen at once. commandAction handles the rest.
 * Previous and next send request 11 for a new page. Back clears the shared paging state and opens
 * a RadioMenu. Selecting a row walks the blob again to find that item's id, stores it in
 * selectedItemId, and opens a SurveyForm. State is shared through MainMidlet.Page and MaxPage and
 * AdCanvas.navigatorRow, which keep their values across rebuilt lists.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.MainMidlet;

/**
 * Builds a List from the listing blob in AdCanvas.dbBlobB and handles paging, back and
 * selection. The blob is an int32 page count and an int32 item count, then per item an int32 id,
 * an int32 name length, UTF-8 name bytes and an int32 option count. Each option is four skipped
 * bytes, an int32 length and that many bytes. An item with a 6-byte name and no options spans 4 +
 * 4 + 6 + 4 = 18 bytes.
 */
public final class Navigator implements CommandListener {
    /**
     * Static, so it outlives this list. A selection sets it to the chosen item's id, and back
     * resets it to 0.
     */
    public static int selectedItemId = 0;
    private List itemList = null;
    /**
     * Passed unchanged to SurveyForm when a row is selected.
     */
    private int forumType = 0;
    private String itemText = null;
    private int itemTotal = 0;
    private Displayable parentScreen = null;
    private Command prevCommand = null;
    private Command nextCommand = null;
    private Command backCommand = null;
    private String tempText = null;
    private String titleText = null;
    /**
     * Becomes false only when the blob reports zero items. The list then gets no select or paging
     * commands, and commandAction ignores selections.
     */
    private boolean selectable = true;
    private int subItemCount = 0;
    public Navigator(int forumType, Displayable parent) {
        this.forumType = forumType;
        parentScreen = parent;
        // Command type 8 is Command.ITEM and 2 is Command.BACK. The last argument is the priority,
        // so previous sorts before next and next before back.
        prevCommand = new Command("\u4e0a\u4e00\u9875", 8, 1);
        nextCommand = new Command("\u4e0b\u4e00\u9875", 8, 2);
        backCommand = new Command("\u8fd4\u56de", 2, 4);
        itemList = null;
        // Type 3 is Choice.IMPLICIT, so confirming a row delivers List.SELECT_COMMAND to
        // commandAction.
        itemList = new List("\u5feb\u4e50\u4e92\u52a8", 3);
        itemList.setFitPolicy(Choice.TEXT_WRAP_ON);
        if (AdCanvas.dbBlobB != null) {
            int offset = 0;
            // The header fields sit at fixed offsets 0 and 4, so offset is 8 when the item loop
            // starts.
            MainMidlet.MaxPage = CouponUtils.readInt32(AdCanvas.dbBlobB, 0);
            offset = offset + 4;
            itemTotal = CouponUtils.readInt32(AdCanvas.dbBlobB, 4);
            offset = offset + 4;
            // With no items, a single placeholder row is shown and the list keeps the title given
            // at construction.
            if (itemTotal == 0) {
                selectable = false;
                tempText = null;
                tempText = "\u65e0\u76f8\u5173\u4fe1\u606f";
                itemList.append(tempText, null);
                tempText = null;
            } else {
                for (int itemIdx = 0; itemIdx < itemTotal; itemIdx = itemIdx + 1) {
                    // skip the item id
                    offset = offset + 4;
                    int nameLen = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
                    offset = offset + 4;
                    try {
                        itemText = null;
                        itemText = new String(AdCanvas.dbBlobB, offset, nameLen, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    offset = offset + nameLen;
                    // Options are only stepped over to reach the next item. Example: 2 options of
                    // 3 and 5 bytes add 2*(4+4) + 3 + 5 = 24 bytes after the count field.
                    subItemCount = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
                    offset = offset + 4;
                    for (int optionIdx = 0; optionIdx < subItemCount; optionIdx++) {
                        offset = offset + 4;
                        int optionLen = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
                        offset = offset + 4;
                        offset = offset + optionLen;
                    }
                    itemList.append(itemText, null);
                    itemText = null;
                }
                titleText = null;
                MainMidlet.StrTitle = "\u8c03\u67e5\u95ee\u5377";
                // Shows Page as stored when MaxPage is 0, and Page + 1 otherwise. Example: Page 0
                // of MaxPage 3 gives "(1/3)".
                if (0 == MainMidlet.MaxPage) {
                    titleText = new StringBuffer().append(MainMidlet.StrTitle).append("(")
                            .append(MainMidlet.Page).append("/").append(MainMidlet.MaxPage)
                            .append(")").toString();
                } else {
                    titleText = new StringBuffer().append(MainMidlet.StrTitle).append("(")
                            .append(MainMidlet.Page + 1).append("/")
                            .append(MainMidlet.MaxPage).append(")").toString();
                }
                itemList.setTitle(titleText);
                titleText = null;
            }
        }
        if (selectable) {
            itemList.setSelectCommand(List.SELECT_COMMAND);
            // Paging commands appear only with at least two pages, so a single page offers just
            // back.
            if (MainMidlet.MaxPage >= 2) {
                itemList.addCommand(prevCommand);
                itemList.addCommand(nextCommand);
            }
        }
        try {
            // Restores the saved row, clamped to the last item. Example: 5 items and saved row 7
            // select index 4. With the zero-item placeholder, itemTotal is 0, index -1 throws, and
            // the catch selects row 0.
            if (AdCanvas.navigatorRow >= itemTotal) {
                itemList.setSelectedIndex(itemTotal - 1, true);
            } else {
                itemList.setSelectedIndex(AdCanvas.navigatorRow, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            itemList.setSelectedIndex(0, true);
        }
        // Only real items get the small font, so the placeholder row keeps the default font.
        if (0 != itemTotal) {
            for (int idx = 0; idx < itemTotal; idx++) {
                itemList.setFont(idx, MainMidlet.font_small);
            }
        }
        // Back is added in every case, even when no blob was loaded.
        itemList.addCommand(backCommand);
        itemList.setCommandListener(this);
        MainMidlet.midlet.setCurrent(itemList);
    }
    public final void commandAction(Command cmd, Displayable disp) {
        // Steps one page back and sends request 11 with p1 the user id, p2 the new page and p3
        // "0", together with the current display. From page 0 it wraps to the last page: MaxPage 4
        // gives page 3.
        if (cmd == prevCommand) {
            if (MainMidlet.Page > 0) {
                MainMidlet.Page--;
                AdCanvas.requestQuery = null;
                AdCanvas.requestQuery = new StringBuffer().append("p1=")
                        .append(MainMidlet.userId).append("&p2=")
                        .append(MainMidlet.Page).append("&p3=").append("0").toString();
                new HttpRequest(11, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                AdCanvas.requestQuery = null;
            } else {
                MainMidlet.Page = MainMidlet.MaxPage - 1;
                AdCanvas.requestQuery = null;
                AdCanvas.requestQuery = new StringBuffer().append("p1=")
                        .append(MainMidlet.userId).append("&p2=")
                        .append(MainMidlet.Page).append("&p3=").append("0").toString();
                new HttpRequest(11, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                AdCanvas.requestQuery = null;
            }
        }
        // Next wraps the other way. Example: page 3 of MaxPage 4 goes to page 0. A page below the
        // last one simply advances.
        if (cmd == nextCommand) {
            if (MainMidlet.Page < MainMidlet.MaxPage - 1) {
                MainMidlet.Page++;
                AdCanvas.requestQuery = null;
                AdCanvas.requestQuery = new StringBuffer().append("p1=")
                        .append(MainMidlet.userId).append("&p2=")
                        .append(MainMidlet.Page).append("&p3=").append("0").toString();
                new HttpRequest(11, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                AdCanvas.requestQuery = null;
            } else {
                MainMidlet.Page = 0;
                AdCanvas.requestQuery = null;
                AdCanvas.requestQuery = new StringBuffer().append("p1=")
                        .append(MainMidlet.userId).append("&p2=")
                        .append(MainMidlet.Page).append("&p3=").append("0").toString();
                new HttpRequest(11, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                AdCanvas.requestQuery = null;
            }
        }
        // Clears the selected id, the page, the blob and the saved row before returning to
        // RadioMenu(1, ...), so the next listing starts on its first page and row.
        if (cmd == backCommand) {
            Navigator.selectedItemId = 0;
            MainMidlet.Page = 0;
            AdCanvas.dbBlobB = null;
            AdCanvas.navigatorRow = 0;
            new RadioMenu(1, MainMidlet.midlet.getCurrent());
        }
        // Item ids are not kept while building the list, so the blob is walked again from offset
        // 8. The loop runs over every item, not just up to the selection. Example: selection 1
        // where item 0 spans 18 bytes reads the id at 8 + 18 = 26.
        if (cmd == List.SELECT_COMMAND && selectable) {
            int selection = itemList.getSelectedIndex();
            // Stored so that a list rebuilt for this listing reopens on the same row.
            AdCanvas.navigatorRow = selection;
            int cursor = 0;
            int scratch = cursor + 4;
            itemTotal = CouponUtils.readInt32(AdCanvas.dbBlobB, 4);
            if (0 == itemTotal) {
                return;
            }
            cursor = scratch + 4;
            for (int i = 0; i < itemTotal; i++) {
                if (selection == i) {
                    Navigator.selectedItemId = CouponUtils.readInt32(AdCanvas.dbBlobB, cursor);
                }
                cursor = cursor + 4;
                int nameByteLen = CouponUtils.readInt32(AdCanvas.dbBlobB, cursor);
                cursor = cursor + 4;
                cursor = cursor + nameByteLen;
                int optionCount = CouponUtils.readInt32(AdCanvas.dbBlobB, cursor);
                cursor = cursor + 4;
                for (int j = 0; j < optionCount; j++) {
                    cursor = cursor + 4;
                    int optLen = CouponUtils.readInt32(AdCanvas.dbBlobB, cursor);
                    cursor = cursor + 4;
                    cursor = cursor + optLen;
                }
            }
            // SurveyForm gets the parent screen passed to this constructor, not the list.
            new SurveyForm(forumType, parentScreen);
        }
    }
}
