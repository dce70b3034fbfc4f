package unnamed;

import javax.microedition.lcdui.Displayable;

public final class BillingScreen {
    public BillingScreen(int mode, String title, Displayable prev) {
    }
}
