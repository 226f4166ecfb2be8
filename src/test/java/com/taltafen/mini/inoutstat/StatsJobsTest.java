/*
 * Robolectric tests that drive the Statistics tab of a logged-in MainActivity the way a user does:
 * they tap entries, period tabs, rows and dialogs, then read the texts, lists and chart values
 * each screen shows. Data is created through the app's own requests with Screens.api and the
 * addVoucher helper. Some records in Screens.shop() are then moved back by whole days so that
 * today and yesterday differ. Each flow follows one chain of screens, where Screens.next(from)
 * returns the screen the last tap opened, and Screens.waitFor or Screens.requestsDone hold the
 * test until loads end.
 */
package com.taltafen.mini.inoutstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.DataSet;
import com.taltafen.mini.R;
import com.taltafen.mini.Screens;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.model.TicketCategoryListInfo;
import com.taltafen.mini.standin.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of the Statistics tab (T1-T12), from MainActivity, with figures computed by the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class StatsJobsTest {
    /**
     * Time of the last submit tap, in wall-clock milliseconds; static, so the one-second submit
     * guard also spans consecutive test methods.
     */
    private static long lastSubmit;
    /**
     * The logged-in main screen; every helper opens statistics screens by tapping on it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The server is set up before logging in, so the store behind Screens.shop() exists when
        // MainActivity starts.
        Screens.server();
        main = Screens.loggedIn();
    }

    @After
    public void tearDown() {
        // Lets pending work end before the next test builds its own server and login.
        Screens.settle();
    }

    /** T1: the Statistics tab opens each of its five screens. */
    @Test
    public void hubOpensItsScreens() {
        // Index i of entries pairs with index i of screens; both arrays must keep the same order
        // and length.
        int[] entries = {R.id.order_output, R.id.inout_stat, R.id.order_paytype, R.id.tv_ticket_list, R.id.tv_ticket_add};
        Class<?>[] screens = {OrderOutputFragment.class, InOutStatFragment.class, OrderPayStatisticsFragment.class,
                TicketStatFragment.class, EditTicketFragment.class};
        for (int i = 0; i < entries.length; i++) {
            // Each pass reopens the Statistics tab through open, since the previous entry left a
            // new screen on top.
            SmartFragmentActivity screen = open(entries[i]);
            // The hosting activity carries the fragment to show as a class name in this extra, so
            // comparing names checks which screen opened.
            assertEquals(screens[i].getName(), screen.getIntent().getStringExtra("extra_fragment_class_name"));
        }
    }

    /** T2: order output per day: today's and yesterday's posted orders in rows, chart and totals. */
    @Test
    public void orderOutputPerDay() {
        // Today's orders total 150 (100 + 50) and 80. Moving the third back one day gives
        // yesterday a single 200 order.
        order("京A10001", 150, 10001, 100, 10006, 50);
        order("京A10002", 80, 10003, 80);
        daysAgo(order("京A10003", 200, 10001, 200), 1);
        SmartFragmentActivity screen = open(R.id.order_output);
        // The week's rows start six days back, so the header followed by day(6) marks the first
        // row as loaded.
        period(screen, R.id.select_this_week, "the week's rows", () -> Screens.text(screen).contains("产值\n" + day(6)));
        String shown = Screens.text(screen);
        // Totals: 3 orders and 150 + 80 + 200 = 430.00; today's row is 2 orders and 230.00,
        // yesterday's 1 and 200.00.
        assertTrue(shown, shown.contains("合计\n3.00\n430.00"));
        assertTrue(shown, shown.contains(day(0) + "\n2.00\n230.00") && shown.contains(day(1) + "\n1.00\n200.00"));
        DataSet<?> line = (DataSet<?>) ((LineChart) screen.findViewById(R.id.chart)).getData().getDataSets().get(0);
        // The week's chart has seven points ending today, so point 6 is today's 230 and point 5 is
        // yesterday's 200.
        assertEquals(230f, line.getYVals().get(6).getVal(), 0.001);
        assertEquals(200f, line.getYVals().get(5).getVal(), 0.001);

        screen.findViewById(R.id.select_custom).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        // Custom range from two days back to one day back: day(2) has no orders and shows zeros,
        // day(1) shows the 200 order, and the totals equal day(1).
        pick(screen, custom, R.id.start_timestamp_container, 2);
        pick(screen, custom, R.id.end_timestamp_container, 1);
        custom.findViewById(R.id.btn_right).performClick();
        Screens.waitFor("the custom rows", () -> Screens.text(screen).contains("产值\n" + day(2) + "\n0.00\n0.00\n"
                + day(1) + "\n1.00\n200.00\n合计\n1.00\n200.00"));
    }

    /** T3: a day's row opens that day's orders (gift and coupon payments left out), then an order. */
    @Test
    public void ordersOfOneDay() {
        // Only the first order's seqnum is kept; the test later checks that tapping its row opens
        // exactly this order.
        long first = order("京A20001", 150, 10001, 100, 10006, 50).seqnum;
        order("京A20002", 80, 10003, 80);
        SmartFragmentActivity output = open(R.id.order_output);
        ListView rows = (ListView) output.findViewById(android.R.id.list);
        // Waits for the row list to hold two entries after selecting today.
        period(output, R.id.select_today, "today's row", () -> rows.getAdapter().getCount() == 2);
        assertTrue(Screens.text(output).contains(day(0) + "\n2.00\n230.00"));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        SmartFragmentActivity day = Screens.next(output);
        Screens.waitFor("day's orders", () -> Screens.shown(day, R.id.total_count).equals("2"));
        // 180.00 is 100 + 80, so the 50 paid with type 10006 is not counted; 90.00 is 180 over the
        // two orders.
        assertEquals("￥180.00 ￥90.00", Screens.shown(day, R.id.total_price) + " " + Screens.shown(day, R.id.total_average_price));
        String shown = Screens.text(day);
        assertTrue(shown, shown.contains("京A20001") && shown.contains("￥100.00"));
        ListView orders = (ListView) day.findViewById(android.R.id.list);
        // The day list's order of the two plates is not fixed, so the row to tap is found by where
        // the plate appears in the screen text.
        int at = shown.indexOf("京A20001") < shown.indexOf("京A20002") ? 0 : 1;
        orders.performItemClick(orders.getChildAt(at), at, at);
        // The order screen receives the seqnum in an intent extra; the default 0 would mean it was
        // missing.
        assertEquals(first, openedOrder(day, "京A20001").getIntent().getLongExtra("extra_order_seqnum", 0));
    }

    /** T4, T5 and T6: income and expense per day, one day's summary, then its breakdown, an order and a member. */
    @Test
    public void incomeAndExpensePerDay() {
        // The order is paid 100 with 10001 and 50 with 10006; only the 100 counts as order income
        // below.
        long seqnum = order("京A30001", 150, 10001, 100, 10006, 50).seqnum;
        String card = member();
        // A 300 money recharge with give_price 30; the income below counts 300, so the given
        // amount is left out.
        Screens.api("/member/api/v1/recharge_money/", "card_num", card, "price", 300, "give_price", 30, "pay_type_id", 10003,
                "pay_type_raw_id", 3, "remark", "");
        // The refund of 50 counts as expense for today.
        Screens.api("/member/api/v1/refund_money/", "card_num", card, "price", 50, "pay_type_id", 10001, "pay_type_raw_id", 1);
        Screens.api("/member/api/v1/recharge_project/", "card_num", card, "project_name", "精洗", "project_count", 5,
                "project_price", 120, "pay_type_id", 10001, "pay_type_raw_id", 1, "expire_dt", "");
        // This 1000 recharge is the last recharge stored, which the next line moves back one day.
        Screens.api("/member/api/v1/recharge_money/", "card_num", card, "price", 1000, "give_price", 0, "pay_type_id", 10001,
                "pay_type_raw_id", 1, "remark", "");
        // Recharge timestamps are in seconds, so subtracting 86400 moves it back exactly one day.
        Screens.shop().recharges.get(Screens.shop().recharges.size() - 1).ts -= 86400;
        addVoucher(true, "废品回收", "20", "现金");
        addVoucher(false, "水电费", "15", "微信");
        // Both vouchers are submitted on screens that load asynchronously, so the store is polled
        // until both are saved.
        Screens.waitFor("vouchers saved", () -> Screens.shop().vouchers.size() == 2);

        SmartFragmentActivity stat = open(R.id.inout_stat);
        // As in T2, the week's first row is six days back.
        period(stat, R.id.select_this_week, "the week's rows", () -> Screens.text(stat).contains("支出\n" + day(6)));
        String shown = Screens.text(stat);
        // Today's income is 100 + 300 + 120 + 20 = 540 and yesterday's is 1000, so the week totals
        // 1540. Expense is refund 50 + voucher 15 = 65.
        assertTrue(shown, shown.contains("合计\n1540.00\n65.00"));
        assertTrue(shown, shown.contains(day(0) + "\n540.00\n65.00") && shown.contains(day(1) + "\n1000.00\n0.00"));
        List<?> in = ((DataSet<?>) ((LineChart) stat.findViewById(R.id.chart)).getData().getDataSets().get(0)).getYVals();
        // The income line is data set 0, and point 6 is today's 540.
        assertEquals(540f, ((com.github.mikephil.charting.data.Entry) in.get(6)).getVal(), 0.001);

        ListView rows = (ListView) stat.findViewById(android.R.id.list);
        // Rows run from six days back to today, so child 6 is today's row.
        rows.performItemClick(rows.getChildAt(6), 6, 6);
        SmartFragmentActivity summary = Screens.next(stat);
        // Net income is 540 − 65 = 475; removed purchased items count 0.00 because none were
        // removed.
        assertTrue(Screens.text(summary), Screens.text(summary).contains("订单收款\n100.00\n会员充值（金额）\n300.00\n"
                + "会员充值（项目）\n120.00\n日常收入\n20.00\n收入合计\n540.00\n会员退款\n50.00\n删除已购项目\n0.00\n"
                + "日常支出\n15.00\n支出合计\n65.00\n净收入\n￥475.00"));

        ((android.widget.ScrollView) summary.findViewById(R.id.scroll_view)).getChildAt(0).performClick();
        // Tapping the first child of the summary's scroll view opens the breakdown screen.
        SmartFragmentActivity detail = Screens.next(summary);
        // The net total is the breakdown's last value to fill, so waiting on it covers the counts
        // read next.
        Screens.waitFor("day's breakdown", () -> Screens.shown(detail, R.id.total_price).equals("￥475.00"));
        // Each kind of record appears once today, so every count is 1, followed by the kind's
        // amount and then the income and expense totals.
        assertEquals("1 ￥100.00 1 ￥300.00 1 ￥120.00 1 ￥20.00 1 ￥50.00 1 ￥15.00 ￥540.00 ￥65.00",
                String.join(" ", Screens.shown(detail, R.id.total_order_income_count), Screens.shown(detail, R.id.total_order_income_price),
                        Screens.shown(detail, R.id.total_members_recharge_count), Screens.shown(detail, R.id.total_members_recharge_price),
                        Screens.shown(detail, R.id.total_buy_items_count), Screens.shown(detail, R.id.total_buy_items_price),
                        Screens.shown(detail, R.id.total_daily_income_count), Screens.shown(detail, R.id.total_daily_income_price),
                        Screens.shown(detail, R.id.total_member_refund_count), Screens.shown(detail, R.id.total_member_refund_price),
                        Screens.shown(detail, R.id.total_daily_expenses_count), Screens.shown(detail, R.id.total_daily_expenses_price),
                        Screens.shown(detail, R.id.total_income_price), Screens.shown(detail, R.id.total_payout_price)));
        // With no removed purchased items, that list stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.list_remove_purchased_items).getVisibility());

        ListView pays = (ListView) detail.findViewById(R.id.list_order_income);
        pays.performItemClick(pays.getChildAt(0), 0, 0);
        // The order screen's text holds the seqnum of the order that paid this income.
        assertTrue(Screens.text(openedOrder(detail, "京A30001")).contains(String.valueOf(seqnum)));

        ListView recharges = (ListView) detail.findViewById(R.id.list_members_recharge);
        recharges.performItemClick(recharges.getChildAt(0), 0, 0);
        SmartFragmentActivity vip = Screens.next(detail);
        // The member was created with name "会员" + card, so finding that text confirms the right
        // member screen.
        Screens.waitFor("the member", () -> Screens.text(vip).contains("会员" + card));

        // The Business tab has its own entry to the income and expense summary, which shows today
        // without a row being picked.
        main.findViewById(R.id.tab_btn_business).performClick();
        Screens.waitFor("business tab", () -> main.findViewById(R.id.in_out_stat).isShown());
        main.findViewById(R.id.in_out_stat).performClick();
        SmartFragmentActivity today = Screens.next(main);
        // Same net 475.00 as the summary reached through the Statistics tab.
        Screens.waitFor("today's summary", () -> Screens.text(today).contains("净收入\n￥475.00"));
    }

    /** T7 and T8: payment totals per pay type for the chosen period, then one type's payments and their order. */
    @Test
    public void paymentsPerPayType() {
        // Today: 100 with 10001, 80 with 10003 and 50 with 10006; yesterday only 200 with 10001.
        long seqnum = order("京A40001", 150, 10001, 100, 10006, 50).seqnum;
        order("京A40002", 80, 10003, 80);
        daysAgo(order("京A40003", 200, 10001, 200), 1);
        SmartFragmentActivity stat = open(R.id.order_paytype);
        // Yesterday holds only the moved order, one payment of 200, and the check on the next line
        // confirms no 80 payment shows.
        period(stat, R.id.select_yesterday, "yesterday's pay types", () -> Screens.text(stat).contains("现金\n1次\n200.00"));
        assertTrue(Screens.text(stat), !Screens.text(stat).contains("微信"));
        stat.findViewById(R.id.select_today).performClick();
        // Today lists each pay type with its single payment: 100.00, 80.00 and 50.00.
        Screens.waitFor("today's pay types", () -> Screens.text(stat).contains("现金\n1次\n100.00\n微信\n1次\n80.00\n"
                + "赠送\n1次\n50.00"));

        ListView rows = (ListView) stat.findViewById(android.R.id.list);
        // Row 0 is the first pay type of today's list, whose payments are the 100 from 京A40001.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        SmartFragmentActivity pays = Screens.next(stat);
        Screens.waitFor("cash payments", () -> Screens.text(pays).contains("京A40001"));
        // 京A40003 must be absent because its payment was moved to yesterday.
        assertTrue(Screens.text(pays), Screens.text(pays).contains("现金支付统计") && Screens.text(pays).contains("100.00")
                && !Screens.text(pays).contains("京A40003"));
        ((RecyclerView) pays.findViewById(R.id.recy_detail)).getChildAt(0).performClick();
        // The order screen opened from the payment row carries that order's seqnum.
        assertEquals(seqnum, openedOrder(pays, "京A40001").getIntent().getLongExtra("extra_order_seqnum", 0));
    }

    /** T11: a voucher added on its screen (type, category, pay type, amount, note); its category is then suggested. */
    @Test
    public void addAVoucher() {
        // 1200.5 is entered as text; the store keeps it as the price, and the description becomes
        // "备注房租" through addVoucher.
        SmartFragmentActivity add = addVoucher(false, "房租", "1200.5", "银行卡");
        // A successful submit finishes the add screen, so that serves as the signal that saving
        // ended.
        Screens.waitFor("voucher saved", add::isFinishing);
        Store.Voucher v = Screens.shop().vouchers.get(0);
        // The stored pay type id for the chosen type is expected to be 10005.
        assertEquals("false 房租 1200.5 10005 备注房租", v.revenue + " " + v.categoryName + " " + v.price + " "
                + v.payTypeId + " " + v.desc);

        SmartFragmentActivity next = open(R.id.tv_ticket_add);
        AutoCompleteTextView category = (AutoCompleteTextView) next.findViewById(R.id.category_name);
        // The category suggestions load by request, so they must be done before switching to
        // expense.
        Screens.requestsDone();
        next.findViewById(R.id.rb_out).performClick();
        // Expense suggestions now hold exactly the one category just stored.
        assertEquals(1, category.getAdapter().getCount());
        assertEquals("房租", ((TicketCategoryListInfo.Category) category.getAdapter().getItem(0)).getName());
    }

    /** T9 and T10: voucher totals by category for the period, then the period's vouchers, all or one category. */
    @Test
    public void voucherTotalsAndLists() {
        // Income today: 20 + 30.5 under one category and 100 under another; expense 15.
        addVoucher(true, "废品回收", "20", "现金");
        addVoucher(true, "废品回收", "30.5", "微信");
        addVoucher(true, "租金收入", "100", "银行卡");
        addVoucher(false, "水电费", "15", "现金");
        Screens.waitFor("vouchers saved", () -> Screens.shop().vouchers.size() == 4);
        // Voucher 2, the 100 income, is moved back one day, in seconds, so it leaves today's
        // totals but stays in the week's.
        Screens.shop().vouchers.get(2).ts -= 86400;
        SmartFragmentActivity stat = open(R.id.tv_ticket_list);
        stat.findViewById(R.id.select_today).performClick();
        // Today's income is 20 + 30.5 = 50.50; the other income category must not appear.
        Screens.waitFor("today's totals", () -> Screens.shown(stat, R.id.tv_income).equals("50.50"));
        String shown = Screens.text(stat);
        assertTrue(shown, shown.contains("废品回收\n2次\n50.50") && shown.contains("水电费\n1次\n15.00")
                && !shown.contains("租金收入"));
        assertEquals("15.00", Screens.shown(stat, R.id.tv_out));
        stat.findViewById(R.id.select_this_week).performClick();
        // The week adds back the moved 100, giving 150.50.
        Screens.waitFor("the week's totals", () -> Screens.shown(stat, R.id.tv_income).equals("150.50"));

        stat.findViewById(R.id.btn_all_daily).performClick();
        SmartFragmentActivity all = Screens.next(stat);
        Screens.waitFor("all vouchers", () -> Screens.text(all).contains("租金收入"));
        shown = Screens.text(all);
        // The list shows expenses with a minus sign and income with a plus sign, along with the
        // pay type.
        assertTrue(shown, shown.contains("水电费\n-15.00") && shown.contains("废品回收\n+30.50") && shown.contains("微信"));

        RecyclerView revenue = (RecyclerView) stat.findViewById(R.id.revenue_recy);
        // The order of the two income categories is not fixed, so the row is found by its text.
        int at = Screens.text(revenue.getChildAt(0)).contains("废品回收") ? 0 : 1;
        revenue.getChildAt(at).performClick();
        SmartFragmentActivity one = Screens.next(stat);
        Screens.waitFor("one category", () -> Screens.text(one).contains("+20.00"));
        shown = Screens.text(one);
        // The title names the category, and only its two vouchers, 20.00 and 30.50, are listed.
        assertTrue(shown, shown.contains("日常收支列表-废品回收") && shown.contains("+30.50") && !shown.contains("租金收入")
                && !shown.contains("水电费"));
    }

    /** T12: a voucher opened from the list shows what was stored, read-only; deleting it reloads list and totals. */
    @Test
    public void viewAndDeleteAVoucher() {
        // One expense voucher, so the list and totals hold only it until it is deleted.
        addVoucher(false, "水电费", "15", "微信");
        Screens.waitFor("voucher saved", () -> Screens.shop().vouchers.size() == 1);
        SmartFragmentActivity stat = open(R.id.tv_ticket_list);
        Screens.waitFor("totals", () -> Screens.shown(stat, R.id.tv_out).equals("15.00"));
        stat.findViewById(R.id.btn_all_daily).performClick();
        SmartFragmentActivity list = Screens.next(stat);
        Screens.waitFor("the voucher", () -> Screens.text(list).contains("水电费"));
        ((RecyclerView) list.findViewById(R.id.recy)).getChildAt(0).performClick();
        SmartFragmentActivity view = Screens.next(list);
        // The view shows the stored fields; the note came from addVoucher as "备注" + category.
        Screens.waitFor("the stored voucher", () -> "水电费 微信 15.00 备注水电费".equals(Screens.shown(view, R.id.category_name) + " "
                + Screens.shown(view, R.id.pay_type) + " " + Screens.shown(view, R.id.amount) + " " + Screens.shown(view, R.id.description)));
        // Stored with revenue false, so the expense button is checked and the submit button is
        // hidden.
        assertTrue(((RadioButton) view.findViewById(R.id.rb_out)).isChecked());
        assertEquals(View.GONE, view.findViewById(R.id.btn_submit).getVisibility());

        // Taps the action-bar item with this escaped label, then confirms the dialog it raises.
        Screens.clickText(view.findViewById(R.id.action_bar), "\u5220\u9664");
        Screens.confirm();
        Screens.waitFor("deleted", view::isFinishing);
        // Deletion returns RESULT_OK to the list, which triggers the list's reload.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertTrue(Screens.shop().vouchers.isEmpty());
        // Hands control back from the view to the list so the list can handle that result.
        Screens.back(list, view);
        Screens.waitFor("list reloaded", () -> !Screens.text(list).contains("水电费"));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The stats screen does not get the list's result by itself here, so it is delivered
        // through the shadow; the totals then reload.
        shadowOf(stat).receiveResult(list.getIntent(), Activity.RESULT_OK, null);
        // With the only voucher gone, expense totals fall to 0.00.
        Screens.waitFor("totals reloaded", () -> Screens.shown(stat, R.id.tv_out).equals("0.00"));
    }

    /** Error branches: an empty category or amount stores nothing; a period with nothing shows zeros. */
    @Test
    public void emptyInputsAndEmptyPeriods() {
        // Empty category with a valid amount: the first toast is the category check.
        SmartFragmentActivity add = addVoucher(true, "", "20", "现金");
        // The expected texts are compared as escaped strings, exactly as the screen shows them.
        assertEquals("\u6536\u652f\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.category_name)).setText("杂项");
        ((TextView) add.findViewById(R.id.amount)).setText("");
        add.findViewById(R.id.btn_submit).performClick();
        // With a category set and an empty amount, the amount check gives a different toast.
        assertEquals("\u8bf7\u586b\u5199\u6b63\u786e\u7684\u91d1\u989d\uff01", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.amount)).setText("0");
        add.findViewById(R.id.btn_submit).performClick();
        // An amount of 0 is still refused, with a third toast.
        assertEquals("\u91d1\u989d\u4e0d\u80fd\u5c0f\u4e8e0\uff01", ShadowToast.getTextOfLatestToast());
        Screens.requestsDone();
        // After any requests end, the add screen is still open and nothing was stored.
        assertTrue(!add.isFinishing() && Screens.shop().vouchers.isEmpty());

        SmartFragmentActivity output = open(R.id.order_output);
        // Yesterday has no orders, so its row and the totals both read 0.00.
        period(output, R.id.select_yesterday, "an empty day",
                () -> Screens.text(output).contains(day(1) + "\n0.00\n0.00\n合计\n0.00\n0.00"));
        output.findViewById(R.id.select_custom).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        // A start 100 days back exceeds the 90-day limit named in the toast, and the range is
        // refused.
        pick(output, custom, R.id.start_timestamp_container, 100);
        custom.findViewById(R.id.btn_right).performClick();
        assertEquals("最大查询时间范围为 90 天", ShadowToast.getTextOfLatestToast());
        pick(output, custom, R.id.start_timestamp_container, 0);
        pick(output, custom, R.id.end_timestamp_container, 1);
        custom.findViewById(R.id.btn_right).performClick();
        // Start today and end yesterday puts the end first, so the range is refused again.
        assertEquals("截止日期必须大于开始日期", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the dialog open for another pick.
        assertTrue(custom.isShowing());

        SmartFragmentActivity pays = open(R.id.order_paytype);
        Screens.requestsDone();
        // With no payments the list is empty and an empty-state text shows.
        assertEquals(0, ((ListView) pays.findViewById(android.R.id.list)).getAdapter().getCount());
        assertTrue(Screens.text(pays).contains("暂无数据"));
        SmartFragmentActivity vouchers = open(R.id.tv_ticket_list);
        Screens.requestsDone();
        // With no vouchers both totals read 0.00.
        assertEquals("0.00 0.00", Screens.shown(vouchers, R.id.tv_income) + " " + Screens.shown(vouchers, R.id.tv_out));
        vouchers.findViewById(R.id.btn_all_daily).performClick();
        SmartFragmentActivity none = Screens.next(vouchers);
        Screens.requestsDone();
        // The all-vouchers list opens with no items.
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recy)).getAdapter().getItemCount());
    }

    // ---- helpers ----

    /** Opens an entry of the Statistics tab as a user does. */
    /** A period tapped while a screen's first load runs is queried once that load ends. */
    @Test
    public void periodTappedWhileLoading() {
        // The same check runs on the order output screen and on the income and expense screen.
        for (int entry : new int[]{R.id.order_output, R.id.inout_stat}) {
            SmartFragmentActivity screen;
            // Opening and tapping happen while this thread holds the store's lock, so any work
            // that synchronizes on the same store cannot finish until after the tap.
            synchronized (Screens.server().store()) {
                screen = open(entry);
                screen.findViewById(R.id.select_yesterday).performClick();
            }
            // Only yesterday's row may show; today's row would mean the tap was lost to the first
            // load.
            Screens.waitFor("yesterday's row", () -> Screens.text(screen).contains("\n" + day(1) + "\n")
                    && !Screens.text(screen).contains("\n" + day(0) + "\n"));
        }
    }

    /**
     * Taps the Statistics tab, waits until the entry is visible, taps it and returns the screen
     * that opened.
     */
    private SmartFragmentActivity open(int entry) {
        main.findViewById(R.id.tab_btn_statistics).performClick();
        // Before the tab's layout exists, findViewById returns null, so both null and hidden are
        // waited out.
        Screens.waitFor("statistics tab", () -> main.findViewById(entry) != null && main.findViewById(entry).isShown());
        main.findViewById(entry).performClick();
        // Screens.next returns the activity that main started through the tap.
        return Screens.next(main);
    }

    /** T11's job as a user does it: the add-voucher screen, filled in and submitted; answers the screen. */
    private SmartFragmentActivity addVoucher(boolean revenue, String category, String amount, String payType) {
        // Answers the add screen itself, so callers can wait for it to finish or inspect it after
        // a refusal.
        SmartFragmentActivity add = open(R.id.tv_ticket_add);
        // The pay type field fills once pay types load; choosing one earlier would find an empty
        // list.
        Screens.waitFor("voucher pay types", () -> Screens.shown(add, R.id.pay_type).length() > 0);
        add.findViewById(revenue ? R.id.rb_in : R.id.rb_out).performClick();
        ((TextView) add.findViewById(R.id.category_name)).setText(category);
        add.findViewById(R.id.pay_type).performClick();
        // The pay types appear in a dialog; its list is read from the latest dialog.
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pay_type_list);
        Screens.waitFor("pay type list", () -> types.getChildCount() > 0);
        // Every row whose text contains payType is clicked; if none matches, no pay type is chosen
        // by this loop.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (Screens.text(types.getChildAt(i)).contains(payType)) {
                types.performItemClick(types.getChildAt(i), i, i);
            }
        }
        ((TextView) add.findViewById(R.id.amount)).setText(amount);
        ((TextView) add.findViewById(R.id.description)).setText("备注" + category);
        // Waits out the submit guard before tapping, so a quick second voucher is not dropped.
        pastDoubleTapGuard();
        add.findViewById(R.id.btn_submit).performClick();
        return add;
    }

    /** The submit button drops a tap within 1 s (real time) of the last one: waits that out. */
    private static void pastDoubleTapGuard() {
        try {
            // Sleeps the rest of 1100 ms since the last submit; e.g. 400 ms after it, sleeps 700;
            // past 1100 ms, max yields 0.
            Thread.sleep(Math.max(0, lastSubmit + 1100 - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of tapping too early.
            throw new AssertionError(e);
        }
        // Stamped after the sleep, just before the tap it guards.
        lastSubmit = System.currentTimeMillis();
    }

    /** A new member, made by the member request the app sends; answers its card number. */
    private String member() {
        // nanoTime modulo 10^9 gives up to nine digits, so each call is likely to give a new card
        // in one run.
        String card = "V" + System.nanoTime() % 1000000000L;
        Screens.api("/member/api/v1/create_member/", "card_num", card, "category", "", "name", "会员" + card, "phonenum",
                "139" + card.substring(2), "remark", "", "bind_car", "[]");
        return card;
    }

    /** The order screen that `from` opened, once the order has loaded (it loads 0.5 s after resume). */
    private static Activity openedOrder(Activity from, String plate) {
        Activity order = Screens.next(from);
        // Advances the main looper by one second of simulated time, past the order screen's 0.5 s
        // delayed load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.waitFor("the order", () -> Screens.text(order).contains(plate));
        return order;
    }

    /** Picks a date, `ago` days back, on a period dialog's date picker, as a user does. */
    private static void pick(Activity screen, Dialog periods, int field, int ago) {
        periods.findViewById(field).performClick();
        // The offset is negated, so ago 2 picks the date two days before today.
        Screens.pickDate(screen, -ago);
        // Runs the main looper so the picked date reaches the dialog field before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a period tab once the screen's loads are done (a tap while one runs is dropped), waits until the screen
     * shows that period, then for its load to end (the next tap would be dropped too).
     */
    private static void period(Activity screen, int tab, String what, BooleanSupplier shown) {
        // A tap while a load runs would be dropped, so loads end first.
        Screens.requestsDone();
        screen.findViewById(tab).performClick();
        Screens.waitFor(what, shown);
        // Waits again so the caller's next tap is not dropped either.
        Screens.requestsDone();
    }

    /** A posted order of one line, paid by (pay type id, price) pairs, made by the order requests. */
    private Store.Order order(String plate, double total, double... pays) {
        // The create request answers the new order's seqnum, which every later request uses.
        long seqnum = Screens.api("/order/api/v1/create_order/", "platenum", plate).get("seqnum").getAsLong();
        Screens.api("/order/api/v1/add_project_order/", "seqnum", seqnum, "name", "洗车", "count", 1, "price", total);
        // pays holds (id, price) pairs: e.g. (10001, 100, 10006, 50) sends id 10001 with raw id 1
        // and 100, then id 10006 with raw id 6 and 50; an odd count throws at pays[i + 1].
        for (int i = 0; i < pays.length; i += 2) {
            Screens.api("/order/api/v1/add_pay_order/", "seqnum", seqnum, "pay_type_id", (long) pays[i],
                    "pay_type_raw_id", (long) pays[i] - 10000, "price", pays[i + 1]);
        }
        // Finishing posts the order; the stored record is read back from the shop.
        Screens.api("/order/api/v1/finish_order/", "seqnum", seqnum);
        return Screens.shop().order(seqnum);
    }

    /** Moves a posted order back by whole days, as if it had been posted then. */
    private static void daysAgo(Store.Order o, int days) {
        // Order timestamps are in seconds; the long literal keeps days × 86400 in long arithmetic.
        o.recordTs -= days * 86400L;
        for (Store.Pay p : o.pays) {
            // Each payment moves too, since payment statistics use the payment's own time.
            p.createTs -= days * 86400L;
        }
    }

    private static String day(int ago) {
        // Milliseconds here, unlike the second-based store timestamps; day(0) is today's date as
        // the screens format it.
        return com.taltafen.mini.util.DateUtils.formatDateDash(System.currentTimeMillis() - ago * 86400000L);
    }
}
