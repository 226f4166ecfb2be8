package com.taltafen.mini.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.taltafen.mini.R;
import com.taltafen.mini.Screens;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.main.ui.dialog.BaseDialog;
import com.taltafen.mini.standin.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The Business tab's recharge, package, points mall, coupon and WeChat jobs (M14-M27), from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {

    private MainActivity main;
    private Store.Shop shop;

    @Before
    public void setUp() {
        main = Screens.loggedIn();
        shop = Screens.shop();
    }

    @After
    public void tearDown() {
        Screens.settle();
    }

    /** M14: 100 with a 20 bonus; the balance is stored and shown on the member's page. */
    @Test
    public void m14_rechargeWithBonus() {
        Store.Member m = member("R1", "京A1");
        Activity detail = detail("R1");
        detail.findViewById(R.id.balance_recharge).performClick();
        Activity recharge = payScreen(detail);
        Screens.type(recharge, R.id.remaining, "100");
        Screens.type(recharge, R.id.et_give, "20");
        recharge.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("recharged", recharge::isFinishing);
        assertEquals(120.0, m.remaining, 0.001);
        Screens.back(detail, recharge);
        Screens.waitFor("balance", () -> Screens.shown(detail, R.id.remaining).equals("120.00"));
    }

    /** M15 (= O35): 30 refunded of a balance of 50, after 10 was stopped for want of a pay type. */
    @Test
    public void m15_refund() {
        Store.Member m = member("F1", "京A2");
        Screens.api("/member/api/v1/recharge_money/", "card_num", "F1", "price", "50", "give_price", "0",
                "pay_type_id", "10001", "pay_type_raw_id", "1", "remark", "");
        Activity detail = detail("F1");
        detail.findViewById(R.id.balance_refund).performClick();
        Activity refund = submittedBeforePayTypes(detail, "10");
        Screens.waitFor("pay types", () -> !Screens.shown(refund, R.id.pay_type).isEmpty());
        Screens.type(refund, R.id.remaining, "30");
        refund.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("refunded", refund::isFinishing);
        assertEquals(20.0, m.remaining, 0.001);
        assertEquals("退款成功!", ShadowToast.getTextOfLatestToast());
    }

    /** M16: 5 uses of a project picked from the member's suggestions; the price follows the count. */
    @Test
    public void m16_buyProjectUses() {
        member("P1", "京A3");
        Activity detail = detail("P1");
        detail.findViewById(R.id.service_recharge).performClick();
        Activity buy = payScreen(detail);
        AutoCompleteTextView item = buy.findViewById(R.id.service_item);
        Screens.requestsDone(); // the suggestions are the projects the screen loads as it opens
        item.requestFocus();
        item.setText("洗车");
        Screens.waitFor("suggestions", () -> item.getAdapter().getCount() == 1);
        item.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Screens.type(buy, R.id.count, "5");
        assertEquals("150.00", Screens.shown(buy, R.id.price));
        buy.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("bought", buy::isFinishing);
        Store.Purchase p = shop.purchases.get(0);
        assertEquals("洗车 5.0 150.0", p.projectName + " " + p.remaining + " " + p.price);
        Screens.back(detail, buy);
        Screens.waitFor("purchase row", () -> Screens.text(detail).contains("洗车"));
    }

    /** M17: a package picked in the chooser; one purchase per item, the package shown on the member's page. */
    @Test
    public void m17_buyPackage() {
        member("K1", "京A4");
        Screens.api("/member/api/v1/create_package/", "name", "保养套餐", "price", "300", "remark", "",
                "items", "[{\"name\":\"洗车\",\"count\":4},{\"name\":\"更换机油\",\"count\":1}]");
        Activity detail = detail("K1");
        detail.findViewById(R.id.package_recharge).performClick();
        Activity buy = Screens.next(detail);
        AdapterView<?> packages = ShadowDialog.getLatestDialog().findViewById(R.id.pay_type_list);
        Screens.waitFor("packages", () -> packages.getAdapter().getCount() == 1);
        packages.performItemClick(null, 0, 0);
        Screens.waitFor("pay types", () -> !Screens.shown(buy, R.id.pay_type).isEmpty());
        assertEquals("洗车 x4\n更换机油 x1", Screens.shown(buy, R.id.package_description));
        buy.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("bought", buy::isFinishing);
        assertEquals(2, shop.purchases.size());
        assertEquals("保养套餐 4.0", shop.purchases.get(0).packageName + " " + shop.purchases.get(0).remaining);
        Screens.back(detail, buy);
        Screens.waitFor("package row", () -> Screens.text(detail).contains("保养套餐"));
    }

    /** M18: with no package yet the prompt opens the editor; the new package (one item) comes back selected. */
    @Test
    public void m18_createPackage() {
        Activity buy = packagePrompt("N1", "京A5");
        Screens.confirm();
        Activity editor = Screens.next(buy);
        Screens.type(editor, R.id.package_name, "洗车卡");
        Screens.type(editor, R.id.package_price, "100");
        pickItem(editor, "洗车", "4");
        assertTrue(Screens.text(editor).contains("洗车"));
        editor.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("created", editor::isFinishing);
        assertEquals("洗车卡 {洗车=4}", shop.packages.get(0).name + " " + shop.packages.get(0).items);
        Screens.back(buy, editor);
        assertEquals("洗车卡", Screens.shown(buy, R.id.package_name));
        assertEquals("洗车 x4", Screens.shown(buy, R.id.package_description));
    }

    /** M19 (= O10): 开单 for a member's car, then 新增项目: the picked line (2 x 精洗) joins the order. */
    @Test
    public void m19_projectLineForOrder() {
        member("O1", "京A6");
        main.findViewById(R.id.create_order).performClick();
        Activity plates = Screens.next(main);
        plates.findViewById(R.id.btn_other).performClick();
        Dialog plate = ShadowDialog.getLatestDialog();
        ((EditText) plate.findViewById(R.id.plate_number)).setText("京A6");
        plate.findViewById(R.id.btn_right).performClick();
        Screens.waitFor("plate", plates::isFinishing);
        Activity order = Screens.next(plates);
        Screens.until("order", () -> Screens.text(order).contains("张三")); // the order screen loads 500 ms after it resumes
        order.findViewById(R.id.new_project).performClick();
        Activity pick = Screens.next(order);
        AutoCompleteTextView name = pick.findViewById(R.id.name);
        Screens.filterBeforeReply(name, () -> name.setText("精"));
        Screens.waitFor("suggestions", () -> name.getAdapter().getCount() == 1);
        name.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Screens.type(pick, R.id.count, "2");
        assertEquals("160.00", Screens.shown(pick, R.id.price));
        pick.findViewById(R.id.btn_submit).performClick();
        Screens.back(order, pick);
        List<Store.Line> lines = shop.orders.get(0).lines;
        Screens.waitFor("line stored", () -> lines.size() == 1);
        assertEquals("精洗 2.0 160.0", lines.get(0).name + " " + lines.get(0).count + " " + lines.get(0).price);
    }

    /** M20: the points list shows each member's car with its card and points. */
    @Test
    public void m20_pointsMembers() {
        member("J1", "京B1");
        points("京B1", 230);
        ListView rows = pointsMembers().findViewById(android.R.id.list);
        Screens.waitFor("points members", () -> rows.getCount() - rows.getFooterViewsCount() == 1);
        String row = Screens.text(Screens.rowView(rows, 0));
        assertTrue(row, row.contains("京B1-J1") && row.contains("230"));
    }

    /** M21: 150 of 200 points redeemed for a mall item; the points left are shown and stored. */
    @Test
    public void m21_redeemPoints() {
        Store.Member m = member("X1", "京B2");
        points("京B2", 200);
        mallItem("洗车券", 150);
        AdapterView<?> grid = redeem().findViewById(android.R.id.list);
        Screens.waitFor("mall items", () -> grid.getAdapter().getCount() == 1);
        Screens.rowView(grid, 0).findViewById(R.id.btn_submit).performClick();
        Screens.confirm();
        Screens.waitFor("exchanged", () -> Screens.dialogText().contains("兑换成功"));
        assertEquals(50, m.score);
        assertEquals(1, shop.exchanges.size());
        assertTrue(Screens.text(grid.getRootView()).contains("可用积分：50"));
    }

    /** M22: the mall setup takes an item off sale, puts another on sale, and deletes the one off sale. */
    @Test
    public void m22_mallOnOffSaleDelete() {
        Store.MallItem a = mallItem("洗车券", 100), b = mallItem("打蜡券", 300);
        Screens.api("/member/api/v1/offline_mall_item/", "id", "" + b.id);
        Activity setup = mallSetup();
        AdapterView<?> sale = setup.findViewById(R.id.sale_list), under = setup.findViewById(R.id.under_list);
        Screens.waitFor("lists", () -> sale.getAdapter().getCount() == 1 && under.getAdapter().getCount() == 1);
        Screens.requestsDone(); // the screen loads both lists again on resume; a late reply would undo a move
        Screens.rowView(sale, 0).findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("off sale", () -> a.stat == 300 && under.getAdapter().getCount() == 2);
        Screens.rowView(under, 0).findViewById(R.id.btn_submit).performClick();
        Screens.confirm();
        Screens.waitFor("on sale", () -> b.stat == 301 && sale.getAdapter().getCount() == 1);
        setup.findViewById(R.id.btn_delete).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        ((AdapterView<?>) delete.findViewById(R.id.list)).performItemClick(null, 0, 0);
        delete.findViewById(R.id.btn_right).performClick();
        Screens.waitFor("deleted", () -> shop.mallItems.size() == 1 && under.getAdapter().getCount() == 0);
        assertEquals("打蜡券", shop.mallItems.get(0).title);
    }

    /** M23: a mall item with an image picked in the gallery; the image is uploaded, stored and served back. */
    @Test
    public void m23_addMallItemWithImage() throws Exception {
        Activity add = addMallItem("洗车券", "100");
        add.findViewById(R.id.select_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_from_gallery).performClick();
        int code = shadowOf(add).getNextStartedActivityForResult().requestCode;
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        File file = File.createTempFile("item", ".png");
        Files.write(file.toPath(), png);
        Uri picked = Uri.parse("content://gallery/images/7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(MediaStore.MediaColumns.DATA));
        row.setResults(new Object[][] {{file.getPath()}});
        shadowOf(add.getContentResolver()).setCursor(picked, row);
        shadowOf(add).callOnActivityResult(code, Activity.RESULT_OK, new Intent().setData(picked));
        add.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("added", add::isFinishing);
        Store.MallItem item = shop.mallItems.get(0);
        assertEquals("洗车券 100 301", item.title + " " + item.score + " " + item.stat);
        assertArrayEquals(png, new URL(item.imgUrl).openStream().readAllBytes());
    }

    /** M24: a coupon to all members, then one to a picked member; its QR shared to WeChat, which is not installed. */
    @Test
    public void m24_sendCouponAndShare() throws Exception {
        member("W1", "京C1");
        Screens.bindWechat("W1");
        Activity send = couponScreen();
        Screens.waitFor("member count", () -> Screens.text(send).contains("所有会员（1）"));
        fillCoupon(send, "新春券", "10");
        send.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("sent to all", () -> shop.coupons.size() == 1 && Screens.dialogText().contains("分享新春券"));
        assertEquals("", shop.coupons.get(0).cardNum);
        ((RadioButton) send.findViewById(R.id.one_vip)).setChecked(true);
        Activity picker = Screens.next(send);
        Screens.waitFor("bound members", () -> Screens.text(picker).contains("W1"));
        ((AdapterView<?>) picker.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Screens.back(send, picker);
        Screens.waitFor("picked member", () -> Screens.text(send).contains("W1-张三"));
        fillCoupon(send, "会员券", "1");
        send.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("sent to one", () -> shop.coupons.size() == 2);
        assertEquals("W1 1", shop.coupons.get(1).cardNum + " " + shop.coupons.get(1).count);
        Screens.waitFor("share dialog", () -> Screens.dialogText().contains("分享会员券"));
        ShadowLog.clear();
        Screens.confirm();
        assertTrue(wechatRefused());
    }

    /** M25: 2 members, 1 bound: counts, the pie's shares, the shop's QR; a bound member's 赠券 and row (his page). */
    @Test
    public void m25_wechatStatistics() throws Exception {
        member("S1", "京D1");
        member("S2", "京D2");
        Screens.bindWechat("S1");
        main.findViewById(R.id.wei_xin_statistics).performClick();
        Activity stats;
        synchronized (Screens.server().store()) { // its first frame is drawn before the reply comes, as on a device
            stats = Screens.next(main);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Screens.waitFor("statistics", () -> Screens.text(stats).contains("会员总计：2\n已绑定：1\n未绑定：1")
                && Screens.text(stats).contains("S1\n张三"));
        List<Entry> pie = ((PieChart) stats.findViewById(R.id.act_pie_pieChart)).getData().getDataSets().get(0).getYVals();
        assertEquals("50.0 50.0", pie.get(0).getVal() + " " + pie.get(1).getVal());
        tap(stats, "二维码");
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.img);
        Screens.waitFor("shop QR", () -> qr.getDrawable() != null);
        ShadowDialog.getLatestDialog().dismiss();
        AdapterView<?> rows = stats.findViewById(android.R.id.list);
        Screens.rowView(rows, 0).findViewById(R.id.hint).performClick();
        assertTrue(Screens.text(Screens.next(stats)).contains("S1-张三"));
        rows.performItemClick(null, 0, 0);
        Activity member = Screens.next(stats);
        Screens.waitFor("member page", () -> Screens.shown(member, R.id.name).equals("张三"));
    }

    /** M26: the coupon list with each coupon's receive count and output, and the chart of its rates. */
    @Test
    public void m26_couponStatistics() throws Exception {
        member("Q1", "京E1");
        Screens.bindWechat("Q1");
        couponUsed(couponReceived("春季券", "京E1"), "京E1");
        main.findViewById(R.id.coupon_statistics).performClick();
        Activity stats = Screens.next(main);
        Screens.waitFor("coupons", () -> Screens.text(stats).contains("春季券\n领取数量：1"));
        assertTrue(Screens.text(stats).contains("￥100.00"));
        CombinedChart chart = stats.findViewById(R.id.chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(1, chart.getData().getXVals().size());
    }

    /** M27: a coupon's detail (sent, received, used); the used record opens its order, the unused one the car; shared. */
    @Test
    public void m27_couponDetail() throws Exception {
        member("U1", "京F1");
        Screens.bindWechat("U1");
        Screens.api("/member/api/v1/bind_car/", "card_num", "U1", "platenum", "京F2", "brand", "");
        long seq = couponUsed(couponReceived("夏季券", "京F1", "京F2"), "京F1");
        main.findViewById(R.id.coupon_statistics).performClick();
        Activity stats = Screens.next(main);
        AdapterView<?> coupons = stats.findViewById(android.R.id.list);
        Screens.waitFor("coupons", () -> coupons.getAdapter().getCount() == 1);
        coupons.performItemClick(null, 0, 0);
        Activity detail = Screens.next(stats);
        AdapterView<?> records = detail.findViewById(android.R.id.list);
        Screens.waitFor("records", () -> records.getAdapter().getCount() == 2);
        String shown = Screens.text(detail);
        assertTrue(shown, shown.contains("发放\n10\n") && shown.contains("领取\n2\n") && shown.contains("使用\n1\n50%"));
        int used = Screens.text(Screens.rowView(records, 0)).contains("京F1") ? 0 : 1;
        assertTrue(Screens.text(Screens.rowView(records, used)).contains("￥100.00"));
        records.performItemClick(null, used, used);
        assertEquals(seq, shadowOf(detail).getNextStartedActivity().getLongExtra("extra_order_seqnum", 0));
        records.performItemClick(null, 1 - used, 1 - used);
        assertEquals("京F2", shadowOf(detail).getNextStartedActivity().getStringExtra("extra_car_plate"));
        detail.findViewById(R.id.header).performClick();
        ShadowLog.clear();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        assertTrue(wechatRefused());
    }

    /** Refused before sending: no pay type yet, nothing to recharge, a refund above the balance, no project, too many uses. */
    @Test
    public void rechargeRefusals() {
        member("E1", "京G1");
        Activity detail = detail("E1");
        detail.findViewById(R.id.balance_recharge).performClick();
        Activity recharge = submittedBeforePayTypes(detail, "100");
        Screens.type(recharge, R.id.remaining, "0");
        Screens.type(recharge, R.id.et_give, "0");
        recharge.findViewById(R.id.btn_submit).performClick();
        assertEquals("充值金额不能为0！", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.balance_refund).performClick();
        Activity refund = payScreen(detail);
        Screens.type(refund, R.id.remaining, "0.01");
        refund.findViewById(R.id.btn_submit).performClick();
        assertEquals("退款金额不能超过剩余金额！", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.service_recharge).performClick();
        Activity buy = payScreen(detail);
        Screens.type(buy, R.id.price, "10");
        buy.findViewById(R.id.btn_submit).performClick();
        assertEquals("服务项目不能为空！", ShadowToast.getTextOfLatestToast());
        Screens.type(buy, R.id.count, "501");
        buy.findViewById(R.id.btn_submit).performClick();
        assertEquals("单次购买服务项目次数大小应在 1~500 之间！", ShadowToast.getTextOfLatestToast());
        assertTrue(shop.recharges.isEmpty() && shop.purchases.isEmpty());
    }

    /** Packages refused: none picked, no name, no price, no items, a project twice, a name taken (the server's 302). */
    @Test
    public void packageRefusals() {
        Activity buy = packagePrompt("E2", "京G2");
        Screens.type(buy, R.id.price, "100");
        buy.findViewById(R.id.btn_submit).performClick();
        assertEquals("服务项目不能为空！", ShadowToast.getTextOfLatestToast());
        Screens.confirm();
        Activity editor = Screens.next(buy);
        editor.findViewById(R.id.btn_submit).performClick();
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        Screens.type(editor, R.id.package_name, "洗车卡");
        editor.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入有效的数字", ShadowToast.getTextOfLatestToast());
        Screens.type(editor, R.id.package_price, "100");
        editor.findViewById(R.id.btn_submit).performClick();
        assertEquals("请至少选择一个项目", ShadowToast.getTextOfLatestToast());
        pickItem(editor, "洗车", "2");
        editor.findViewById(R.id.new_project).performClick();
        Activity pick = Screens.next(editor);
        Screens.type(pick, R.id.name, "洗车");
        pick.findViewById(R.id.btn_submit).performClick();
        assertEquals("项目已存在，不能重复添加", ShadowToast.getTextOfLatestToast());
        Screens.api("/member/api/v1/create_package/", "name", "洗车卡", "price", "1", "remark", "",
                "items", "[{\"name\":\"打蜡\",\"count\":1}]");
        editor.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("name taken", () -> "套餐名字重复".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, shop.packages.size());
    }

    /**
     * Points and coupons refused: points spent meanwhile (the server's 500), no title, a price that is no number, no count,
     * no member picked, not bound.
     */
    @Test
    public void pointsAndCouponRefusals() throws Exception {
        Store.Member m = member("E3", "京G3");
        points("京G3", 100);
        Store.MallItem item = mallItem("洗车券", 80);
        AdapterView<?> grid = redeem().findViewById(android.R.id.list);
        Screens.waitFor("mall items", () -> grid.getAdapter().getCount() == 1);
        Screens.api("/member/api/v1/exchange_mall_item/", "mall_id", "" + item.id, "platenum", "京G3");
        Screens.rowView(grid, 0).findViewById(R.id.btn_submit).performClick();
        Screens.confirm();
        Screens.waitFor("refused", () -> Screens.dialogText().contains("积分不足"));
        assertEquals(20, m.score);
        Activity add = addMallItem("", "10");
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals("优惠券名称不能为空", ShadowToast.getTextOfLatestToast());
        Screens.type(add, R.id.coupon_title, "券");
        Screens.type(add, R.id.coupon_price, ".");
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入有效的数字", ShadowToast.getTextOfLatestToast());
        Activity send = couponScreen();
        send.findViewById(R.id.btn_submit).performClick();
        assertEquals("优惠券名称不能为空", ShadowToast.getTextOfLatestToast());
        Screens.type(send, R.id.coupon_title, "券");
        Screens.type(send, R.id.price, ".");
        send.findViewById(R.id.btn_submit).performClick();
        assertEquals("请填写抵用金额", ShadowToast.getTextOfLatestToast());
        fillCoupon(send, "券", "0");
        send.findViewById(R.id.btn_submit).performClick();
        assertEquals("发送总数应大于0", ShadowToast.getTextOfLatestToast());
        ((RadioButton) send.findViewById(R.id.one_vip)).setChecked(true);
        fillCoupon(send, "券", "1");
        send.findViewById(R.id.btn_submit).performClick();
        assertEquals("请选择一个会员", ShadowToast.getTextOfLatestToast());
        detail("E3").findViewById(R.id.send_coupon).performClick();
        assertEquals("会员绑定微信公众号之后才可以赠送优惠券", ShadowToast.getTextOfLatestToast());
        assertTrue(shop.coupons.isEmpty() && shop.mallItems.size() == 1);
    }

    // ---- the app's screens

    /** Business tab -> 会员充值 -> the member's row: the member's page, loaded. */
    private Activity detail(String card) {
        main.findViewById(R.id.member_recharge).performClick();
        Activity list = Screens.next(main);
        AdapterView<?> rows = list.findViewById(android.R.id.list);
        Screens.waitFor("member list", () -> Screens.text(list).contains(card));
        rows.performItemClick(null, 0, 0);
        Activity detail = Screens.next(list);
        AdapterView<?> cars = detail.findViewById(R.id.list_car);
        Screens.waitFor("member page loaded", () -> Screens.shown(detail, R.id.card_num).equals(card)
                && cars.getAdapter().getCount() > 0);
        return detail;
    }

    /** 套餐充值 on a new member's page while the shop has no package: the purchase screen, its prompt to create one shown. */
    private Activity packagePrompt(String card, String plate) {
        member(card, plate);
        Activity detail = detail(card);
        detail.findViewById(R.id.package_recharge).performClick();
        Activity buy = Screens.next(detail);
        Screens.waitFor("no package prompt", () -> ShadowDialog.getLatestDialog() instanceof BaseDialog);
        return buy;
    }

    /** The screen `from` opened, once its pay types have come (the first one is chosen). */
    private Activity payScreen(Activity from) {
        Activity a = Screens.next(from);
        Screens.waitFor("pay types", () -> !Screens.shown(a, R.id.pay_type).isEmpty());
        return a;
    }

    /** The pay screen opened from the member's page, the amount submitted before its pay types come: refused. */
    private Activity submittedBeforePayTypes(Activity from, String amount) {
        synchronized (Screens.server().store()) {
            Activity a = Screens.next(from);
            Screens.type(a, R.id.remaining, amount);
            a.findViewById(R.id.btn_submit).performClick();
            assertEquals("付款方式不能为空！", ShadowToast.getTextOfLatestToast());
            return a;
        }
    }

    /** 新增项目 on the package editor: the project and count picked and handed back. */
    private void pickItem(Activity editor, String name, String count) {
        editor.findViewById(R.id.new_project).performClick();
        Activity pick = Screens.next(editor);
        Screens.type(pick, R.id.name, name);
        Screens.type(pick, R.id.count, count);
        pick.findViewById(R.id.btn_submit).performClick();
        Screens.back(editor, pick);
    }

    private Activity pointsMembers() {
        main.findViewById(R.id.integral_shop).performClick();
        return Screens.next(main);
    }

    /** 积分商城 -> the first points member: the redeem screen. */
    private Activity redeem() {
        Activity list = pointsMembers();
        ListView rows = list.findViewById(android.R.id.list);
        Screens.waitFor("points members", () -> rows.getCount() > rows.getFooterViewsCount()); // the footer shows while loading
        rows.performItemClick(null, 0, 0);
        return Screens.next(list);
    }

    /** 配置 on the redeem screen of a new points member: the mall setup. */
    private Activity mallSetup() {
        member("C1", "京B3");
        Activity redeem = redeem();
        tap(redeem, "配置");
        return Screens.next(redeem);
    }

    /** 添加 on the mall setup, the form filled (30 yuan, valid 7 days). */
    private Activity addMallItem(String title, String score) {
        Activity setup = mallSetup();
        tap(setup, "添加");
        Activity add = Screens.next(setup);
        Screens.type(add, R.id.coupon_title, title);
        Screens.type(add, R.id.score, score);
        Screens.type(add, R.id.coupon_price, "30");
        Screens.type(add, R.id.expiration, "7");
        return add;
    }

    private Activity couponScreen() {
        main.findViewById(R.id.coupon_send).performClick();
        return Screens.next(main);
    }

    private static void fillCoupon(Activity send, String title, String count) {
        Screens.type(send, R.id.coupon_title, title);
        Screens.type(send, R.id.price, "20");
        Screens.type(send, R.id.count, count);
    }

    /** The view showing exactly this text (an action bar item), clicked. */
    private static void tap(Activity a, String text) {
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** The WeChat SDK's answer to a share: WeChat is not installed here, so its check refuses. */
    private static boolean wechatRefused() {
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            if (l.msg.contains("sendReq failed")) {
                return true;
            }
        }
        return false;
    }

    // ---- stored data that other screens and people make (members, points, mall items, bindings, coupons)

    /** A member card 张三 with the car, as the open-card screen sends it. */
    private Store.Member member(String card, String plate) {
        Screens.api("/member/api/v1/create_member/", "card_num", card, "category", "普通会员", "name", "张三",
                "phonenum", "", "remark", "", "bind_car", "[{\"platenum\":\"" + plate + "\",\"brand\":\"大众\"}]");
        return shop.member(card);
    }

    /** A new order of the car with one 洗车 line of this price; answers its seqnum. */
    private long order(String plate, int price) {
        long seq = Screens.api("/order/api/v1/create_order/", "platenum", plate).get("seqnum").getAsLong();
        Screens.api("/order/api/v1/add_project_order/", "seqnum", "" + seq, "name", "洗车", "count", "1", "price", "" + price);
        return seq;
    }

    /** A cash-paid order of the member's car, posted: the member earns `total` points. */
    private void points(String plate, int total) {
        long seq = order(plate, total);
        Screens.api("/order/api/v1/add_pay_order/", "seqnum", "" + seq, "pay_type_id", "10001", "pay_type_raw_id", "1",
                "price", "" + total);
        Screens.api("/order/api/v1/finish_order/", "seqnum", "" + seq);
    }

    /** A mall item on sale, as the add-item screen stores it (no image). */
    private Store.MallItem mallItem(String title, int score) {
        Screens.api("/member/api/v1/add_mall_item/", "title", title, "score", "" + score, "price", "50", "duration", "30");
        return shop.mallItems.get(shop.mallItems.size() - 1);
    }

    /** A coupon of 20 for all members, received by these cars (its page opened with the plate, as from WeChat). */
    private Store.Coupon couponReceived(String title, String... plates) throws Exception {
        Screens.api("/member/api/v1/send_coupon/", "title", title, "price", "20", "count", "10", "expire_dt", "2099/01/01",
                "card_num", "");
        Store.Coupon c = shop.coupons.get(shop.coupons.size() - 1);
        for (String plate : plates) {
            Screens.receiveCoupon(StorageConfig.baseUrl + "/coupon/" + c.id, plate);
        }
        return c;
    }

    /** The car pays an order of 100 with the coupon it received; answers the order's seqnum. */
    private long couponUsed(Store.Coupon c, String plate) {
        long seq = order(plate, 100);
        for (Store.CouponRecv x : shop.couponRecvs) {
            if (x.couponId == c.id && x.carId == shop.car(plate).id) {
                Screens.api("/order/api/v1/add_coupon_pay_order/", "seqnum", "" + seq, "recv_coupon_id", "" + x.id);
            }
        }
        return seq;
    }
}
