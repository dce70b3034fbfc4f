/*
 * Shows one of two implicit LCDUI lists, chosen by the type passed to the constructor, with
 * entries drawn in MainMidlet.font_small. The last chosen index is kept in AdCanvas.selectedIndex,
 * so the list reopens on it. Picking an entry either builds a query in AdCanvas.requestQuery for a
 * new HttpRequest or opens QuizScreen. Back clears shared AdCanvas state and returns to
 * MainMenuCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.MainMidlet;

public final class RadioMenu implements CommandListener
{
    private int          type = 0;
    private List         list = null;
    private String       firstItem = null;
    private String       secondItem = null;
    private String       thirdItem = null;
    private String       fourthItem = null;
    /**
     * Both commands have type CANCEL; commandAction tells them apart by object identity, not by
     * type.
     */
    private Command      backCommand = new Command("返回", Command.CANCEL, 1);
    private Command      okCommand = new Command("确定", Command.CANCEL, 1);

    /**
     * Only types 0 and 1 build a list, and the steps after the switch need one. Type 0 gets four
     * entries and type 1 gets two.
     */
    public RadioMenu(int nType, Displayable d)
    {
        type = nType;
        switch (type)
        {
        case 0:
            list = new List("快乐频率", List.IMPLICIT);
            firstItem = "频率简介";
            secondItem = "主持人介绍";
            thirdItem = "节目单";
            fourthItem = "快乐活动";
            list.append(firstItem, null);
            list.append(secondItem, null);
            list.append(thirdItem, null);
            list.append(fourthItem, null);
            for (int i = 0; i < 4; i++)
                list.setFont(i, MainMidlet.font_small);
            break;
        case 1:
            list = new List("快乐互动", List.IMPLICIT);
            firstItem = "主持人互动";
            secondItem = "调查问卷";
            list.append(firstItem, null);
            list.append(secondItem, null);
            for (int i = 0; i < 2; i++)
                list.setFont(i, MainMidlet.font_small);
            break;
        }
        list.addCommand(backCommand);
        list.addCommand(okCommand);
        try
        {
            // Restores the index kept in AdCanvas.selectedIndex. If that index is out of range for
            // this list, setSelectedIndex throws and the first entry is selected instead; for
            // example, index 3 fails on the two-entry type 1 list.
            list.setSelectedIndex(AdCanvas.selectedIndex, true);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            list.setSelectedIndex(0, true);
        }
        // With SELECT_COMMAND set, picking an entry reaches commandAction the same way as
        // okCommand does.
        list.setSelectCommand(List.SELECT_COMMAND);
        list.setCommandListener(this);
        MainMidlet.midlet.setCurrent(list);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            // Back clears the shared AdCanvas state, including the selected index, so the next
            // menu opens on its first entry.
            AdCanvas.compereImages = null;
            AdCanvas.selectedIndex = 0;
            AdCanvas.returnScreen = null;
            AdCanvas.headerImage = null;
            AdCanvas.loadingAd = null;
            MainMidlet.midlet.setCurrent(new MainMenuCanvas());
        }
        if (c == List.SELECT_COMMAND || c == okCommand)
        {
            int nextIndex = list.getSelectedIndex();
            // The pick is stored before any request starts, so returning to this list reopens it
            // on the same entry.
            AdCanvas.selectedIndex = nextIndex;
            switch (type)
            {
            case 0:
                // The fourth entry resets Page and MaxPage to 0 and sends p2=0. Entries 0 to 2
                // send their index plus one instead, so 主持人介绍 at index 1 sends p2=2.
                if (nextIndex == 3)
                {
                    AdCanvas.requestQuery = null;
                    MainMidlet.Page = 0;
                    MainMidlet.MaxPage = 0;
                    AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append("&p2=")
                            .append(0).append("&p3=").append(0).toString();
                    new HttpRequest(20, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                } else
                {
                    try
                    {
                        AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append("&p2=")
                                .append((nextIndex + 1)).append("&p3=").append(0).toString();
                        new HttpRequest(19, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;
            case 1:
                // In type 1, the first entry opens QuizScreen directly, and the second resets Page
                // to 0 and sends it as p2.
                if (nextIndex == 0)
                {
                    MainMidlet.midlet.setCurrent(new QuizScreen());
                }
                if (nextIndex == 1)
                {
                    MainMidlet.Page = 0;
                    AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append("&p2=")
                            .append(MainMidlet.Page).append("&p3=").append(0).toString();
                    new HttpRequest(11, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                }
                break;
            }
        }
    }
}
