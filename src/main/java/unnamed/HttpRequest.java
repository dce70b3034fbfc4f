package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

/**
 * One request to the application server. The constructor hands it to the downloader thread;
 * onResponse gets the whole answer (int32 total length first), fills what the next screen reads
 * and shows that screen. Answers hold little-endian int32s and strings as int32 length + UTF-8.
 */
public final class HttpRequest {
    private int type;
    private String query;
    private Displayable prev;
    private byte[] data;
    private int pos;

    public HttpRequest(int type, String query, Displayable prev) {
        this.type = type;
        this.query = query;
        this.prev = prev;
        MainMidlet.connNet.enqueue("/service.do?t=" + type + "&" + query, null, this, type, prev);
    }

    public void onResponse(byte[] data) throws Exception {
        this.data = data;
        pos = 4;
        switch (type) {
            case 1:
            case 2:
                loggedIn();
                break;
            case 15:
            case 24:
            case 29:
                giftListed();
                break;
            case 25:
                MainMidlet.midlet.showInfoMessage(readString(), AlertType.INFO, prev);
                break;
            case 30:
                couponUsed();
                break;
        }
    }

    // 登录、注册的应答：1 成功，0 失败，2 版本过期
    private void loggedIn() throws Exception {
        int status = readInt();
        if (status == 2) {
            new PromptForm(2);
        } else if (status == 0 && type == 1) {
            new PromptForm(4);
        } else if (status == 0) {
            MainMidlet.midlet.showInfoMessage(readString(), AlertType.INFO, prev);
        } else {
            MainMidlet.userId = readInt();
            MainMidlet.bulletinStr = readString();
            AdCanvas.userInfo = readString();
            AdCanvas.adState = readInt();
            AdCanvas.sceneId = readInt();
            HomeCanvas.menuItems = new String[readInt()];
            HomeCanvas.itemCodes = new int[HomeCanvas.menuItems.length];
            for (int i = 0; i < HomeCanvas.menuItems.length; i++) {
                HomeCanvas.itemCodes[i] = readInt();
                HomeCanvas.menuItems[i] = readString();
            }
            save(2, MainMidlet.userPhone);
            save(3, MainMidlet.userPW);
            save(5, AdCanvas.userInfo);
            MainMidlet.midlet.setCurrent(new InfoPageCanvas(2, MainMidlet.bulletinStr, prev));
        }
    }

    // 商户、优惠券列表：页数、条数，每条 id、名称、详情，由 GiftListScreen 从 dbBlobB 读出
    private void giftListed() {
        AdCanvas.dbBlobB = new byte[data.length - 4];
        System.arraycopy(data, 4, AdCanvas.dbBlobB, 0, AdCanvas.dbBlobB.length);
        if (type == 29) {
            new GiftListScreen(2, prev, "优惠券:");
        } else {
            new GiftListScreen(1, prev, type == 15 ? "特约商户" : "热门商户");
        }
    }

    // 使用优惠券：说明和优惠券图片；页面返回时 InfoPageCanvas 从 cursorImage 放回原图
    private void couponUsed() throws Exception {
        String text = readString();
        int len = readInt();
        AdCanvas.cursorImage = AdCanvas.tileImageB;
        AdCanvas.tileImageB = Image.createImage(data, pos, len);
        MainMidlet.midlet.setCurrent(new InfoPageCanvas(14, text, prev));
    }

    private static void save(int record, String value) throws Exception {
        byte[] bytes = value.getBytes("UTF-8");
        MainMidlet.saveData(MainMidlet.db_user_info, record, bytes, 0, bytes.length);
    }

    private int readInt() {
        pos += 4;
        return CouponUtils.readInt32(data, pos - 4);
    }

    private String readString() throws Exception {
        int len = readInt();
        pos += len;
        return new String(data, pos - len, len, "UTF-8");
    }
}
