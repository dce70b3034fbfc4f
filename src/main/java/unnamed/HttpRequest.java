/*
 * Sends one numbered request through MainMidlet.connNet and, when its answer arrives, decodes it
 * by that number and shows the next screen. onResponse stores the bytes and dispatches to a
 * handler. Handlers either read fields in answer order through one cursor shared by readInt,
 * readString and readBytes, or pass the unread remainder to a list screen in AdCanvas.dbBlobA or
 * dbBlobB. Results go into static fields of MainMidlet, AdCanvas and HomeCanvas that later screens
 * read.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

/**
 * One request to the application server. The constructor hands it to the downloader thread;
 * onResponse gets the whole answer (int32 total length first), fills what the next screen reads
 * and shows that screen. Answers hold little-endian int32s, and strings and byte blocks as int32
 * length + UTF-8 or the bytes.
 */
public final class HttpRequest {
    // 分类、文章列表的标题，下标即 SelectListScreen、InfoListScreen 的类型
    private static final String[] LIST_TITLES = {"新闻快报", "爱车有道", "快乐顾问", "特约资讯"};
    /**
     * Selects the decoder, and is tested again inside answered, loggedIn and giftListed.
     */
    private int type;
    /**
     * The screen the next page goes back to, and where failed submissions return.
     */
    private Displayable prev;
    private byte[] data;
    private int pos;

    public HttpRequest(int type, String query, Displayable prev) {
        this.type = type;
        this.prev = prev;
        // For type 25 and query "p1=42" the path is "/service.do?t=25&p1=42".
        MainMidlet.connNet.enqueue("/service.do?t=" + type + "&" + query, null, this, type, prev);
    }

    public void onResponse(byte[] data) throws Exception {
        this.data = data;
        // Starts after the int32 total length, so the first read gets the first field.
        pos = 4;
        switch (type) {
            case 1:
            case 2:
                loggedIn();
                break;
            case 5:
                page(7);
                break;
            case 6:
                page(9);
                break;
            case 7:
            case 9:
            case 10:
            case 39:
                // These submissions return to AdCanvas.returnScreen on success, while 23 and 34
                // below return to prev.
                answered(AdCanvas.returnScreen);
                break;
            case 8:
                myInfo();
                break;
            case 23:
            case 34:
                answered(prev);
                break;
            case 26:
                page(24);
                break;
            case 36:
                // The page count comes before the text. Types 37 and 38 keep theirs in PICCMaxPage
                // instead and show page type 29 or 30.
                MainMidlet.MaxPage = readInt();
                page(28);
                break;
            case 37:
            case 38:
                MainMidlet.PICCMaxPage = readInt();
                page(type == 37 ? 29 : 30);
                break;
            case 42:
                page(31);
                break;
            case 13:
                categories(0);
                break;
            case 21:
                categories(1);
                break;
            case 27:
                categories(2);
                break;
            case 40:
                categories(3);
                break;
            case 14:
                articles(0);
                break;
            case 22:
                articles(1);
                break;
            case 28:
                articles(2);
                break;
            case 32:
                articles(3);
                break;
            case 19:
                channel();
                break;
            case 20:
                AdCanvas.dbBlobB = rest();
                new ActivityListScreen(0, prev);
                break;
            case 11:
                AdCanvas.dbBlobB = rest();
                new Navigator(0, prev);
                break;
            case 16:
            case 33:
            case 35:
                MainMidlet.MaxPage = readInt();
                page(type == 16 ? 4 : 5);
                break;
            case 17:
                MainMidlet.midlet.showInfoMessage(readString(), AlertType.INFO, AdCanvas.returnScreen);
                break;
            case 4:
            case 12:
            case 25:
                // For 25, the billing order, prev is the billing form, so dismissing the message
                // shows that form again.
                MainMidlet.midlet.showInfoMessage(readString(), AlertType.INFO, prev);
                break;
            case 15:
            case 24:
            case 29:
                giftListed();
                break;
            case 30:
                couponUsed();
                break;
            case 3:
                trafficLoaded();
                break;
        }
    }

    // 快乐频率：主持人介绍（第 2 项）的应答是主持人列表，频率简介、节目单是一页文字
    private void channel() throws Exception {
        if (AdCanvas.selectedIndex == 1) {
            AdCanvas.dbBlobB = rest();
            MainMidlet.midlet.setCurrent(new ChannelCanvas(0, prev));
        } else {
            MainMidlet.midlet.setCurrent(new InfoPageCanvas(6, readString(), prev));
        }
    }

    // 应答是一页文字
    private void page(int pageType) throws Exception {
        MainMidlet.midlet.setCurrent(new InfoPageCanvas(pageType, readString(), prev));
    }

    // 提交的应答：1 成功，0 失败，然后是提示文字；失败时回到提交的界面。修改密码成功才保存新密码
    private void answered(Displayable next) throws Exception {
        // Any nonzero status counts as success, and only a successful password change (type 9)
        // stores the new password in record 3.
        if (readInt() == 0) {
            next = prev;
        } else if (type == 9) {
            save(3, MainMidlet.userPW);
        }
        MainMidlet.midlet.showInfoMessage(readString(), AlertType.INFO, next);
    }

    // 我的信息：每行以5个字的标签开头，修改昵称从第2行读出旧昵称
    private void myInfo() throws Exception {
        // The count sizes labelList before its strings are read, and each line ends in CRLF.
        AdCanvas.labelList = new String[readInt()];
        String info = "";
        for (int i = 0; i < AdCanvas.labelList.length; i++) {
            AdCanvas.labelList[i] = readString();
            info += AdCanvas.labelList[i] + "\r\n";
        }
        MainMidlet.midlet.setCurrent(new InfoPageCanvas(13, info, prev));
    }

    // 登录、注册的应答：1 成功，0 失败，2 版本过期
    private void loggedIn() throws Exception {
        int status = readInt();
        // Status 2 is checked first. A failed type 1 shows PromptForm 4 without reading a message,
        // while any other failed type reads and shows one.
        if (status == 2) {
            new PromptForm(2);
        } else if (status == 0 && type == 1) {
            new PromptForm(4);
        } else if (status == 0) {
            MainMidlet.midlet.showInfoMessage(readString(), AlertType.INFO, prev);
        } else {
            // Fields are read in answer order: user id, bulletin, user info, adState, sceneId,
            // then the menu count and a code and name per entry.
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
            // Phone, password and user info are kept in records 2, 3 and 5 of db_user_info.
            save(2, MainMidlet.userPhone);
            save(3, MainMidlet.userPW);
            save(5, AdCanvas.userInfo);
            MainMidlet.midlet.setCurrent(new InfoPageCanvas(2, MainMidlet.bulletinStr, prev));
        }
    }

    // 栏目的分类：数量，每项 id、名称（快乐顾问另有客服电话）
    private void categories(int mode) {
        AdCanvas.dbBlobA = rest();
        // mode indexes LIST_TITLES, so only 0 to 3 are valid.
        new SelectListScreen(mode, prev, LIST_TITLES[mode]);
    }

    // 一个分类某页的文章：总页数、数量，每项 名称、标题、内容
    private void articles(int mode) {
        AdCanvas.dbBlobB = rest();
        new InfoListScreen(mode, prev, LIST_TITLES[mode]);
    }

    // 商户、优惠券列表：页数、条数，每条 id、名称、详情，由 GiftListScreen 从 dbBlobB 读出
    private void giftListed() {
        AdCanvas.dbBlobB = rest();
        if (type == 29) {
            new GiftListScreen(2, prev, "优惠券:");
        } else {
            new GiftListScreen(1, prev, type == 15 ? "特约商户" : "热门商户");
        }
    }

    // 使用优惠券：说明和优惠券图片；页面返回时 InfoPageCanvas 从 savedHeaderImage 放回原图
    private void couponUsed() throws Exception {
        String text = readString();
        byte[] image = readBytes();
        // The current header must be saved before it is replaced, or the page could not put it
        // back.
        AdCanvas.savedHeaderImage = AdCanvas.headerImage;
        AdCanvas.headerImage = Image.createImage(image, 0, image.length);
        MainMidlet.midlet.setCurrent(new InfoPageCanvas(14, text, prev));
    }

    // 实时路况的应答：压缩的路况数据。第一次建立地图并启动它的线程，以后刷新同一张地图
    private void trafficLoaded() throws Exception {
        TrafficParser.parse(readBytes());
        new TrafficParser();
        // The map and its thread are created on the first traffic answer only. Later answers reuse
        // them and just reinitialize and redraw.
        if (AdCanvas.mapCanvas == null) {
            AdCanvas.mapCanvas = new RoadMapCanvas();
            AdCanvas.mapThread = new Thread(AdCanvas.mapCanvas);
            AdCanvas.mapThread.start();
        }
        AdCanvas.mapCanvas.initialize();
        AdCanvas.mapCanvas.redraw();
        MainMidlet.midlet.setCurrent(AdCanvas.mapCanvas);
    }

    private static void save(int record, String value) throws Exception {
        byte[] bytes = value.getBytes("UTF-8");
        MainMidlet.saveData(MainMidlet.db_user_info, record, bytes, 0, bytes.length);
    }

    private int readInt() {
        // The cursor moves before the read, so pos - 4 is where this int starts.
        pos += 4;
        return CouponUtils.readInt32(data, pos - 4);
    }

    // 应答去掉长度头后的全部内容
    private byte[] rest() {
        // For a 100-byte answer read from 4, the copy is the last 96 bytes.
        byte[] blob = new byte[data.length - pos];
        System.arraycopy(data, pos, blob, 0, blob.length);
        return blob;
    }

    private byte[] readBytes() {
        byte[] bytes = new byte[readInt()];
        // Copies exactly the length given by the preceding int32 and moves the cursor past it.
        System.arraycopy(data, pos, bytes, 0, bytes.length);
        pos += bytes.length;
        return bytes;
    }

    private String readString() throws Exception {
        int len = readInt();
        // From pos 4 with length 6, the int is read at 4, pos becomes 14, and the string is bytes
        // 8 to 13.
        pos += len;
        return new String(data, pos - len, len, "UTF-8");
    }
}
