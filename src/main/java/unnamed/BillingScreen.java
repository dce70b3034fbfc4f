package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import main.MainMidlet;

/**
 * The membership billing page HomeCanvas opens while the member card is locked: mode 2 before the
 * first order, mode 3 when the monthly membership has run out (adState 1003). 订购 sends the
 * monthly charge (request 25); 返回 goes back to AdCanvas.returnScreen, set by HomeCanvas.
 */
public final class BillingScreen implements CommandListener {
    private Form form = null;
    private Command orderCommand = new Command("订购", Command.OK, 0);
    private Command backCommand = new Command("返回", Command.BACK, 0);

    public BillingScreen(int mode, String title, Displayable prev) {
        form = new Form(title);
        if (mode == 3) {
            form.append("您的会员卡包月已到期，续订后可继续使用电子会员卡。\r\n");
        } else {
            form.append("您尚未开通会员卡，订购包月服务后即可使用电子会员卡，享受特约商户折扣优惠。\r\n");
        }
        form.append("注：包月费由运营商收取");
        form.addCommand(orderCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        MainMidlet.midlet.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == orderCommand) {
            AdCanvas.requestQuery = "p1=" + MainMidlet.userId;
            new HttpRequest(25, AdCanvas.requestQuery, form);
            AdCanvas.requestQuery = null;
        }
        if (c == backCommand) {
            MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);
        }
    }
}
