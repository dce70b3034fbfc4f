/*
 * Drives the member-club menu end to end against the stub server, using one registered phone
 * number. Tests run in name order and share state. The merchants saved in a and b are what d
 * lists, and d empties the favourites so g finds exactly one record. Test f expects the account's
 * starting adState of 1001, which i restores in its finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.MainMidlet;
import server.AppServer;

/** 快乐车友: merchants, hot merchants, coupons, favourites, searches, member card; steps build on each other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarClubTest extends EmulatorHarness {
    /**
     * Every test runs under this account, registered once before the first test.
     */
    private static final String PHONE = "13800000006";

    @BeforeClass
    public static void enter() throws Exception {
        registerAndEnter(PHONE);
    }

    /** Opens 快乐车友 from the main menu and picks entry n (0 会员卡, 1 优惠券, 2 收藏夹, 3 热门, 4 搜索, 5+ categories). */
    private static void club(int entry) {
        openMenu(7);
        waitFor(HomeCanvas.class);
        AdCanvas.homeSelection = entry;
        gameKey(Canvas.FIRE);
    }

    private static InfoPageCanvas open(List list, int row) {
        choose(list, row);
        return waitFor(InfoPageCanvas.class);
    }

    @Test
    public void a_categoryMerchantsArePagedOpenedAndSaved() throws Exception {
        club(6);
        List list = waitFor(List.class);
        // Category entry 6 has two pages and three rows on the first.
        assertEquals("特约商户(1/2)", list.getTitle());
        assertEquals(3, list.size());
        command("下一页");
        list = waitForNew(List.class, list);
        assertEquals("特约商户(2/2)", list.getTitle());
        InfoPageCanvas page = open(list, 0);
        // Row 0 of page 2 is merchant 104, opened as page type 18. The left soft key saves it, and
        // the same page stays after the message.
        assertEquals(18, field(page, "pageType"));
        assertEquals(104, HomeCanvas.selectedItemId);
        assertTrue(text(page).contains("会员贴膜九折"));
        key(LEFT_SOFT);
        assertEquals("收藏成功", alertText());
        dismiss();
        assertSame(page, waitFor(InfoPageCanvas.class));
    }

    @Test
    public void b_hotMerchantsAreListedAndSaved() throws Exception {
        club(3);
        List list = waitFor(List.class);
        assertEquals("热门商户(1/1)", list.getTitle());
        assertEquals("[车之美洗车中心, 快修汽车维修厂, 老街餐厅]", rows(list).toString());
        InfoPageCanvas page = open(list, 1);
        assertEquals(201, HomeCanvas.selectedItemId);
        assertTrue(text(page).contains("会员工时费八折"));
        key(LEFT_SOFT);
        assertEquals("收藏成功", alertText());
        dismiss();
        waitFor(InfoPageCanvas.class);
        key(RIGHT_SOFT);
        // Going back shows a newly built list, so waitForNew is needed rather than waitFor.
        assertEquals("热门商户(1/1)", waitForNew(List.class, list).getTitle());
        command("返回");
        waitFor(HomeCanvas.class);
    }

    @Test
    public void c_couponIsOpenedAndUsedAndBackReturnsToIt() throws Exception {
        club(1);
        waitFor(CouponCanvas.class);
        // Coupon entry 2 lists coupons, while entry 0 is the coupon search used in e.
        AdCanvas.couponSelection = 2;
        gameKey(Canvas.FIRE);
        List list = waitFor(List.class);
        assertEquals("[洗车八折券, 打蜡九折券]", rows(list).toString());
        InfoPageCanvas coupon = open(list, 0);
        assertEquals(26, field(coupon, "pageType"));
        Image header = AdCanvas.headerImage;
        key(LEFT_SOFT);
        InfoPageCanvas used = waitForNew(InfoPageCanvas.class, coupon);
        assertEquals(14, field(used, "pageType"));
        // Using the coupon opens page type 14, whose coupon number joins the user id and coupon id
        // 501, and swaps in a 120-pixel-wide header image.
        assertTrue(text(used).contains("券号：" + MainMidlet.userId + "-501"));
        assertEquals(120, AdCanvas.headerImage.getWidth());
        // The coupon page's refresh timer is stopped while the used page is shown, and runs again
        // shortly after returning to it.
        assertNull(field(coupon, "refreshTimer"));
        key(RIGHT_SOFT);
        assertSame(coupon, waitFor(InfoPageCanvas.class));
        // Back restores the very header image that was shown before the coupon was used.
        assertSame(header, AdCanvas.headerImage);
        sleep(100);
        assertNotNull(field(coupon, "refreshTimer"));
    }

    @Test
    public void d_favouritesOpenDeleteAndClear() throws Exception {
        club(2);
        List list = waitFor(List.class);
        // These are the two merchants saved by tests a and b, opened from here as page type 21.
        assertEquals("[星光汽车美容, 快修汽车维修厂]", rows(list).toString());
        InfoPageCanvas page = open(list, 0);
        assertEquals(21, field(page, "pageType"));
        assertTrue(text(page).contains("会员贴膜九折"));
        key(RIGHT_SOFT);
        assertSame(list, waitFor(List.class));
        // Back leaves row 0 selected, so 删除 removes the first favourite.
        command("删除");
        list = waitForNew(List.class, list);
        assertEquals("[快修汽车维修厂]", rows(list).toString());
        command("全部清空");
        list = waitForNew(List.class, list);
        assertEquals("[收藏夹无内容]", rows(list).toString());
        command("返回");
        waitFor(HomeCanvas.class);
    }

    @Test
    public void e_searchesNarrowMerchantsAndCoupons() throws Exception {
        club(4);
        Form form = waitFor(Form.class);
        assertEquals("搜索商户", form.getTitle());
        ((TextField) form.get(0)).setString("洗车");
        // A merchant search returns to HomeCanvas, and FIRE there lists the matches.
        command("确定");
        waitFor(HomeCanvas.class);
        gameKey(Canvas.FIRE);
        List list = waitFor(List.class);
        assertEquals("[车之美洗车中心, 亮洁洗车行]", rows(list).toString());

        club(1);
        waitFor(CouponCanvas.class);
        AdCanvas.couponSelection = 0;
        gameKey(Canvas.FIRE);
        form = waitFor(Form.class);
        assertEquals("搜索优惠券", form.getTitle());
        ((TextField) form.get(0)).setString("九折");
        command("确定");
        CouponCanvas coupons = waitFor(CouponCanvas.class);
        // While badAnswer is set, the stub sends these bytes for any request. The test expects an
        // alert, then the same coupon screen, and the finally block lets later requests reach
        // AppServer again.
        badAnswer = new byte[]{9, 0, 0, 0, 1, 0, 0, 0};
        try {
            gameKey(Canvas.FIRE);
            dismiss();
        } finally {
            badAnswer = null;
        }
        assertSame(coupons, waitFor(CouponCanvas.class));
        gameKey(Canvas.FIRE);
        list = waitFor(List.class);
        assertEquals("[打蜡九折券, 保养九折券]", rows(list).toString());
    }

    @Test
    public void f_newAccountGetsBillingAndOrderingStaysUnpaid() throws Exception {
        club(0);
        Form form = waitFor(Form.class);
        assertEquals("计费页面", form.getTitle());
        // A fresh account gets the billing text for an unopened card.
        assertTrue(((StringItem) form.get(0)).getText().contains("尚未开通"));
        command("订购");
        assertEquals("订购包月未成功，会员卡未开通。", alertText());
        dismiss();
        assertSame(form, waitFor(Form.class));
        // The order is refused, so neither the client nor the server account changes from 1001.
        assertEquals(1001, AdCanvas.adState);
        assertEquals(1001, AppServer.users.get(PHONE).adState);
        command("返回");
        waitFor(HomeCanvas.class);
    }

    @Test
    public void g_secondSaveIsRefusedAndTheRecordKeepsItsLayout() throws Exception {
        club(7);
        // Row 1 of category entry 7 is saved once, and a second save is refused and leaves one
        // record.
        InfoPageCanvas page = open(waitFor(List.class), 1);
        key(LEFT_SOFT);
        assertEquals("收藏成功", alertText());
        dismiss();
        waitFor(InfoPageCanvas.class);
        key(LEFT_SOFT);
        assertEquals("该商户已收藏，不能重复收藏", alertText());
        dismiss();
        Vector<?> records = new RecordStoreManager().readRecords(MainMidlet.db_gift_info);
        assertEquals(1, records.size());
        byte[] r = (byte[]) records.elementAt(0);
        // Record layout: id at 0, name length at 4, name from 8, text length at 8 + nameLen and
        // text from 12 + nameLen, with nothing after it.
        int nameLen = CouponUtils.readInt32(r, 4);
        int textLen = CouponUtils.readInt32(r, 8 + nameLen);
        assertEquals(202, CouponUtils.readInt32(r, 0));
        assertEquals("安途轮胎维修", new String(r, 8, nameLen, "UTF-8"));
        // The saved text matches the page's lines once the CRLF breaks are removed.
        assertEquals(String.join("", page.lines), new String(r, 12 + nameLen, textLen, "UTF-8").replace("\r\n", ""));
        assertEquals(r.length, 12 + nameLen + textLen);
    }

    @Test
    public void h_pagesWrapJumpsStayWithinMaxPageAndNoMatchIsEmpty() throws Exception {
        club(6);
        List list = waitFor(List.class);
        // From page 1 of 2, previous wraps to the last page.
        command("上一页");
        list = waitForNew(List.class, list);
        assertEquals("特约商户(2/2)", list.getTitle());
        command("跳页");
        Form form = waitFor(Form.class);
        ((TextField) form.get(0)).setString("3");
        // Page 3 exceeds MaxPage 2 and is refused with a message, and the input form returns for
        // another try.
        command("确定");
        assertEquals("当前的最大页码为2", alertText());
        dismiss();
        ((TextField) waitFor(Form.class).get(0)).setString("1");
        command("确定");
        assertEquals("特约商户(1/2)", waitForNew(List.class, list).getTitle());

        club(4);
        ((TextField) waitFor(Form.class).get(0)).setString("无此商户");
        command("确定");
        waitFor(HomeCanvas.class);
        gameKey(Canvas.FIRE);
        list = waitFor(List.class);
        // No match gives a title without a page counter and one placeholder row.
        assertEquals("特约商户", list.getTitle());
        assertEquals("[无相关信息]", rows(list).toString());
        display().commandAction(List.SELECT_COMMAND, list);
        assertSame(list, current());
    }

    @Test
    public void i_cardShowsOnlyWhenPaidOrInSceneOne() throws Exception {
        AppServer.User user = AppServer.users.get(PHONE);
        try {
            // The login answer carries adState, so the MIDlet is restarted to pick up the changed
            // value.
            user.adState = 1003;
            start();
            waitFor(InfoPageCanvas.class);
            club(0);
            Form form = waitFor(Form.class);
            assertTrue(((StringItem) form.get(0)).getText().contains("已到期"));

            // Scene 1 shows the card page (type 23) even while the month is expired.
            AdCanvas.sceneId = 1;
            club(0);
            InfoPageCanvas card = waitFor(InfoPageCanvas.class);
            assertEquals(23, field(card, "pageType"));
            AdCanvas.sceneId = 0;

            user.adState = 0;
            start();
            waitFor(InfoPageCanvas.class);
            club(0);
            assertEquals(23, field(waitForNew(InfoPageCanvas.class, card), "pageType"));
        } finally {
            // Restored so that later tests see the account as new.
            user.adState = 1001;
            AdCanvas.sceneId = 0;
        }
    }
}
