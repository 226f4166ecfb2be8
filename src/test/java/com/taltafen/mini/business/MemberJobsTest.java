/*
 * Robolectric tests for the member and car jobs reached from the main screen's Business tab: the
 * dashboard, the tiles, search, the member list and detail, opening and editing cards, binding
 * cars, insurance dates and car edits, with the refusals of each form. Each test seeds the shop
 * through Screens.api and member, opens screens through tile, detail or carPage, answers
 * started-for-result screens by hand with answer, and waits with Screens.waitFor for asynchronous
 * loads before checking the text shown and what Screens.shop() holds.
 */
package com.taltafen.mini.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.Screens;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.standin.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** The member and car jobs of the Business tab (M1-M13, M28, M29), from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    /**
     * The logged-in main screen from setUp, where each tile is tapped.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        Screens.server();
        main = Screens.loggedIn();
    }

    /**
     * Creates a member through the API; a plate binds one car with the fixed brand 大众, and null
     * binds none ("[]").
     */
    private void member(String card, String name, String phone, String plate) {
        Screens.api("/member/api/v1/create_member/", "card_num", card, "category", "", "name", name, "phonenum", phone,
                "remark", "", "bind_car", plate == null ? "[]" : "[{\"platenum\":\"" + plate + "\",\"brand\":\"大众\"}]");
    }

    /**
     * Taps a tile on the main screen and returns the screen it started.
     */
    private <T extends Activity> T tile(int id) {
        main.findViewById(id).performClick();
        return Screens.next(main);
    }

    private static void clickRow(ListView list, int position) {
        // The position doubles as the item id, and the row view comes from Screens.rowView so the
        // click listener gets a real view.
        list.performItemClick(Screens.rowView(list, position), position, position);
    }

    private static void waitText(Activity a, String text) {
        Screens.waitFor(text, () -> Screens.text(a).contains(text));
    }

    /**
     * day(0) is today and day(30) thirty days on, in the yyyy/MM/dd form that the API calls and
     * Store.formatDate use here.
     */
    private static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(c.getTime());
    }

    /** Answers the screen's last startActivityForResult (plate entry, scanners) with one extra. */
    private static void answer(Activity screen, String key, String value) {
        // Screens.started gives the last intent the screen started, which is the one the result is
        // delivered against.
        shadowOf(screen).receiveResult(Screens.started(screen), Activity.RESULT_OK, new Intent().putExtra(key, value));
    }

    /** Opens the member's detail page from the member list. */
    private SmartFragmentActivity detail(String card) {
        // The member_recharge tile opens the member list; filtering by the card leaves its row at
        // position 0.
        SmartFragmentActivity list = tile(R.id.member_recharge);
        Screens.type(list, R.id.filter_edit_text, card);
        ListView rows = list.findViewById(android.R.id.list);
        Screens.waitFor(card + " listed", () -> Screens.text(rows).contains(card)); // the filter field shows it at once
        clickRow(rows, 0);
        SmartFragmentActivity detail = Screens.next(list);
        // Waits until the detail shows the card number, which means its load is done.
        waitText(detail, card);
        return detail;
    }

    private CarInfoActivity carPage(String plate) {
        // Opens the car page directly with the plate extra, without going through an order.
        return Robolectric.buildActivity(CarInfoActivity.class, new Intent(main, CarInfoActivity.class)
                .putExtra("extra_car_plate", plate)).setup().get();
    }

    @After
    public void tearDown() {
        Screens.settle();
    }

    /** M1: today's income and expense, the temp and debt badges, shop and user name, the bulletin. */
    @Test
    public void dashboard() {
        member("D1", "甲", "13900000001", null);
        // Seeds today's figures: a 100 recharge as income, a 30 expense, and two orders, the
        // second put in debt with a 20 project, so each badge is expected to read 1.
        Screens.api("/member/api/v1/recharge_money/", "card_num", "D1", "price", "100", "give_price", "0",
                "pay_type_id", "10001", "pay_type_raw_id", "1", "remark", "");
        Screens.api("/finance/api/v1/add_expend_voucher/", "category_name", "房租", "pay_type_id", "10001",
                "pay_type_raw_id", "1", "price", "30", "desc", "");
        Screens.api("/order/api/v1/create_order/", "platenum", "京A10001");
        Screens.api("/order/api/v1/create_order/", "platenum", "京A10002");
        // orders.get(1) is the second order, the one for 京A10002.
        String seqnum = String.valueOf(Screens.shop().orders.get(1).seqnum);
        Screens.api("/order/api/v1/add_project_order/", "seqnum", seqnum, "name", "洗车", "count", "1", "price", "20");
        Screens.api("/order/api/v1/debt_order/", "seqnum", seqnum);
        Store.Bulletin bulletin = new Store.Bulletin();
        bulletin.content = "今晚系统升级";
        // The bulletin is set on the server's store only for this check and cleared in finally so
        // it does not reach later tests.
        Screens.server().store().bulletin = bulletin;
        try {
            // Switching to statistics and back to business reloads the tab, which picks up the
            // bulletin.
            main.findViewById(R.id.tab_btn_statistics).performClick();
            main.findViewById(R.id.tab_btn_business).performClick();
            waitText(main, "今晚系统升级");
        } finally {
            Screens.server().store().bulletin = null;
        }
        String shop = Screens.shop().name;
        Screens.waitFor("today's figures", () -> {
            String shown = Screens.text(main);
            return shown.contains("100.00") && shown.contains("30.00") && shown.contains(shop) && shown.contains("老板")
                    && "1".equals(((TextView) main.findViewById(R.id.temp_order_count)).getText().toString())
                    && "1".equals(((TextView) main.findViewById(R.id.debt_order_count)).getText().toString());
        });
    }

    /** M2: the tiles open their screens. */
    @Test
    public void tilesOpenTheirScreens() {
        // The two arrays run in parallel: each tile must start a screen whose
        // extra_fragment_class_name ends with the fragment at the same index.
        int[] ids = {R.id.member_search, R.id.member_create, R.id.member_recharge, R.id.insurance_ep};
        String[] screens = {"QuickSearchFragment", "AddVipCardFragment", "VipListFragment", "InsuranceExpireFragment"};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            Intent started = Screens.started(main);
            assertTrue(screens[i], started.getStringExtra("extra_fragment_class_name").endsWith("." + screens[i]));
        }
        main.findViewById(R.id.temp_order).performClick();
        // The temporary-orders badge starts its screen with extra_stat 100.
        assertEquals(100, Screens.started(main).getIntExtra("extra_stat", 0));
    }

    /** M3: quick search by a scanned plate finds the member and the car; the member row opens the detail. */
    @Test
    public void quickSearch() {
        member("Q100", "王五", "13900000002", "沪B12345");
        SmartFragmentActivity search = tile(R.id.member_search);
        // CAMERA is granted first so the scan button starts the plate scanner instead of asking
        // for the permission.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        search.findViewById(R.id.scan).performClick();
        answer(search, "extra_plate_number", "沪B12345");
        // Advances the main looper 600 ms so search work posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Both tab counts must be 1: the scanned plate finds the member's car and the member.
        Screens.waitFor("member and car", () -> Screens.text(search).contains("会员（1）") && Screens.text(search).contains("车辆（1）"));
        search.findViewById(R.id.tab_btn_member).performClick();
        clickRow((ListView) search.findViewById(R.id.list_vip), 0);
        SmartFragmentActivity detail = Screens.next(search);
        waitText(detail, "13900000002");
        assertTrue(Screens.text(detail).contains("Q100"));
    }

    /** M4: the member list loads page by page as the user scrolls; typing filters it; a tap opens the detail. */
    @Test
    public void memberList() {
        // 201 members, L0 to L199 plus L200, which is more than one page holds.
        for (int i = 0; i < 200; i++) {
            member("L" + i, "赵" + i, "", null);
        }
        member("L200", "钱二", "13900000012", null);
        SmartFragmentActivity list = tile(R.id.member_recharge);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // 201 adapter items on the first page: 200 rows and the loading footer.
        Screens.waitFor("first page and footer", () -> rows.getAdapter().getCount() == 201);
        AbsListView.OnScrollListener scroll = shadowOf(rows).getOnScrollListener();
        // First visible 195, 6 visible, 201 in all: 195 + 6 reaches the end, so the idle state
        // that follows asks for page two, which adds the last member and drops the footer, again
        // 201 items.
        scroll.onScroll(rows, 195, 6, 201);
        scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Screens.waitFor("second page", () -> rows.getAdapter().getCount() == 201 && rows.getFooterViewsCount() == 0);
        Screens.type(list, R.id.filter_edit_text, "钱");
        Screens.waitFor("filtered", () -> rows.getAdapter().getCount() == 1);
        // Rows show the first category's name before the member's name, the category expected for
        // a member created with an empty category.
        String type = Screens.shop().categories.get(0).name;
        assertTrue(Screens.text(Screens.rowView(rows, 0)).contains(type + " | 钱二"));
        clickRow(rows, 0);
        waitText(Screens.next(list), "13900000012");
    }

    /** M5, M6, M7: card, balance, cars and purchases; deleting a package, then a project. */
    @Test
    public void memberDetailAndPurchases() {
        // One member with a car, a balance of 50, a project of 5 and a two-item package, each
        // bought through the API.
        member("V1", "孙七", "13900000021", "粤C54321");
        Screens.api("/member/api/v1/recharge_money/", "card_num", "V1", "price", "50", "give_price", "0",
                "pay_type_id", "10001", "pay_type_raw_id", "1", "remark", "");
        Screens.api("/member/api/v1/recharge_project/", "card_num", "V1", "project_name", "打蜡", "project_count", "5",
                "project_price", "100", "pay_type_id", "10001", "pay_type_raw_id", "1", "expire_dt", "2099/12/31");
        Screens.api("/member/api/v1/create_package/", "name", "保养套餐", "price", "300", "remark", "",
                "items", "[{\"name\":\"机油\",\"count\":2},{\"name\":\"洗车\",\"count\":3}]");
        Screens.api("/member/api/v1/recharge_package/", "card_num", "V1", "id", String.valueOf(Screens.shop().packages.get(0).id),
                "pay_type_id", "10001", "pay_type_raw_id", "1", "price", "300", "expire_dt", "2099/12/31");
        SmartFragmentActivity detail = detail("V1");
        waitText(detail, "保养套餐");
        String shown = Screens.text(detail);
        // Each purchase lists its items one per line as "name xcount", hence the newlines in the
        // checks.
        assertTrue(shown, shown.contains("50.00") && shown.contains("粤C54321") && shown.contains("孙七")
                && shown.contains("打蜡 x5\n") && shown.contains("机油 x2\n洗车 x3\n"));

        ListView purchases = (ListView) detail.findViewById(R.id.list_package);
        // Row 1 is the package and row 0 the project; each row tap asks for confirmation and
        // btn_left deletes.
        clickRow(purchases, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        Screens.waitFor("package deleted", () -> !Screens.text(detail).contains("保养套餐"));
        clickRow(purchases, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        // With no purchases left the list shows 暂无, and the store holds none.
        waitText(detail, "暂无\n");
        assertTrue(Screens.shop().purchases.isEmpty());
    }

    /** M9: open a card: the number is proposed, a car is bound, the member is stored; then on to its detail. */
    @Test
    public void openCard() {
        SmartFragmentActivity add = tile(R.id.member_create);
        EditText card = (EditText) add.findViewById(R.id.card_num);
        // On a shop with no members the proposed card number is 100001.
        Screens.waitFor("auto card number", () -> card.getText().toString().equals("100001"));
        AutoCompleteTextView categories = (AutoCompleteTextView) add.findViewById(R.id.category_name);
        add.findViewById(R.id.name).requestFocus();
        // Focusing category_name through Screens.filterBeforeReply fills its suggestions; three
        // are expected, and the one at index 2 is picked, which the detail later shows as 金卡会员.
        Screens.filterBeforeReply(categories, categories::requestFocus);
        Screens.waitFor("category suggestions", () -> categories.getAdapter().getCount() == 3);
        categories.getOnItemClickListener().onItemClick(null, null, 2, 2);
        Screens.type(add, R.id.name, "吴九");
        Screens.type(add, R.id.phone_num, "13900000041");
        add.findViewById(R.id.bind_car).performClick();
        // Answers the plate screen with a plate; the form then asks for the brand in a dialog.
        answer(add, "extra_plate_number", "浙D66666");
        Dialog bind = ShadowDialog.getLatestDialog();
        ((EditText) bind.findViewById(R.id.brand)).setText("丰田");
        bind.findViewById(R.id.btn_right).performClick();
        waitText(add, "浙D66666");
        add.findViewById(R.id.btn_submit).performClick();
        // A new dialog in place of the brand dialog marks the submit as done; Screens.confirm then
        // goes on to the new member's detail.
        Screens.waitFor("card opened", () -> ShadowDialog.getLatestDialog() != bind);
        Store.Member m = Screens.shop().member("100001");
        assertEquals("吴九", m.name);
        // The bound car belongs to the new member and keeps the brand typed in the dialog.
        assertEquals(m.id, Screens.shop().car("浙D66666").memberId);
        assertEquals("丰田", Screens.shop().car("浙D66666").brand);
        Screens.confirm();
        SmartFragmentActivity detail = Screens.next(add);
        waitText(detail, "浙D66666");
        assertTrue(Screens.text(detail).contains("金卡会员"));
    }

    /** M10, M11, M8: edit the fields and replace the card; the detail shows them; the QR is the new card's and refreshes. */
    @Test
    public void editMemberReplaceCardThenQr() throws InterruptedException {
        member("E1", "郑十", "13900000051", null);
        SmartFragmentActivity detail = detail("E1");
        detail.findViewById(R.id.name).performClick();
        SmartFragmentActivity edit = Screens.next(detail);
        assertEquals("普通会员", ((EditText) edit.findViewById(R.id.category_name)).getText().toString());
        // Replacing the card goes through its own dialog and is saved at once, before the rest of
        // the form; the number typed as e2 is looked up afterwards as E2.
        edit.findViewById(R.id.card_num).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.card_number)).setText("e2");
        dialog.findViewById(R.id.btn_right).performClick();
        Screens.waitToast("会员卡号修改成功！");
        Screens.type(edit, R.id.name, "郑十一");
        Screens.type(edit, R.id.phone_num, "13900000052");
        Screens.type(edit, R.id.category_name, "银卡会员");
        edit.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("saved", edit::isFinishing);
        // The phone is checked in the store under the replaced card number.
        assertEquals("13900000052", Screens.shop().member("E2").phone);
        Screens.back(detail, edit);
        waitText(detail, "郑十一");
        String shown = Screens.text(detail);
        assertTrue(shown, shown.contains("E2") && shown.contains("银卡会员") && shown.contains("13900000052"));

        // The QR tap asks for confirmation first; each QR shown creates one bind ticket for the
        // member.
        detail.findViewById(R.id.iv_qrcode).performClick();
        Screens.confirm();
        Screens.waitFor("QR", () -> Screens.dialogText().contains("会员二维码"));
        Dialog qr = ShadowDialog.getLatestDialog();
        long id = Screens.shop().member("E2").id;
        assertEquals(1, Screens.server().store().bindTickets.values().stream().filter(t -> t.memberId == id).count());
        // After 291 seconds of looper time the QR is expected to offer a refresh on tap, and a
        // refresh makes a second ticket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(291));
        assertTrue(Screens.text(qr.getWindow().getDecorView()).contains("点击二维码刷新"));
        Thread.sleep(1000); // the image ignores a tap within a second of the last one
        qr.findViewById(R.id.img).performClick();
        Screens.waitFor("new QR", () -> Screens.server().store().bindTickets.values().stream().filter(t -> t.memberId == id).count() == 2);
    }

    /** M12, M13: bind a car to a member and unbind it on the edit page. */
    @Test
    public void bindAndUnbindCar() {
        member("B1", "冯一", "13900000061", null);
        SmartFragmentActivity detail = detail("B1");
        detail.findViewById(R.id.card_num).performClick();
        SmartFragmentActivity edit = Screens.next(detail);
        // bind_car starts the plate screen for a result; the answered plate then needs a brand in
        // a dialog before it is bound.
        edit.findViewById(R.id.bind_car).performClick();
        answer(edit, "extra_plate_number", "苏E77777");
        Dialog bind = ShadowDialog.getLatestDialog();
        ((EditText) bind.findViewById(R.id.brand)).setText("本田");
        bind.findViewById(R.id.btn_right).performClick();
        Screens.waitToast("绑定成功");
        // The same Car object is checked again after unbinding, so the test expects the store to
        // change it in place.
        Store.Car car = Screens.shop().car("苏E77777");
        assertEquals(Screens.shop().member("B1").id, car.memberId);
        assertEquals("本田", car.brand);

        ListView cars = (ListView) edit.findViewById(R.id.list_car);
        // Each car row has its own delete button; the unbind is confirmed before it is sent.
        Screens.rowView(cars, 0).findViewById(R.id.btn_delete).performClick();
        Screens.confirm();
        Screens.waitToast("解绑成功");
        assertEquals(0, car.memberId);
        assertTrue(Screens.text(edit).contains("暂无车辆"));
    }

    /** M28: cars whose insurance expires this week, or in a range the user picks; a row opens the car. */
    @Test
    public void insuranceExpiring() {
        // Two cars whose insurance ends 3 and 100 days from today, each made by creating an order
        // first.
        String[] plates = {"鲁F00003", "鲁F00100"};
        int[] days = {3, 100};
        for (int i = 0; i < 2; i++) {
            Screens.api("/order/api/v1/create_order/", "platenum", plates[i]);
            Screens.api("/member/api/v1/update_car_insurance/", "platenum", plates[i], "insurance_expire_dt", day(days[i]));
        }
        SmartFragmentActivity list = tile(R.id.insurance_ep);
        waitText(list, "鲁F00003");
        Screens.requestsDone(); // a range confirmed while the screen's second load runs is dropped
        list.findViewById(R.id.select_custom).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        // The range is set to 90 to 110 days from today, which holds only the 100-day car.
        range.findViewById(R.id.start_timestamp_container).performClick();
        Screens.pickDate(list, 90);
        range.findViewById(R.id.end_timestamp_container).performClick();
        Screens.pickDate(list, 110);
        range.findViewById(R.id.btn_right).performClick();
        Screens.waitFor("custom range", () -> Screens.text(list).contains("鲁F00100") && !Screens.text(list).contains("鲁F00003"));
        list.findViewById(R.id.select_this_week).performClick();
        // The list shows dates with dashes, so day(3) is matched with its slashes replaced.
        Screens.waitFor("this week", () -> Screens.text(list).contains(day(3).replace('/', '-')) && !Screens.text(list).contains("鲁F00100"));
        clickRow((ListView) list.findViewById(android.R.id.list), 0);
        // The row starts the car page with extra_car_plate instead of opening it here.
        assertEquals("鲁F00003", Screens.started(list).getStringExtra("extra_car_plate"));
    }

    /** M29: edit a car from its page: plate, owner phone, brand, model, colour, VIN scan, insurance date. */
    @Test
    public void editCar() {
        member("C1", "陈二", "13900000071", "闽G11111");
        SmartFragmentActivity search = tile(R.id.member_search);
        Screens.type(search, R.id.filter_edit_text, "闽G11111");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitText(search, "车辆（1）");
        clickRow((ListView) search.findViewById(R.id.list_car), 0);
        // The car page is built from the intent the search started, with its controller kept for
        // the pause and resume below.
        ActivityController<CarInfoActivity> page = Robolectric.buildActivity(CarInfoActivity.class, Screens.started(search)).setup();
        CarInfoActivity car = page.get();
        waitText(car, "大众");
        car.findViewById(R.id.car).performClick();
        SmartFragmentActivity edit = Screens.next(car);
        assertEquals("闽G11111", ((TextView) edit.findViewById(R.id.plate_num)).getText().toString());

        edit.findViewById(R.id.plate_num).performClick();
        answer(edit, "extra_plate_number", "闽G22222");
        Screens.type(edit, R.id.owner_phone, "13900000072");
        Screens.type(edit, R.id.brand, "奥迪");
        ((RadioButton) ((RadioGroup) edit.findViewById(R.id.model)).getChildAt(1)).setChecked(true);
        edit.findViewById(R.id.color).performClick();
        ((android.widget.GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid_color)).performItemClick(null, 2, 2);
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        edit.findViewById(R.id.scan).performClick();
        // The VIN scanner's result comes back under extra_number.
        answer(edit, "extra_number", "LSVAA4180E2000001");
        edit.findViewById(R.id.insurance_expire_ts).performClick();
        Screens.pickDate(edit, 30);
        edit.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("saved", edit::isFinishing);

        Store.Car stored = Screens.shop().car("闽G22222");
        assertEquals("13900000072", stored.ownerPhone);
        assertEquals("奥迪", stored.brand);
        assertEquals(2, stored.model);
        assertEquals("LSVAA4180E2000001", stored.vin);
        // The insurance date is compared through Store.formatDate in the same yyyy/MM/dd form as
        // day.
        assertEquals(day(30), Store.formatDate(stored.insuranceTs));
        assertTrue(stored.color != 0);
        Screens.back(car, edit);
        // Pausing and resuming the page makes it reload the edited car.
        page.pause().resume();
        waitText(car, "奥迪");
        assertTrue(Screens.text(car).contains("闽G22222"));
    }

    private static void submitFor(Activity form, String toast) {
        // Toasts are cleared first so the wait cannot match a toast left by an earlier submit with
        // the same text.
        ShadowToast.reset();
        form.findViewById(R.id.btn_submit).performClick();
        Screens.waitToast(toast);
    }

    /** M9 from a non-member car's page: the form is prefilled; its refusals, in the order it checks them. */
    @Test
    public void openCardRefusals() {
        // X1 exists so the form's card number and phone can clash with it.
        member("X1", "已有", "13900000082", null);
        Screens.api("/order/api/v1/create_order/", "platenum", "晋H12345");
        // The owner fields are set on the store's car object directly, with no API call.
        Screens.shop().car("晋H12345").ownerName = "刘三";
        Screens.shop().car("晋H12345").ownerPhone = "13900000081";
        CarInfoActivity car = carPage("晋H12345");
        waitText(car, "13900000081"); // the layout shows 非会员 before the load
        car.findViewById(R.id.not_member).performClick();
        SmartFragmentActivity add = Screens.next(car);
        waitText(add, "晋H12345");
        assertEquals("刘三", ((EditText) add.findViewById(R.id.name)).getText().toString());
        assertEquals("13900000081", ((EditText) add.findViewById(R.id.phone_num)).getText().toString());
        Screens.waitFor("auto card number", () -> ((EditText) add.findViewById(R.id.card_num)).length() > 0);
        // One refusal per submit, each fixed before the next: a blank card, no category, a
        // 10-digit phone, a card taken by X1 even when typed as x1, then X1's phone.
        Screens.type(add, R.id.card_num, " ");
        submitFor(add, "会员卡号不能为空");
        Screens.type(add, R.id.card_num, "x1");
        submitFor(add, "会员类型不能为空！");
        Screens.type(add, R.id.category_name, "普通会员");
        Screens.type(add, R.id.phone_num, "1390000008");
        submitFor(add, "手机号码格式错误");
        Screens.type(add, R.id.phone_num, "13900000082");
        submitFor(add, "会员卡号已存在，请修改后重试！");
        Screens.type(add, R.id.card_num, "X2");
        submitFor(add, "联系方式已存在，请修改后重试！");
        add.findViewById(R.id.bind_car).performClick();
        // A T plate is refused with a toast; the car's own plate, after a confirm, leaves one car
        // in the list.
        answer(add, "extra_plate_number", "T000001");
        Screens.waitToast("车牌号码不能为空或者临牌！");
        add.findViewById(R.id.bind_car).performClick();
        answer(add, "extra_plate_number", "晋H12345");
        Screens.confirm();
        assertEquals(1, ((ListView) add.findViewById(R.id.list_car)).getAdapter().getCount());
        // None of the refused submits stored a member, so only X1 exists.
        assertEquals(1, Screens.shop().members.size());
    }

    /** M11, M10, M29, M28: empty and taken card numbers, phone format and duplicates, a taken plate, bad ranges. */
    @Test
    public void editRefusals() {
        member("R1", "甲", "13900000091", "冀J10001");
        member("R2", "乙", "13900000092", "冀J10002");
        SmartFragmentActivity detail = detail("R1");
        detail.findViewById(R.id.name).performClick();
        SmartFragmentActivity edit = Screens.next(detail);
        // Each pair is a card number and the toast it draws: blank, then r2, which clashes with
        // R2.
        String[][] cards = {{" ", "会员卡号不能为空"}, {"r2", "会员卡号已存在，请修改后重试！"}};
        for (String[] card : cards) {
            edit.findViewById(R.id.card_num).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.card_number)).setText(card[0]);
            dialog.findViewById(R.id.btn_right).performClick();
            Screens.waitToast(card[1]);
        }
        // 12 digits fail the format check; R2's phone passes it but is taken; R1 keeps its phone.
        Screens.type(edit, R.id.phone_num, "139000000920");
        submitFor(edit, "手机号码格式错误");
        Screens.type(edit, R.id.phone_num, "13900000092");
        submitFor(edit, "联系方式已存在，请修改后重试！");
        assertEquals("13900000091", Screens.shop().member("R1").phone);

        CarInfoActivity car = carPage("冀J10001");
        waitText(car, "大众");
        car.findViewById(R.id.car).performClick();
        SmartFragmentActivity carEdit = Screens.next(car);
        // On the car editor a 5-digit owner phone fails the format check; with it cleared, R2's
        // plate is refused as taken, and the editor stays open with the old plate still stored.
        Screens.type(carEdit, R.id.owner_phone, "12345");
        submitFor(carEdit, "手机号码格式错误");
        Screens.type(carEdit, R.id.owner_phone, "");
        carEdit.findViewById(R.id.plate_num).performClick();
        answer(carEdit, "extra_plate_number", "冀J10002");
        submitFor(carEdit, "车牌号已存在！");
        assertTrue(!carEdit.isFinishing() && Screens.shop().car("冀J10001") != null);

        SmartFragmentActivity list = tile(R.id.insurance_ep);
        list.findViewById(R.id.select_custom).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        // Only the end date is changed: 120 days ahead draws the 90-day limit, and 5 days back
        // draws the refusal for an end before the start.
        range.findViewById(R.id.end_timestamp_container).performClick();
        Screens.pickDate(list, 120);
        range.findViewById(R.id.btn_right).performClick();
        assertEquals("最大查询时间范围为 90 天", ShadowToast.getTextOfLatestToast());
        range.findViewById(R.id.end_timestamp_container).performClick();
        Screens.pickDate(list, -5);
        range.findViewById(R.id.btn_right).performClick();
        assertEquals("截止日期必须大于开始日期", ShadowToast.getTextOfLatestToast());
    }
}
