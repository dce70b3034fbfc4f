package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import main.MainMidlet;

/**
 * One request to the application server. The constructor hands it to the downloader thread;
 * onResponse gets the whole answer (int32 total length first), fills what the next screen reads
 * and shows that screen. Answers hold little-endian int32s, and strings and byte blocks as int32
 * length + UTF-8 or the bytes.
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
            case 3:
                trafficLoaded();
                break;
            case 4:
                MainMidlet.midlet.showInfoMessage(readString(), AlertType.INFO, prev);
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

    // 实时路况的应答：压缩的路况数据。第一次建立地图并启动它的线程，以后刷新同一张地图
    private void trafficLoaded() throws Exception {
        TrafficParser.parse(readBytes());
        new TrafficParser();
        if (AdCanvas.netLink == null) {
            AdCanvas.netLink = new RoadMapCanvas();
            AdCanvas.workerThread = new Thread(AdCanvas.netLink);
            AdCanvas.workerThread.start();
        }
        AdCanvas.netLink.initialize();
        AdCanvas.netLink.redraw();
        MainMidlet.midlet.setCurrent(AdCanvas.netLink);
    }

    private static void save(int record, String value) throws Exception {
        byte[] bytes = value.getBytes("UTF-8");
        MainMidlet.saveData(MainMidlet.db_user_info, record, bytes, 0, bytes.length);
    }

    private int readInt() {
        pos += 4;
        return CouponUtils.readInt32(data, pos - 4);
    }

    private byte[] readBytes() {
        byte[] bytes = new byte[readInt()];
        System.arraycopy(data, pos, bytes, 0, bytes.length);
        pos += bytes.length;
        return bytes;
    }

    private String readString() throws Exception {
        int len = readInt();
        pos += len;
        return new String(data, pos - len, len, "UTF-8");
    }
}
