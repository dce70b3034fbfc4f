package unnamed;

import javax.microedition.lcdui.Displayable;

public final class GiftListScreen {
    public GiftListScreen(int type, Displayable prev, String title) {
    }
}
