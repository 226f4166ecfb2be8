package com.taltafen.mini.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.taltafen.mini.R;
import com.taltafen.mini.Screens;
import com.taltafen.mini.business.ui.activity.AddMechanicRecordActivity;
import com.taltafen.mini.business.ui.activity.OrderDetailsActivity;
import com.taltafen.mini.business.ui.activity.OrderListActivity;
import com.taltafen.mini.business.ui.activity.PlateNumberActivity;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.standin.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;

/** The order lists and the order screen (O1-O4, O8-O25), reached from the main screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    private static final String CAR = "皖A12345";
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

    /** O1: the temporary-order list loads 25 orders a page with their count; scrolling to the end loads the rest. */
    @Test
    public void o1_browseOrdersByStatePaged() {
        for (int i = 0; i < 26; i++) {
            order("皖B100" + (10 + i), 0, 0);
        }
        OrderListActivity list = list(R.id.temp_order);
        Screens.until("first page", () -> Screens.shown(list, R.id.total_count).equals("25"));
        ListView rows = list.findViewById(android.R.id.list);
        AbsListView.OnScrollListener scroll = shadowOf(rows).getOnScrollListener();
        scroll.onScroll(rows, 20, 6, 26);
        scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Screens.until("second page", () -> Screens.shown(list, R.id.total_count).equals("26"));
    }

    /** O2: keywords typed in the filter keep the loaded orders that match. */
    @Test
    public void o2_filterLoadedOrders() {
        order("皖B20001", 30, 0);
        order("皖C30002", 0, 0);
        OrderListActivity list = list(R.id.temp_order);
        Screens.until("loaded", () -> Screens.shown(list, R.id.total_count).equals("2"));
        ((EditText) list.findViewById(R.id.filter_edit_text)).setText("洗车 b2");
        Screens.until("filtered", () -> Screens.shown(list, R.id.total_count).equals("1")
                && Screens.text(list).contains("皖B20001") && !Screens.text(list).contains("皖C30002"));
    }

    /** O3: an order without lines shows a delete icon in the list; tapping it removes the order. */
    @Test
    public void o3_deleteEmptyOrder() {
        Store.Order empty = order("皖B30003", 0, 0);
        order(CAR, 30, 0);
        OrderListActivity list = list(R.id.temp_order);
        ListView rows = list.findViewById(android.R.id.list);
        Screens.until("listed", () -> row(rows, "皖B30003") >= 0);
        Screens.rowView(rows, row(rows, "皖B30003")).findViewById(R.id.state_brief).performClick();
        Screens.until("deleted", () -> shop.order(empty.seqnum) == null && row(rows, "皖B30003") < 0);
        assertTrue(row(rows, CAR) >= 0);
    }

    /** O4: a row of the list opens the order with its car, member, lines, payments and state. */
    @Test
    public void o4_viewOrder() {
        member();
        order(CAR, 50, 20);
        OrderDetailsActivity od = openListed(R.id.temp_order, CAR);
        String shown = Screens.text(od);
        for (String s : new String[] {CAR, "大众", "M1", "张三", "300.00", "洗车", "现金", "还需支付: ¥30.00, 可挂账"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
    }

    /** O8: a tag of the hot tab adds that project at its catalogue price. */
    @Test
    public void o8_addHotProject() {
        OrderDetailsActivity od = openNew(CAR);
        ViewGroup hot = od.findViewById(R.id.flow_hot);
        View tag = hot.getChildAt(0);
        String name = Screens.text(tag).trim();
        tag.performClick();
        Store.Order o = last();
        Screens.until("line added", () -> o.lines.size() == 1 && Screens.text(od).contains("施工项目\n" + name));
        Store.Project p = shop.project(o.lines.get(0).projectId);
        assertEquals(name, p.name);
        assertEquals(p.salePrice, o.lines.get(0).price, 0.001);
    }

    /** O9: a row of the purchased tab adds a prepaid line and uses one of the member's purchases. */
    @Test
    public void o9_addPurchasedProject() {
        member();
        purchase();
        OrderDetailsActivity od = openNew(CAR);
        ListView purchased = od.findViewById(R.id.list_purchase);
        Screens.until("purchases", () -> purchased.getAdapter().getCount() == 1);
        click(purchased, 0);
        Screens.until("prepaid line", () -> Screens.text(od).contains("[已购]精洗"));
        assertEquals(2, shop.purchases.get(0).remaining, 0.001);
        assertEquals(0, last().lines.get(0).price, 0.001);
    }

    /** O11: a line's dialog raises its count by one, the price following the unit price. */
    @Test
    public void o11_editLine() {
        Store.Order o = order(CAR, 30, 0);
        OrderDetailsActivity od = openListed(R.id.temp_order, CAR);
        click(od.findViewById(R.id.list_project), 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.btn_add).performClick();
        assertEquals("60.00", ((EditText) edit.findViewById(R.id.price)).getText().toString());
        edit.findViewById(R.id.btn_right).performClick();
        Screens.until("line edited", () -> o.lines.get(0).count == 2 && Screens.text(od).contains("60.00"));
        assertEquals(60, o.lines.get(0).price, 0.001);
    }

    /** O12: a line's delete icon, confirmed, removes it. */
    @Test
    public void o12_removeLine() {
        Store.Order o = order(CAR, 30, 0);
        OrderDetailsActivity od = openListed(R.id.temp_order, CAR);
        confirmDelete(od.findViewById(R.id.list_project));
        Screens.until("line removed", () -> o.lines.isEmpty() && Screens.text(od).contains("暂无项目"));
    }

    /** O13: a member-card payment, prefilled with what is owed, is stored and lowers the member's balance. */
    @Test
    public void o13_payByMemberCard() {
        Store.Member m = member();
        Store.Order o = order(CAR, 80, 0);
        OrderDetailsActivity od = openListed(R.id.temp_order, CAR);
        Dialog pay = pay(od, "会员卡");
        assertEquals("80.00", ((EditText) pay.findViewById(R.id.price)).getText().toString());
        pay.findViewById(R.id.btn_right).performClick();
        Screens.until("paid", () -> o.pays.size() == 1 && Screens.text(od).contains("可结束订单"));
        assertEquals(10002, o.pays.get(0).payTypeId);
        assertEquals(220, m.remaining, 0.001);
    }

    /** O14: a coupon the car received pays its price once and is used up. */
    @Test
    public void o14_payWithCoupon() {
        member();
        Screens.bindWechat("M1");
        String share = Screens.api("/member/api/v1/send_coupon/", "title", "十元券", "price", "10", "count", "5",
                "expire_dt", "2099/12/31", "card_num", "").get("share_url").getAsString();
        Screens.receiveCoupon(share, CAR);
        Store.Order o = order(CAR, 30, 0);
        OrderDetailsActivity od = openListed(R.id.temp_order, CAR);
        assertEquals("X1", Screens.shown(od, R.id.coupon_count));
        od.findViewById(R.id.coupon_use).performClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.coupon_list), 0);
        Screens.until("coupon paid", () -> o.pays.size() == 1 && Screens.text(od).contains("抵用券"));
        assertEquals("优惠券添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals(10007, o.pays.get(0).payTypeId);
        assertEquals(o.seqnum, shop.couponRecvs.get(0).seqnum);
        Screens.until("coupon gone", () -> od.findViewById(R.id.coupon_use).getVisibility() == View.GONE);
    }

    /** O15: a payment line's delete icon, confirmed, removes it. */
    @Test
    public void o15_removePayment() {
        Store.Order o = order(CAR, 30, 30);
        OrderDetailsActivity od = openListed(R.id.temp_order, CAR);
        confirmDelete(od.findViewById(R.id.list_pay));
        Screens.until("payment removed", () -> o.pays.isEmpty() && Screens.text(od).contains("暂无付款"));
    }

    /** O16: an order paid in part goes on account (confirmed), shows in the debt list with what is owed, and stays there. */
    @Test
    public void o16_putOnAccount() {
        Store.Order o = order(CAR, 50, 20);
        OrderDetailsActivity od = openListed(R.id.temp_order, CAR);
        Button submit = od.findViewById(R.id.btn_submit);
        assertEquals("挂账", submit.getText().toString());
        submit.performClick();
        Screens.confirm();
        Screens.until("on account", () -> o.stat == 101 && od.isFinishing());
        OrderDetailsActivity again = openListed(R.id.debt_order, CAR);
        assertTrue(Screens.text(again).contains("-挂账"));
        submit = again.findViewById(R.id.btn_submit);
        assertEquals("继续挂账", submit.getText().toString());
        submit.performClick();
        Screens.until("still on account", again::isFinishing);
        assertEquals(101, o.stat);
        OrderListActivity debts = list(R.id.debt_order);
        Screens.until("owed", () -> Screens.shown(debts, R.id.total_price).equals("￥30.00") && Screens.shown(debts, R.id.total_count).equals("1"));
    }

    /** O17: an order paid in full is finished (posted). */
    @Test
    public void o17_finishOrder() {
        Store.Order o = order(CAR, 30, 30);
        OrderDetailsActivity od = openListed(R.id.temp_order, CAR);
        Button submit = od.findViewById(R.id.btn_submit);
        assertEquals("结束订单", submit.getText().toString());
        submit.performClick();
        Screens.until("posted", () -> o.stat == 102 && od.isFinishing());
    }

    /** O18: the menu of a posted order reverts it (confirmed); the order reopens editable. */
    @Test
    public void o18_revertPostedOrder() {
        Store.Order o = order(CAR, 30, 30);
        Screens.api("/order/api/v1/finish_order/", "seqnum", "" + o.seqnum);
        OrderDetailsActivity od = openListed(R.id.recorded_order, CAR);
        assertTrue(Screens.text(od).contains("-入账"));
        menu(od, R.id.revert_order);
        Screens.confirm();
        Screens.until("reverted", () -> o.stat == 100 && od.isFinishing());
        OrderDetailsActivity reopened = loaded(Screens.next(od));
        Screens.until("editable", () -> Screens.text(reopened).contains("-施工中") && Screens.text(reopened).contains("热门项目"));
    }

    /** The menu follows the order's loaded state: opened before a new order's load too, it then offers no revert. */
    @Test
    public void menuFollowsLoadedOrder() {
        OrderDetailsActivity od = created(CAR);
        more(od).dismiss();
        Dialog menu = more(loaded(od));
        assertEquals(View.GONE, menu.findViewById(R.id.revert_order).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.change_order_member).getVisibility());
    }

    /** O19, O20: a member picked from the member list becomes the order's member, and is bound to the car at once. */
    @Test
    public void o19_o20_attachMemberAndBindCar() {
        Screens.api("/member/api/v1/create_member/", "card_num", "M2", "category", "", "name", "李四", "phonenum",
                "13900000002", "remark", "", "bind_car", "[]");
        Store.Member m = shop.member("M2");
        OrderDetailsActivity od = openNew(CAR);
        od.findViewById(R.id.not_member).performClick();
        Activity members = Screens.next(od);
        ListView rows = members.findViewById(android.R.id.list);
        Screens.until("members", () -> row(rows, "M2") >= 0);
        click(rows, row(rows, "M2"));
        Screens.back(od, members);
        Screens.confirm();
        Screens.until("member attached and bound", () -> last().memberId == m.id && shop.car(CAR).memberId == m.id
                && Screens.text(od).contains("李四") && "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** O21: the member row opens the member's card. */
    @Test
    public void o21_openMemberCard() {
        member();
        OrderDetailsActivity od = openNew(CAR);
        od.findViewById(R.id.is_member).performClick();
        Activity card = Screens.next(od);
        Screens.until("member card", () -> Screens.text(card).contains("M1") && Screens.text(card).contains("13900000001"));
    }

    /** O22: the menu dials the car owner's phone. */
    @Test
    public void o22_callOwner() {
        member();
        OrderDetailsActivity od = openNew(CAR);
        menu(od, R.id.call_car_owner);
        Intent dial = Screens.started(od);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());
    }

    /** O23: the menu edits the order's remark, which then shows on the order. */
    @Test
    public void o23_editRemark() {
        OrderDetailsActivity od = openNew(CAR);
        menu(od, R.id.edit_order_remark);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.remark)).setText(" 客户自带机油 ");
        d.findViewById(R.id.btn_right).performClick();
        Screens.until("remark", () -> "客户自带机油".equals(last().remark) && Screens.shown(od, R.id.order_remark).equals("客户自带机油"));
    }

    /** O24: a maintenance visit recorded from the menu, its next date six months on from the chosen cycle. */
    @Test
    public void o24_recordMaintenance() {
        OrderDetailsActivity od = openNew(CAR);
        menu(od, R.id.add_mechanic_history);
        AddMechanicRecordActivity amr = Screens.next(od);
        ((EditText) amr.findViewById(R.id.curr_km)).setText("12000");
        ((EditText) amr.findViewById(R.id.next_km)).setText("17000");
        amr.findViewById(R.id.next_time_container).performClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.grid), 1);
        amr.findViewById(R.id.btn_submit).performClick();
        Screens.until("recorded", amr::isFinishing);
        Store.MechanicRecord r = shop.mechanicRecords.get(0);
        assertEquals(last().seqnum, r.seqnum);
        assertEquals(17000, r.nextKm, 0.001);
        assertEquals(LocalDate.now().plusMonths(6).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), r.nextTs);
    }

    /** O25: the plate opens the plate picker; the plate picked there moves the order to that car. */
    @Test
    public void o25_moveOrderToAnotherPlate() {
        OrderDetailsActivity od = openNew(CAR);
        od.findViewById(R.id.platenum).performClick();
        PlateNumberActivity plates = Screens.next(od);
        typePlate(plates, "皖A54321");
        assertTrue(plates.isFinishing());
        Screens.back(od, plates);
        Screens.until("moved", () -> shop.carById(last().carId).plate.equals("皖A54321") && Screens.text(od).contains("皖A54321"));
    }

    /** The branches the jobs rest on: wrong paid amounts at finishing, a disabled member's card, an order that is gone. */
    @Test
    public void errorBranches() {
        Store.Member m = member();
        purchase();
        Store.Order o = order(CAR, 30, 30);
        OrderDetailsActivity od = openListed(R.id.temp_order, CAR);
        Screens.api("/order/api/v1/add_pay_order/", "seqnum", "" + o.seqnum, "pay_type_id", "10001", "pay_type_raw_id", "1", "price", "5");
        od.findViewById(R.id.btn_submit).performClick();
        Screens.until("599", () -> Screens.dialogText().contains("结算金额超了，请检查"));
        Screens.api("/order/api/v1/add_project_order/", "seqnum", "" + o.seqnum, "name", "打蜡", "count", "1.0", "price", "20.0");
        od.findViewById(R.id.btn_submit).performClick();
        Screens.until("500", () -> Screens.dialogText().contains("结算金额不足，请检查"));
        assertEquals(100, o.stat);

        m.removed = 1;
        Dialog pay = pay(od, "会员卡");
        ((EditText) pay.findViewById(R.id.price)).setText("10");
        pay.findViewById(R.id.btn_right).performClick();
        Screens.until("501", () -> "付款账号无效，该会员已被禁用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, o.pays.size());
        assertEquals(300, m.remaining, 0.001);
        click(od.findViewById(R.id.list_purchase), 0);
        Screens.until("501 purchase", () -> "该会员已被禁用，无法添加已购产品".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, shop.purchases.get(0).remaining, 0.001);

        Store.Order a = order("皖B40004", 0, 0);
        Store.Order b = order("皖B40005", 0, 0);
        OrderListActivity list = list(R.id.temp_order);
        ListView rows = list.findViewById(android.R.id.list);
        Screens.until("listed", () -> row(rows, "皖B40005") >= 0);
        Screens.api("/order/api/v1/delete_empty_order/", "seqnum", "" + a.seqnum);
        Screens.api("/order/api/v1/delete_empty_order/", "seqnum", "" + b.seqnum);
        Screens.rowView(rows, row(rows, "皖B40004")).findViewById(R.id.state_brief).performClick();
        Screens.until("delete a gone order", () -> "订单不存在，请刷新页面重试".equals(ShadowToast.getTextOfLatestToast()));
        click(rows, row(rows, "皖B40005"));
        OrderDetailsActivity gone = Screens.next(list);
        Screens.until("open a gone order", () -> "订单不存在或已被删除！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Screens.text(gone).contains("皖B40005"));
    }

    // ---- the app's screens

    /** 开单 on the business tab, the plate typed in the free-text dialog: the new order opens. */
    private OrderDetailsActivity openNew(String plate) {
        OrderDetailsActivity od = loaded(created(plate));
        Screens.until("plate shown", () -> Screens.shown(od, R.id.platenum).equals(plate));
        return od;
    }

    /** The new order's screen, before its load (500 ms after it shows) has begun. */
    private OrderDetailsActivity created(String plate) {
        main.findViewById(R.id.create_order).performClick();
        PlateNumberActivity plates = Screens.next(main);
        typePlate(plates, plate);
        return Screens.next(plates);
    }

    private static void typePlate(PlateNumberActivity plates, String plate) {
        plates.findViewById(R.id.btn_other).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.plate_number)).setText(plate);
        d.findViewById(R.id.btn_right).performClick();
        Screens.until("plate submitted", plates::isFinishing);
    }

    /** One of the business tab's order lists (temp, debt, recorded). */
    private OrderListActivity list(int button) {
        main.findViewById(button).performClick();
        return Screens.next(main);
    }

    private OrderDetailsActivity openListed(int button, String plate) {
        OrderListActivity list = list(button);
        ListView rows = list.findViewById(android.R.id.list);
        Screens.until(plate + " listed", () -> row(rows, plate) >= 0);
        click(rows, row(rows, plate));
        return loaded(Screens.next(list));
    }

    /** Waits for the order screen's load and its coupon query (the coupon row then hides or shows a count). */
    private static OrderDetailsActivity loaded(OrderDetailsActivity od) {
        Screens.until("order loaded", () -> od.findViewById(R.id.coupon_use).getVisibility() == View.GONE
                || Screens.shown(od, R.id.coupon_count).startsWith("X"));
        return od;
    }

    private static void menu(OrderDetailsActivity od, int item) {
        more(od).findViewById(item).performClick();
    }

    /** The order menu, opened from the action bar's "more" icon. */
    private static Dialog more(OrderDetailsActivity od) {
        ImageButton more = null;
        for (View v : od.findViewById(R.id.action_bar).getTouchables()) {
            more = v instanceof ImageButton ? (ImageButton) v : more;
        }
        more.performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The pay-type dialog of the order screen, that type picked: the amount dialog it opens. */
    private static Dialog pay(OrderDetailsActivity od, String type) {
        od.findViewById(R.id.new_pay).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.pay_type_list);
        Screens.until("pay types", () -> row(types, type) >= 0);
        click(types, row(types, type));
        return ShadowDialog.getLatestDialog();
    }

    private static void confirmDelete(AdapterView<?> list) {
        Screens.rowView(list, 0).findViewById(R.id.btn_delete).performClick();
        Screens.confirm();
    }

    private static int row(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Screens.text(Screens.rowView(list, i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static void click(AdapterView<?> list, int position) {
        list.performItemClick(Screens.rowView(list, position), position, list.getAdapter().getItemId(position));
    }

    // ---- stored data that other screens of the app make (members, purchases, coupons, orders)

    /** Member M1 (balance 300) with the car CAR (brand 大众). */
    private Store.Member member() {
        Screens.api("/member/api/v1/create_member/", "card_num", "M1", "category", "", "name", "张三", "phonenum",
                "13900000001", "remark", "", "bind_car", "[{\"platenum\":\"" + CAR + "\",\"brand\":\"大众\"}]");
        Screens.api("/member/api/v1/recharge_money/", "card_num", "M1", "price", "300", "give_price", "0",
                "pay_type_id", "10001", "pay_type_raw_id", "1", "remark", "");
        return shop.member("M1");
    }

    /** Three prepaid 精洗 of member M1. */
    private void purchase() {
        Screens.api("/member/api/v1/recharge_project/", "card_num", "M1", "project_name", "精洗", "project_count", "3",
                "project_price", "240", "pay_type_id", "10001", "pay_type_raw_id", "1", "expire_dt", "");
    }

    /** A new order of the plate with a 洗车 line and a cash payment of these amounts (0 = none). */
    private Store.Order order(String plate, double line, double cash) {
        long seq = Screens.api("/order/api/v1/create_order/", "platenum", plate).get("seqnum").getAsLong();
        if (line > 0) {
            Screens.api("/order/api/v1/add_project_order/", "seqnum", "" + seq, "name", "洗车", "count", "1.0", "price", "" + line);
        }
        if (cash > 0) {
            Screens.api("/order/api/v1/add_pay_order/", "seqnum", "" + seq, "pay_type_id", "10001", "pay_type_raw_id", "1",
                    "price", "" + cash);
        }
        return shop.order(seq);
    }

    private Store.Order last() {
        return shop.orders.get(shop.orders.size() - 1);
    }

}
