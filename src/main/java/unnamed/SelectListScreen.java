/*
 * Shows a list built from the record blob in AdCanvas.dbBlobA and sends a request for the record
 * the user picks. The constructor decodes the blob, fills the list, restores the earlier position
 * from AdCanvas.selectedIndex and makes the list current. commandAction later walks the same blob
 * again to find the chosen record's id and name. Both rely on one layout: an int32 count, then for
 * each record an int32 id, an int32 name length and that many UTF-8 bytes, plus a second
 * length-prefixed value string per record in mode 2. Back clears the shared blob, paging and
 * selection state before leaving.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.MainMidlet;

public final class SelectListScreen implements CommandListener
{
    /**
     * Implicit list whose item indexes follow record order in the blob, so index i is record i.
     */
    private List list;
    /**
     * Screen handed to MainMenuCanvas2 when back is pressed in mode 3; the other modes do not use
     * it.
     */
    private Displayable returnScreen;
    /**
     * Chooses the layout that is read, the select command's type, where back leads and which
     * request kind a selection sends.
     */
    private int mode;
    /**
     * Shared values by index. In mode 2 slot i holds record i's value string, or an empty string
     * if decoding failed. In modes 0 and 1 the array is allocated with null slots, and mode 3
     * leaves it as it was.
     */
    public static String[] itemValues;
    private Command backCommand;
    /**
     * commandAction matches this by reference, not by command type, so a CANCEL-typed select is
     * still told apart from back.
     */
    private Command selectCommand;
    /**
     * Scratch holder for the name being appended; it is set back to null after each item.
     */
    private String itemText;
    /**
     * Id read from the blob for the last chosen record. It becomes the p2 field of the request,
     * and back resets it to 0 outside mode 3.
     */
    public static int selectedId;

    //*构造方法
    //*mode: 决定选择后发送的请求; 2-每项带附加字符串
    public SelectListScreen(
            int mode,
            Displayable returnScreen,
            String title)
    {
        this.returnScreen = returnScreen;

        this.mode = mode;

        // Mode 3 reads only the id and name of each record, never fills itemValues and always gets
        // an ITEM select command; every other mode goes through the default branch.
        switch(mode)
        {
            case 3:
                this.list = null;
                list = new List(title, Choice.IMPLICIT);

                // With no blob, mode 3 still shows the list, empty, with both commands.
                if(AdCanvas.dbBlobA != null)
                {
                    int ptr = 0;
                    int decode_value;
                    decode_value = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr);
                    int carTypeNumber = decode_value;
                    int length;
                    ptr += 4;

                    // A count of 0 shows one placeholder entry with back only. Choosing it through
                    // the implicit select reaches commandAction, which reads the count of 0 and
                    // returns.
                    if(carTypeNumber == 0)
                    {
                        list.append("无相关信息", null);
                        backCommand = new Command("返回", Command.CANCEL, 1);
                        list.addCommand(backCommand);
                        list.setCommandListener(this);
                        MainMidlet.midlet.setCurrent(list);
                        return;
                    }
                    else
                    {
                        for(int i = 0; i < carTypeNumber; i++)
                        {
                            //! 1)跳过ID
                            ptr += 4;

                            //! 2)解析名称
                            decode_value = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr);
                            // For the first record the id is at 4, the length at 8 and the name
                            // from 12, so a 6-byte name leaves ptr at 18 for the next record.
                            length = decode_value;
                            ptr += 4;

                            try
                            {
                                // If decoding fails a fixed fallback label is shown, but ptr still
                                // moves on by length, so later records stay aligned.
                                itemText = new String(AdCanvas.dbBlobA, ptr, length, "UTF-8");
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                itemText = "异常信息";
                            }

                            ptr += length;

                            //! 3)加入列表
                            list.append(itemText, null);
                            itemText = null;
                        }

                        if(carTypeNumber != 0)
                        {
                            for(int j = 0; j < carTypeNumber; j++)
                            {
                                list.setFont(j, MainMidlet.font_small);
                            }
                        }

                        try
                        {
                            // Restores the earlier position. An index in range is reused and a
                            // larger one is clamped to the last item, so 5 items and index 7
                            // select item 4. If setSelectedIndex throws, as for a negative index,
                            // item 0 is selected.
                            if(carTypeNumber > AdCanvas.selectedIndex)
                            {
                                list.setSelectedIndex(AdCanvas.selectedIndex, true);
                            }
                            else
                            {
                                list.setSelectedIndex(carTypeNumber - 1, true);
                            }
                            
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            list.setSelectedIndex(0, true);
                        }
                    }
                }

                // Both commands are added only here; the count-0 path returned earlier with back
                // alone.
                selectCommand = new Command("选择", Command.ITEM, 1);
                backCommand = new Command("返回", Command.CANCEL, 1);
                list.addCommand(backCommand);
                list.addCommand(selectCommand);
                list.setCommandListener(this);
                MainMidlet.midlet.setCurrent(list);
                return;

            default:
                backCommand = null;
                backCommand = new Command("返回", Command.CANCEL, 1);

                // Mode 2 gets an ITEM select command and the other modes a CANCEL one.
                if(mode == 2)
                {
                    selectCommand = new Command("选择", Command.ITEM, 1);
                }
                else
                {
                    selectCommand = new Command("选择", Command.CANCEL, 1);
                }

                this.list = null;
                list = new List(title, Choice.IMPLICIT);

                // A null blob returns before any command, listener or setCurrent call, so the
                // screen that was current stays current.
                if(AdCanvas.dbBlobA == null)
                {
                    return;
                }

                int ptr2 = 0;
                int decode_value2;
                decode_value2 = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr2);
                int carTypeNumber2 = decode_value2;
                int length2;
                ptr2 += 4;

                if(carTypeNumber2 == 0)
                {
                    list.append("无相关信息", null);
                    backCommand = new Command("返回", Command.CANCEL, 1);
                    list.addCommand(backCommand);
                    list.setCommandListener(this);
                    MainMidlet.midlet.setCurrent(list);
                    return;
                }
                else
                {
                    itemValues = null;
                    // One slot per record, filled only in mode 2.
                    itemValues = new String[carTypeNumber2];

                    for(int i = 0; i < carTypeNumber2; i++)
                    {
                        //! 1)跳过ID
                        ptr2 += 4;

                        //! 2)解析名称
                        decode_value2 = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr2);
                        length2 = decode_value2;
                        ptr2 += 4;

                        try
                        {
                            itemText = new String(AdCanvas.dbBlobA, ptr2, length2, "UTF-8");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            itemText = "异常信息";
                        }

                        ptr2 += length2;

                        // In mode 2 each record has a value string after its name. Starting at 4,
                        // a 6-byte name and a 3-byte value end at 4+4+4+6+4+3 = 25.
                        if(mode == 2)
                        {
                            decode_value2 = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr2);
                            length2 = decode_value2;
                            ptr2 += 4;

                            try
                            {
                                itemValues[i] = new String(AdCanvas.dbBlobA, ptr2, length2, "UTF-8");
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                // The empty fallback still lets ptr move on by length2.
                                itemValues[i] = "";
                            }

                            ptr2 += length2;
                        }

                        //! 3)加入列表
                        list.append(itemText, null);
                        itemText = null;
                    }

                    if(carTypeNumber2 != 0)
                    {
                        for(int j = 0; j < carTypeNumber2; j++)
                        {
                            list.setFont(j, MainMidlet.font_small);
                        }
                    }

                    try
                    {
                        if(carTypeNumber2 > AdCanvas.selectedIndex)
                        {
                            list.setSelectedIndex(AdCanvas.selectedIndex, true);
                        }
                        else
                        {
                            list.setSelectedIndex(carTypeNumber2 - 1, true);
                        }
                        
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        list.setSelectedIndex(0, true);
                    }

                    list.addCommand(backCommand);
                    
                    if(carTypeNumber2 != 0)
                    {
                        list.addCommand(selectCommand);
                    }

                    list.setCommandListener(this);
                    MainMidlet.midlet.setCurrent(list);
                    return;
                }
        }
    }

    //*响应用户动作
    public final void commandAction(Command c, Displayable d)
    {
        // Back drops both blobs and the paging state and resets the saved position, so the next
        // list opens at item 0. Mode 3 returns to MainMenuCanvas2 with the saved screen. Other
        // modes open a new MainMenuCanvas and also clear itemValues and selectedId.
        if(c == backCommand)
        {
            switch(mode)
            {
                case 3:
                    AdCanvas.dbBlobA = null;
                    MainMidlet.Page = 0;
                    AdCanvas.dbBlobB = null;
                    MainMidlet.MaxPage = 0;
                    AdCanvas.selectedIndex = 0;
                    MainMidlet.midlet.setCurrent(new MainMenuCanvas2(0, returnScreen));
                    break;

                default:
                    AdCanvas.dbBlobA = null;
                    MainMidlet.Page = 0;
                    AdCanvas.dbBlobB = null;
                    MainMidlet.MaxPage = 0;
                    itemValues = null;
                    selectedId = 0;
                    AdCanvas.selectedIndex = 0;
                    MainMidlet.midlet.setCurrent(new MainMenuCanvas());
                    break;
            }
        }

        // Handles both the implicit select from pressing an item and the explicit select command.
        if(c == List.SELECT_COMMAND || c == selectCommand)
        {
            switch(mode)
            {
                case 3:
                    // Saved first, so a later list built from the same data reopens at this item.
                    AdCanvas.selectedIndex = list.getSelectedIndex();
                    int ptr1 = 0;
                    int decode_value1;
                    // The blob is walked again from the start to find the selected record's id and
                    // name. This walk must match the layout the constructor read, or the wrong id
                    // gets sent. With no blob the list is empty, as with a count of 0.
                    decode_value1 = AdCanvas.dbBlobA == null ? 0 : CouponUtils.readInt32(AdCanvas.dbBlobA, ptr1);
                    int carTypeNumber1 = decode_value1;
                    int length1;
                    ptr1 += 4;

                    if(carTypeNumber1 == 0)
                    {
                        return;
                    }

                    for(int i = 0; i < carTypeNumber1; i++)
                    {//! 1)读取选中项的ID
                        // Only the selected index records the id and name, but every record is
                        // walked so ptr stays aligned.
                        if(list.getSelectedIndex() == i)
                        {
                            decode_value1 = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr1);
                            selectedId = decode_value1;
                        }

                        ptr1 += 4;

                        //! 2)读取选中项的名称
                        decode_value1 = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr1);
                        length1 = decode_value1;
                        ptr1 += 4;

                        if(list.getSelectedIndex() == i)
                        {
                            try
                            {
                                MainMidlet.StrTitle = new String(AdCanvas.dbBlobA, ptr1, length1, "UTF-8");
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        ptr1 += length1;
                    }

                    // Page is reset before it goes into the query, so p3 is always 0 here. A user
                    // id of 12 and a record id of 5 give p1=12&p2=5&p3=0&p4=0.
                    AdCanvas.requestQuery = null;
                    MainMidlet.Page = 0;
                    AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + selectedId + "&p3=" + MainMidlet.Page + "&p4=0";
                    // The current screen is stored in AdCanvas.returnScreen and also passed to the
                    // request, which is of kind 32.
                    AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
                    HttpRequest httpE = new HttpRequest(32, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                    AdCanvas.requestQuery = null;
                    return;

                default:
                    // Saved first, so the position survives for the next list, as in mode 3.
                    AdCanvas.selectedIndex = list.getSelectedIndex();
                    int ptr = 0;
                    int decode_value;
                    decode_value = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr);
                    int carTypeNumber = decode_value;
                    int length;
                    ptr += 4;

                    if(carTypeNumber == 0)
                    {
                        return;
                    }

                    for(int i = 0; i < carTypeNumber; i++)
                    {//! 1)读取选中项的ID
                        // The same walk as the constructor: only the selected index keeps its id
                        // and name, while every record moves ptr on.
                        if(list.getSelectedIndex() == i)
                        {
                            decode_value = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr);
                            selectedId = decode_value;
                        }

                        ptr += 4;

                        //! 2)读取选中项的名称
                        decode_value = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr);
                        length = decode_value;
                        ptr += 4;

                        if(list.getSelectedIndex() == i)
                        {
                            try
                            {
                                MainMidlet.StrTitle = new String(AdCanvas.dbBlobA, ptr, length, "UTF-8");
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        ptr += length;

                        // In mode 2 the value string is skipped, 4 bytes plus its length, so the
                        // next id is read at the right offset.
                        if(mode == 2)
                        {
                            decode_value = CouponUtils.readInt32(AdCanvas.dbBlobA, ptr);
                            ptr += 4;
                            ptr += decode_value;
                        }
                    }

                    AdCanvas.requestQuery = null;
                    MainMidlet.Page = 0;
                    AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + selectedId + "&p3=" + MainMidlet.Page + "&p4=0";

                    //*按mode发送对应请求
                    switch(mode)
                    {
                        // Modes 0, 1 and 2 send request kinds 14, 22 and 28; any other mode builds
                        // the query but sends nothing.
                        case 0:
                            HttpRequest httpA = new HttpRequest(14,
                                AdCanvas.requestQuery,
                                MainMidlet.midlet.getCurrent());
                            break;

                        case 1:
                            HttpRequest httpB = new HttpRequest(22,
                                AdCanvas.requestQuery,
                                MainMidlet.midlet.getCurrent());
                            break;

                        case 2:
                            HttpRequest httpC = new HttpRequest(28,
                                AdCanvas.requestQuery,
                                MainMidlet.midlet.getCurrent());
                            break;
                    }

                    // The query string is cleared once it has been passed to the request.
                    AdCanvas.requestQuery = null;
                    break;
            }
        }
    }
}
