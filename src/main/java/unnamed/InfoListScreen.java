/*
 * Shows one page of server items as an implicit List decoded from AdCanvas.dbBlobB. The blob
 * starts with a page count and an item count, each a 4-byte int, and then holds one record per
 * item: name, title and content, each a 4-byte length followed by that many UTF-8 bytes. The
 * constructor lists the names and makes the list current. The previous and next page commands
 * change the shared MainMidlet.Page, wrapping at both ends, and send a new HttpRequest whose code
 * depends on the list type. Selecting an item walks the blob again to decode that item's title and
 * content for an InfoPageCanvas. Back leaves the list, then clears the blob and resets Page.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.MainMidlet;

/**
 * Paged list of items decoded from AdCanvas.dbBlobB. Page state is kept in MainMidlet.Page
 * (0-based) and MainMidlet.MaxPage.
 */
public final class InfoListScreen implements CommandListener {
    private Displayable prevScreen;
    private List infoList = null;
    /**
     * The list type sets the list title, the request code used for paging, which back target is
     * used, and whether the call-service or select command is offered.
     */
    private int listType = 0;
    private Command prevPageCmd = null;
    private Command nextPageCmd = null;
    private Command exitCmd = null;
    private Command backCmd = null;
    private Command selectCmd = null;
    private String itemName = null;
    private String detailTitle = null;
    private String detailContent = null;
    private String detailText = null;
    /**
     * Becomes false only when the blob reports zero items. With no blob it stays true, and the
     * list is left empty.
     */
    private boolean selectable = true;
    private String title = null;
    private Command serviceCmd = null;

    public InfoListScreen(int type, Displayable prevScreen, String title) {
        this.listType = type;
        this.prevScreen = prevScreen;
        this.title = title;
        this.prevPageCmd = null;
        this.nextPageCmd = null;
        this.exitCmd = null;
        this.backCmd = null;
        // Command type 8 is ITEM and 2 is BACK. Call-service and select share priority 2, but a
        // given list receives only one of them.
        this.prevPageCmd = new Command("上一页", 8, 0);
        this.nextPageCmd = new Command("下一页", 8, 1);
        this.serviceCmd = new Command("呼叫客服", 8, 2);
        this.selectCmd = new Command("选择", 8, 2);
        this.backCmd = new Command("返回", 2, 0);
        this.infoList = null;
        if (this.listType == 3) {
            // List type 3 is IMPLICIT, so a key press on an entry fires List.SELECT_COMMAND.
            this.infoList = new List("特约资讯", 3);
        } else {
            this.infoList = new List(MainMidlet.StrTitle, 3);
        }
        // Fit policy 1 is Choice.TEXT_WRAP_ON, so long names wrap instead of being cut.
        this.infoList.setFitPolicy(1);
        int dataOffset = 0;
        if (AdCanvas.dbBlobB != null) {
            // Header: page count and item count; each item is name, title and content, each with a 4-byte length
            MainMidlet.MaxPage = CouponUtils.readInt32(AdCanvas.dbBlobB, 0);
            dataOffset = dataOffset + 4;
            int itemCount = CouponUtils.readInt32(AdCanvas.dbBlobB, 4);
            dataOffset = dataOffset + 4;
            if (itemCount == 0) {
                this.selectable = false;
                this.detailTitle = null;
                this.detailTitle = "无相关信息";
                this.infoList.append(this.detailTitle, null);
                this.detailTitle = null;
            } else {
                for (int i = 0; i < itemCount; i++) {
                    // Each record takes 12 bytes plus its three string lengths: a name of 6, a
                    // title of 10 and content of 20 bytes advance dataOffset by 48.
                    int strLen = CouponUtils.readInt32(AdCanvas.dbBlobB, dataOffset);
                    dataOffset += 4;
                    try {
                        this.itemName = new String(AdCanvas.dbBlobB, dataOffset, strLen, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dataOffset += strLen;
                    this.infoList.append(this.itemName, null);
                    this.itemName = null;
                    int titleLen = CouponUtils.readInt32(AdCanvas.dbBlobB, dataOffset);
                    dataOffset += 4;
                    // Reads the content length just past the title bytes without decoding the
                    // title, since only names are listed here.
                    int contentLen = CouponUtils.readInt32(AdCanvas.dbBlobB, dataOffset + titleLen);
                    dataOffset = dataOffset + titleLen + 4 + contentLen;
                }
                String listTitle;
                // The indicator shows Page + 1, for example Page 0 and MaxPage 3 give "(1/3)".
                // When MaxPage is 0 it shows the raw values, "(0/0)". With zero items the list
                // keeps the title given at construction.
                if (type == 3) {
                    if (MainMidlet.MaxPage == 0) {
                        listTitle = new StringBuffer().append("特约资讯(").append(MainMidlet.Page).append("/").append(MainMidlet.MaxPage).append(")").toString();
                    } else {
                        listTitle = new StringBuffer().append("特约资讯(").append(MainMidlet.Page + 1).append("/").append(MainMidlet.MaxPage).append(")").toString();
                    }
                } else if (MainMidlet.MaxPage == 0) {
                    listTitle = new StringBuffer().append(MainMidlet.StrTitle).append("(").append(MainMidlet.Page).append("/").append(MainMidlet.MaxPage).append(")").toString();
                } else {
                    listTitle = new StringBuffer().append(MainMidlet.StrTitle).append("(").append(MainMidlet.Page + 1).append("/").append(MainMidlet.MaxPage).append(")").toString();
                }
                this.infoList.setTitle(listTitle);
                if (itemCount != 0) {
                    for (int i = 0; i < itemCount; i++) {
                        // All entries use the small font.
                        this.infoList.setFont(i, MainMidlet.font_small);
                    }
                }
            }
        }
        if (this.selectable) {
            this.infoList.setFitPolicy(1);
            this.infoList.setSelectCommand(List.SELECT_COMMAND);
            if (type == 2) {
                this.infoList.addCommand(this.serviceCmd);
            } else {
                this.infoList.addCommand(this.selectCmd);
            }
            // Paging commands appear only when there are at least two pages.
            if (MainMidlet.MaxPage >= 2) {
                this.infoList.addCommand(this.prevPageCmd);
                this.infoList.addCommand(this.nextPageCmd);
            }
        }
        this.infoList.addCommand(this.backCmd);
        this.infoList.setCommandListener(this);
        MainMidlet.midlet.setCurrent(this.infoList);
    }

    /**
     * Re-requests the list for the current MainMidlet.Page, with the user id,
     * SelectListScreen.selectedId and a fixed 0 as parameters. Types 0 to 3 map to request codes
     * 14, 22, 28 and 32; any other type sends nothing. The current screen is handed to the
     * request, and the shared query string is cleared afterwards.
     */
    private static void requestPage(int listType) {
        AdCanvas.requestQuery = null;
        switch (listType) {
            case 0:
                AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append("&p2=").append(SelectListScreen.selectedId).append("&p3=").append(MainMidlet.Page).append("&p4=").append(0).toString();
                new HttpRequest(14, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                break;
            case 1:
                AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append("&p2=").append(SelectListScreen.selectedId).append("&p3=").append(MainMidlet.Page).append("&p4=").append(0).toString();
                new HttpRequest(22, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                break;
            case 2:
                AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append("&p2=").append(SelectListScreen.selectedId).append("&p3=").append(MainMidlet.Page).append("&p4=").append(0).toString();
                new HttpRequest(28, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                break;
            case 3:
                AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append("&p2=").append(SelectListScreen.selectedId).append("&p3=").append(MainMidlet.Page).append("&p4=").append(0).toString();
                new HttpRequest(32, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                break;
        }
        AdCanvas.requestQuery = null;
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.serviceCmd) {
            // Only reachable for type 2, the only type that adds this command. A missing number shows
            // a message in place of dialing.
            if (SelectListScreen.itemValues[AdCanvas.selectedIndex] == null || SelectListScreen.itemValues[AdCanvas.selectedIndex].length() == 0) {
                MainMidlet.midlet.showInfoMessage("没有客服电话号码！", AlertType.INFO, this.infoList);
            } else {
                try {
                    // Dials through a "tel:" platform request. Any exception shows a message and
                    // keeps this list on screen.
                    MainMidlet.midlet.platformRequest(new StringBuffer().append("tel:").append(SelectListScreen.itemValues[AdCanvas.selectedIndex]).toString());
                } catch (Exception e) {
                    MainMidlet.midlet.showInfoMessage("出现异常，请返回", AlertType.INFO, this.infoList);
                    e.printStackTrace();
                }
            }
        }
        if (cmd == this.prevPageCmd) {
            // Wraps backwards: from page 0 with MaxPage 3 it goes to page 2.
            if (MainMidlet.Page > 0) {
                MainMidlet.Page--;
                requestPage(this.listType);
            } else {
                MainMidlet.Page = MainMidlet.MaxPage - 1;
                requestPage(this.listType);
            }
        }
        if (cmd == this.nextPageCmd) {
            // Wraps forwards: with MaxPage 3, next from page 2 returns to page 0.
            if (MainMidlet.Page < MainMidlet.MaxPage - 1) {
                MainMidlet.Page++;
                requestPage(this.listType);
            } else {
                MainMidlet.Page = 0;
                requestPage(this.listType);
            }
        }
        if (cmd == this.backCmd) {
            if (this.listType == 3) {
                // Type 3 goes back to AdCanvas.returnScreen. Other types rebuild the selection
                // screen with the same type, previous screen and title.
                MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);
            } else {
                new SelectListScreen(this.listType, this.prevScreen, this.title);
            }
            // Runs after the new screen is chosen, so the next list starts from page 0 with no
            // leftover blob.
            AdCanvas.dbBlobB = null;
            MainMidlet.Page = 0;
        }
        if (cmd == this.exitCmd) {
            MainMidlet.midlet.setCurrent(new InfoPageCanvas(0, "", this.infoList));
        }
        // Both the implicit select and the explicit select command end up here, but only while the
        // list holds real items.
        if ((cmd == List.SELECT_COMMAND && this.selectable) || (cmd == this.selectCmd && this.selectable)) {
            int selectedIndex = this.infoList.getSelectedIndex();
            if (AdCanvas.dbBlobB != null) {
                // Starts past the 8-byte header and skips whole records until reaching the
                // selected index. It decodes that record's title and content and then stops.
                int offset = 0 + 4;
                int itemCount = CouponUtils.readInt32(AdCanvas.dbBlobB, 4);
                offset += 4;
                int i = 0;
                while (i < itemCount) {
                    int nameLen = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
                    offset += 4;
                    offset += nameLen;
                    int titleLen = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
                    offset += 4;
                    if (i == selectedIndex) {
                        try {
                            this.detailTitle = null;
                            this.detailTitle = new String(AdCanvas.dbBlobB, offset, titleLen, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    offset += titleLen;
                    int contentLen = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
                    offset += 4;
                    // Records before the selected one are skipped by adding their content length;
                    // the selected one breaks out of the loop after decoding.
                    if (i != selectedIndex) {
                        offset += contentLen;
                        i++;
                    } else {
                        try {
                            this.detailContent = null;
                            this.detailContent = new String(AdCanvas.dbBlobB, offset, contentLen, "UTF-8");
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                this.detailText = null;
                // Joins title and content with CRLF. The detail page gets this list as its return
                // screen, and the fields are cleared afterwards.
                this.detailText = new StringBuffer().append(this.detailTitle).append("\r\n").append(this.detailContent).toString();
                MainMidlet.midlet.setCurrent(new InfoPageCanvas(20, this.detailText, this.infoList));
                this.detailTitle = null;
                this.detailContent = null;
                this.detailText = null;
            }
        }
    }
}
