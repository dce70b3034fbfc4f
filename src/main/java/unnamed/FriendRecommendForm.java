/*
 * Builds and shows a form for recommending the program to friends by SMS, with a phone-number
 * field, an optional single-choice list of saved numbers from the shared
 * MainMidlet.recommendNumbers vector, and an editable message. commandAction handles the form's
 * commands. Adding or deleting a number edits the shared vector and then builds a fresh form,
 * which carries over the current message text. Sending runs on its own thread through run, which
 * gathers all numbers and sends the message to them. On success it clears the list and issues
 * HttpRequest type 7 with the user id and the joined numbers.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import main.MainMidlet;

/**
 * 推荐好友短信界面
 */
public final class  FriendRecommendForm implements CommandListener, Runnable {
    public Form form;  // 推荐好友界面
    public TextField phoneField, messageField; // 输入电话, 短信内容
    /**
     * Screen that the failure alert in run returns to.
     */
    public Displayable parentScreen;

    public String feeNote;

    private Command sendCommand, backCommand, addFriendCommand, deleteFriendCommand;
    private ChoiceGroup friendChoice = null;

    /**
     * recommend is the initial message text; the constructor puts the form on screen itself, so
     * constructing one is enough to switch the display.
     */
    public FriendRecommendForm(String recommend) {
        feeNote="注：短信费0.1元/条,由运营商收取";
        sendCommand = new Command("发送", Command.ITEM, 1);
        backCommand = new Command("返回", Command.ITEM, 0);
        addFriendCommand = new Command("添加", Command.CANCEL, 0);
        deleteFriendCommand = new Command("删除", Command.ITEM, 2);

        form = new Form("推荐好友");
        phoneField = new TextField("输入对方手机号码:", "", 20, TextField.PHONENUMBER);
        messageField = new TextField("信息内容:", recommend, 150, TextField.ANY);

        // friendChoice is built only when saved numbers exist and otherwise stays null, which the
        // 删除 handler checks before using it.
        if (MainMidlet.recommendNumbers.size() != 0) {
            String[] temp = new String[MainMidlet.recommendNumbers.size()];
            for (int i = 0; i < MainMidlet.recommendNumbers.size(); i++) {
                temp[i] = (String) MainMidlet.recommendNumbers.elementAt(i);
            }
            friendChoice = new ChoiceGroup("推荐好友电话：", ChoiceGroup.EXCLUSIVE, temp, null);
        }
        // Items go on the form in this order: phone field, saved-number choice, message, fee note.
        form.append(phoneField);
        if (MainMidlet.recommendNumbers.size() != 0) {
            form.append(friendChoice);
        }
        form.append(messageField);
        form.append(feeNote);
        form.addCommand(sendCommand);
        form.addCommand(backCommand);
        form.addCommand(addFriendCommand);
        form.addCommand(deleteFriendCommand);
        form.setCommandListener(this);
        MainMidlet.midlet.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == sendCommand) {
            // The send runs off the event thread; removing 发送 blocks a second send until run
            // restores it after a failure.
            new Thread(this).start();
            form.removeCommand(this.sendCommand);
        }
        if (command == addFriendCommand) {
            if (phoneField.getString().trim().length() != 0) {
                // Only trimmed numbers longer than 9 characters are saved, e.g. a 10-digit entry;
                // shorter ones are dropped, but the form is still rebuilt.
                if (phoneField.getString().trim().length() > 9) {
                    MainMidlet.recommendNumbers.addElement((String) phoneField.getString().trim());
                }
                // The new form replaces this one on screen with a refreshed choice list and the
                // same message.
                new FriendRecommendForm(messageField.getString());
            } else {
                MainMidlet.midlet.showInfoMessage("请输入电话号码！", AlertType.INFO, MainMidlet.midlet.getCurrent());
            }
        }
        if (command == this.deleteFriendCommand) {
            // 列表为空时没有可删除的号码
            if (friendChoice != null) {
                // The choice was filled in vector order, so the selected index is also the vector
                // index.
                int number = friendChoice.getSelectedIndex();
                MainMidlet.recommendNumbers.removeElementAt(number);
                new FriendRecommendForm(messageField.getString());
            }
        }
        if (command == backCommand) {
            MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);
        }
    }


    public final void run() {
        if (phoneField.getString().trim() != null) {
            // A typed number longer than 9 characters joins the list, so it is sent together with
            // the saved numbers.
            if ((phoneField.getString()).length() > 9) {
                MainMidlet.recommendNumbers.addElement(phoneField.getString().trim());
            }

            String[] temp;
            String p3 = "";
            // 添加 and 删除 change the list on the event thread, so it is copied under its lock.
            synchronized (MainMidlet.recommendNumbers) {
                temp = new String[MainMidlet.recommendNumbers.size()];
                int size = MainMidlet.recommendNumbers.size();
                for (int i = 0; i < size; i++) {
                    temp[i] = (String) MainMidlet.recommendNumbers.elementAt(i);
                    // p3 ends every number with a semicolon, e.g. "13800000000;13900000000;".
                    p3 += temp[i] + ";";
                }
            }
            boolean sent = SmsSender.sendToAll(messageField.getString(), temp);
            if (sent) {
                // The list is cleared only after a successful send; the HTTP report then sends p1
                // as the user id and p2 as the URL-encoded number list.
                MainMidlet.recommendNumbers.removeAllElements();
                String pamStr = "p1=" + MainMidlet.userId + "&p2=" + CouponUtils.urlEncode(p3);
                new HttpRequest(7, pamStr, MainMidlet.midlet.getCurrent());
            } else {
                // The numbers are kept, less the typed one that a retry adds again, and 发送 is
                // put back, so the user can retry.
                if ((phoneField.getString()).length() > 9) {
                    MainMidlet.recommendNumbers.removeElement(phoneField.getString().trim());
                }
                form.addCommand(this.sendCommand);
                MainMidlet.midlet.showInfoMessage("推荐好友失败！", AlertType.ERROR, parentScreen);
            }
        }
    }
}
