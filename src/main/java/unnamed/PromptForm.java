/*
 * Builds a one-message Form chosen by a numeric kind, shows it, and acts on its commands. It
 * records the screen that was current at construction so back and cancel can return there. The
 * constructor picks buildForm or buildMessageForm, and commandAction branches on the command and
 * the kind to exit, return, open a URL or show another canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import main.MainMidlet;

public final class PromptForm implements CommandListener {
    /**
     * Set before buildForm runs, because buildForm picks its commands from this field rather than
     * from its argument.
     */
    public int kind = 0;
    /**
     * Cancel, exit and back all have the CANCEL type.
     */
    public Command confirmCommand = new Command("确定", Command.OK, 1);
    public Command cancelCommand = new Command("取消", Command.CANCEL, 0);
    public Command exitCommand = new Command("退出", Command.CANCEL, 0);
    public Command loginCommand = new Command("登录", Command.OK, 0);
    public Command backCommand = new Command("返回", Command.CANCEL, 0);
    private Displayable previousScreen;
    private Form form = null;
    private String message = null;
    private StringItem messageItem;

    public PromptForm(int kind) {
        // Captured before any form is shown, so it holds the screen that was showing when the
        // prompt opened.
        this.previousScreen = MainMidlet.midlet.getCurrent();
        this.kind = kind;
        // Kinds other than 1, 2, 4, 5 and 6 build nothing, leaving form null and the display
        // unchanged.
        switch (kind) {
            case 1:
                buildForm(1);
                break;
            case 2:
                buildMessageForm("更新信息", "您使用的软件需要更新");
                break;
            case 4:
                buildForm(4);
                break;
            case 5:
                buildForm(5);
                break;
            case 6:
                buildForm(6);
                break;
        }
    }

    private void buildForm(int code) {
        this.form = new Form("");
        if (code == 1) {
            this.message = "是否退出\"快乐1062车主宝典\"？";
        }
        if (code == 4) {
            this.message = "该手机号没有注册或密码错误";
        }
        if (code == 5) {
            this.message = "抱歉，程序发生异常请重新在进入，按确定按钮进入九宫图，按退出按钮退出程序。";
        }
        if (code == 6) {
            this.message = "此功能暂未开放！";
        }
        if (code == 11) {
            this.message = "";
        }
        // Kind 1 gets confirm and cancel, kind 4 login and exit, kind 5 confirm and exit, and kind
        // 6 back only.
        if (this.kind == 1) {
            this.form.addCommand(this.confirmCommand);
            this.form.addCommand(this.cancelCommand);
        }
        if (this.kind == 4) {
            this.form.addCommand(this.loginCommand);
            this.form.addCommand(this.exitCommand);
        }
        if (this.kind == 5) {
            this.form.addCommand(this.confirmCommand);
            this.form.addCommand(this.exitCommand);
        }
        if (this.kind == 6) {
            this.form.addCommand(this.backCommand);
        }
        this.messageItem = new StringItem("", this.message);
        this.form.append(this.messageItem);
        this.form.setCommandListener(this);
        MainMidlet.midlet.setCurrent(this.form);
    }

    private void buildMessageForm(String title, String text) {
        this.form = new Form(title);
        StringItem item = new StringItem("", text);
        this.form.append(item);
        // Kind 2 offers cancel and confirm: confirm opens the update address and exits, and cancel
        // just exits.
        this.form.addCommand(this.cancelCommand);
        this.form.addCommand(this.confirmCommand);
        this.form.setCommandListener(this);
        MainMidlet.midlet.setCurrent(this.form);
    }

    public final void commandAction(Command c, Displayable d) {
        // Back appears only on kind 6, so it needs no kind check.
        if (c == this.backCommand) {
            MainMidlet.midlet.setCurrent(this.previousScreen);
        }
        // Login belongs only to kind 4, which returns to LoginMenuCanvas; kind 5's confirm opens
        // MainMenuCanvas.
        if (c == this.confirmCommand || c == this.loginCommand) {
            if (this.kind == 1) {
                MainMidlet.midlet.exitMidlet();
            }
            if (this.kind == 2) {
                // Whether or not platformRequest throws, the midlet exits afterwards.
                try {
                    String url = new StringBuffer().append("http://www.downloads.example/1062web/1062.CAB?id=").append(AdCanvas.channelCode).toString();
                    MainMidlet.midlet.platformRequest(url);
                    MainMidlet.midlet.exitMidlet();
                } catch (Exception e) {
                    MainMidlet.midlet.exitMidlet();
                    e.printStackTrace();
                }
            }
            if (this.kind == 4) {
                MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
            }
            if (this.kind == 5) {
                MainMidlet.midlet.setCurrent(new MainMenuCanvas());
            }
        }
        // On kind 1, cancel returns to the saved screen; on kinds 2, 4 and 5, cancel or exit
        // quits.
        if (c == this.cancelCommand || c == this.exitCommand) {
            if (this.kind == 1) {
                MainMidlet.midlet.setCurrent(this.previousScreen);
            }
            if (this.kind == 2 || this.kind == 4 || this.kind == 5) {
                MainMidlet.midlet.exitMidlet();
            }
        }
    }
}
