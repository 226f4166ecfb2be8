/*
 * Robolectric tests that walk a logged-in user through plate entry, opening orders, the car page
 * and its links, member card creation and the camera colour picker. Each test seeds the shop
 * through Screens.api calls or through the screens themselves, taps views, waits with
 * Screens.until for asynchronous loads, and checks both what is shown and what Screens.shop() has
 * stored. The helpers chain: plateScreen opens plate entry from the main screen, freeText types a
 * plate there, opened waits for the order screen that follows, and carPage goes on from that order
 * to the car page, so every carPage call also creates one order for its plate.
 */
package com.taltafen.mini.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.Screens;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.business.ui.activity.ColorPickerActivity;
import com.taltafen.mini.business.ui.activity.OrderDetailsActivity;
import com.taltafen.mini.business.ui.activity.PlateNumberActivity;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.standin.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Cars and plates: opening orders, the plate keyboard, the car page, the colour picker (O5-O7, O26, O28-O31, O33). */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {

    /**
     * The logged-in main screen built in setUp; every flow in these tests starts from one of its
     * tiles.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        Screens.server();
        main = Screens.loggedIn();
        // Advances the main looper one second so the work the main screen posts at start runs
        // before the started-activity queue is drained below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedActivity removes the head of the queue, so looping until null empties it
        // and later Screens.next calls see only the screens the test itself opens.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's storage permission requests: not part of these jobs
        }
    }

    @After
    public void tearDown() {
        Screens.settle();
    }

    /** O5: a plate typed with the province, letter and number keyboards opens an order for it. */
    @Test
    public void typedPlateOpensOrder() {
        PlateNumberActivity plate = plateScreen();
        plate.findViewById(R.id.textview_province).performClick();
        // Each key is typed on the grid meant for its position: the province, then letter_a for
        // the second character, number_grid for the four digits and letter_b for the last, giving
        // 京B1234Z.
        Screens.key(plate, R.id.keyboard_province, "京");
        Screens.key(plate, R.id.letter_a_grid, "B");
        for (String d : new String[]{"1", "2", "3", "4"}) {
            Screens.key(plate, R.id.number_grid, d);
        }
        Screens.key(plate, R.id.letter_b_grid, "Z");
        assertEquals("京B1234Z", plateOf(opened(plate)));
    }

    /** O5: the temporary plate ("临牌"), free text and a recognised plate each open an order. */
    @Test
    public void tempFreeTextAndRecognisedPlatesOpenOrders() {
        PlateNumberActivity plate = plateScreen();
        // With no plate typed the submit button is expected to read 临牌; tapping it opens an order
        // for a generated temporary plate, which must start with T and be stored with tempFlag 1.
        Screens.until("temp label", () -> "临牌".equals(((TextView) plate.findViewById(R.id.btn_submit)).getText()));
        plate.findViewById(R.id.btn_submit).performClick();
        String temp = plateOf(opened(plate));
        assertTrue(temp, temp.startsWith("T") && Screens.shop().car(temp).tempFlag == 1);

        // Free text typed in lower case is expected back upper-cased as the order's plate.
        assertEquals("WJ12345", plateOf(opened(freeText(plateScreen(), "wj12345"))));

        PlateNumberActivity scan = plateScreen();
        // CAMERA is granted before the scan tap, so the recognition screen is started instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan.findViewById(R.id.scan).performClick();
        Intent recog = shadowOf(scan).getNextStartedActivityForResult().intent;
        // A start-for-result also sits in the plain started queue; taking it off here keeps later
        // queue reads to the screens that follow.
        assertEquals(recog, shadowOf(scan).getNextStartedActivity()); // the camera screen: a device, not run here
        // extra_action 1 is what the plate screen sends to the recognition screen; the result is
        // then fed back by hand under extra_plate_number.
        assertEquals(1, recog.getIntExtra("extra_action", 0));
        shadowOf(scan).receiveResult(recog, Activity.RESULT_OK, new Intent().putExtra("extra_plate_number", "苏E88888"));
        // Once a plate is recognised, the submit button is expected to read 确定 instead of 临牌.
        assertEquals("确定", ((TextView) scan.findViewById(R.id.btn_submit)).getText().toString());
        scan.findViewById(R.id.btn_submit).performClick();
        assertEquals("苏E88888", plateOf(opened(scan)));
    }

    /** O7: the new member card picks a plate on the plate screen; the plate comes back into its car list. */
    @Test
    public void plateIsPickedForMemberCard() {
        // The card form's bind_car starts the plate screen for a result; pickPlate types the plate
        // there and the screen sets RESULT_OK.
        main.findViewById(R.id.member_create).performClick();
        SmartFragmentActivity card = Screens.next(main);
        card.findViewById(R.id.bind_car).performClick();
        PlateNumberActivity plate = pickPlate(card, "浙C54321");
        assertEquals(Activity.RESULT_OK, shadowOf(plate).getResultCode());
        // After Screens.back returns to the card form with the plate, a brand dialog appears, and
        // only its confirm lists the car.
        Screens.back(card, plate);
        Dialog bind = ShadowDialog.getLatestDialog();
        ((EditText) bind.findViewById(R.id.brand)).setText("大众");
        bind.findViewById(R.id.btn_right).performClick();
        Screens.until("car listed", () -> Screens.text(card).contains("浙C54321"));
    }

    /** O26: the car page shows the car, its member, coupons, latest maintenance and its orders, a page at a time. */
    @Test
    public void carPageShowsCarMemberCouponsMaintenanceAndOrders() {
        // 11 finished orders, plus the history's first order and the one carPage opens, make 13
        // orders for this car: 10 on the first page and 3 on the second.
        String plate = memberCarWithHistory("粤B11111", 11);
        CarInfoActivity page = carPage(plate);
        // The wait covers every load on the page: plate, brand and owner, the bound card line, and
        // the maintenance mileage among them.
        Screens.until("car, member, coupons, maintenance", () -> {
            String shown = Screens.text(page);
            return shown.contains(plate) && shown.contains("宝马") && shown.contains("张三")
                    && shown.contains("绑定会员：" + plate + "卡") && shown.contains("X1") && shown.contains("进站公里：12345");
        });
        ListView list = page.findViewById(android.R.id.list);
        Screens.until("first page", () -> list.getAdapter().getCount() >= 10);
        assertEquals(10, rows(list));
        // The scroll listener is read from the field ListView keeps it in, so paging can be
        // triggered without real scrolling.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible 0, 10 visible, 11 items in all (10 rows plus the footer), so the last item
        // is on screen; the idle state change that follows is what asks for the next page.
        scroll.onScroll(list, 0, 10, 11);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Screens.until("second page", () -> rows(list) == 13);
    }

    /** O6: "开单" on the car page opens a new order for that car. */
    @Test
    public void carPageOpensOrder() {
        CarInfoActivity page = carPage("鲁A22222");
        Screens.clickText(page.getWindow().getDecorView(), "开单");
        OrderDetailsActivity order = opened(page);
        assertEquals("鲁A22222", plateOf(order));
        // Two orders for this plate: the one carPage opened and the one 开单 just opened.
        assertEquals(2, ordersOf("鲁A22222"));
    }

    /** O28: a car without a member makes a card for its owner, prefilled with the owner and the car. */
    @Test
    public void carPageMakesMemberCardForOwner() {
        String plate = orderedPlate("川A33333");
        // The car is given an owner name and phone but no member, so the page offers a card
        // instead of showing a member.
        Screens.api("/member/api/v1/edit_car/", "car_id", String.valueOf(Screens.shop().car(plate).id), "platenum", plate,
                "owner_name", "李四", "owner_phone", "13912345678", "model", "1", "brand", "", "color", "0",
                "engine_num", "", "vin", "", "insurance_expire_dt", "", "remark", "");
        CarInfoActivity page = carPage(plate);
        Screens.until("not a member, owner loaded", () -> Screens.text(page).contains("非会员")
                && Screens.text(page).contains("13912345678")); // the layout shows 非会员 before the load
        // On a car without a member, not_member opens the card form prefilled from the owner.
        page.findViewById(R.id.not_member).performClick();
        SmartFragmentActivity card = Screens.next(page);
        assertEquals("李四", ((EditText) card.findViewById(R.id.name)).getText().toString());
        assertEquals("13912345678", ((EditText) card.findViewById(R.id.phone_num)).getText().toString());
        // The card number is filled in asynchronously, so the submit waits for it; the category is
        // typed because the form refuses an empty one.
        Screens.until("card number", () -> ((EditText) card.findViewById(R.id.card_num)).length() > 0);
        ((EditText) card.findViewById(R.id.category_name)).setText("普通会员");
        card.findViewById(R.id.btn_submit).performClick();
        // Submitting creates the member and binds this car to it, so the car's memberId stops
        // being 0.
        Screens.until("member made", () -> Screens.shop().car(plate).memberId != 0);
        assertEquals("李四", Screens.shop().memberById(Screens.shop().car(plate).memberId).name);
    }

    /** O29: the bound member's row opens that member's page. */
    @Test
    public void carPageOpensItsMember() {
        // No posted orders are needed here, only the member, coupon and maintenance record.
        String plate = memberCarWithHistory("闽D44444", 0);
        CarInfoActivity page = carPage(plate);
        Screens.until("member", () -> Screens.text(page).contains("绑定会员"));
        // With a bound member the same not_member row opens the member's page instead of the card
        // form.
        page.findViewById(R.id.not_member).performClick();
        SmartFragmentActivity member = Screens.next(page);
        Screens.until("member page", () -> Screens.text(member).contains("王五"));
        assertTrue(Screens.text(member).contains(plate + "卡"));
    }

    /** O30: the coupon row lists the car's coupons. */
    @Test
    public void carPageListsCoupons() {
        CarInfoActivity page = carPage(memberCarWithHistory("湘A55555", 0));
        // coupon_use becomes visible only once the car's coupons are loaded.
        Screens.until("coupons", () -> page.findViewById(R.id.coupon_use).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.coupon_use).performClick();
        Dialog coupons = ShadowDialog.getLatestDialog();
        assertTrue(coupons.isShowing());
        ListView list = coupons.findViewById(R.id.coupon_list);
        // Row 0 is built straight from the dialog list's adapter to read its title.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("洗车券", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    /** O31: the latest maintenance opens the order it was recorded for. */
    @Test
    public void maintenanceOpensItsOrder() {
        String plate = memberCarWithHistory("晋A66666", 0);
        CarInfoActivity page = carPage(plate);
        // mr becomes visible once the maintenance record is loaded.
        Screens.until("maintenance", () -> page.findViewById(R.id.mr).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.mr).performClick();
        OrderDetailsActivity order = Screens.next(page);
        // The order opened must be the latest maintenance record's, which memberCarWithHistory
        // tied to the car's first order.
        assertEquals(Screens.shop().mechanicRecords.get(Screens.shop().mechanicRecords.size() - 1).seqnum,
                order.getIntent().getLongExtra("extra_order_seqnum", 0));
    }

    /** O33: the car colour is taken with the camera: the colour under the pointer comes back and is saved. */
    @Test
    public void cameraColourIsSavedToCar() {
        String plate = orderedPlate("黑A77777");
        CarInfoActivity page = carPage(plate);
        // Waits for the car details, shown by the 五座 model text, before opening the editor.
        Screens.until("car", () -> Screens.text(page).contains("五座"));
        page.findViewById(R.id.car).performClick();
        SmartFragmentActivity edit = Screens.next(page);
        edit.findViewById(R.id.color).performClick();
        Dialog palette = ShadowDialog.getLatestDialog();
        // The first tap on the palette's right button only asks for the camera permission; after
        // it is granted, a second tap starts the picker.
        palette.findViewById(R.id.btn_right).performClick();
        assertNotNull("no camera permission asked", shadowOf(edit).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        palette.findViewById(R.id.btn_right).performClick();

        // AsyncTasks started from here on queue on this executor and run only at runAll, which
        // comes after the preview container has a width.
        PausedExecutorService cameraThread = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(cameraThread);
        ColorPickerActivity picker = Screens.next(edit);
        Screens.until("laid out", () -> picker.findViewById(R.id.activity_color_picker_preview_container).getWidth() > 0);
        cameraThread.runAll();
        ViewGroup container = picker.findViewById(R.id.activity_color_picker_preview_container);
        Screens.until("camera preview", () -> container.getChildAt(0) instanceof SurfaceView);
        SurfaceView preview = (SurfaceView) container.getChildAt(0);
        // Robolectric's SurfaceView creates no surface of its own, so surfaceCreated is called on
        // each registered callback by hand.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        // The camera the picker opened is read from its private field to learn the preview size
        // and to feed it a frame.
        Camera camera = ReflectionHelpers.getField(picker, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame holds width*height luma bytes followed by half as many chroma bytes, e.g.
        // 640x480 gives 307200 + 153600 = 460800 bytes; every luma byte gets one value and the
        // chroma bytes alternate between two.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < size.width * size.height ? 81 : i % 2 == 0 ? 240 : 90);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Tapping the preview picks the colour from the frame fed above; the hex text and the
        // colour saved later are the same value, #fe0000 being rgb(254, 0, 0).
        preview.performClick();
        assertEquals("#fe0000", ((TextView) picker.findViewById(R.id.activity_color_picker_color_preview_text)).getText());
        // btn_right finishes the picker; back on the editor, its submit saves the colour to the
        // car.
        picker.findViewById(R.id.btn_right).performClick();
        assertTrue(picker.isFinishing());
        Screens.back(edit, picker);
        edit.findViewById(R.id.btn_submit).performClick();
        Screens.until("saved", edit::isFinishing);
        assertEquals(Color.rgb(254, 0, 0), Screens.shop().car(plate).color);
    }

    /** Plate entry refuses an empty free text; a plate picked for a member card must not be empty or temporary. */
    @Test
    public void plateEntryRefusesBadPlates() {
        PlateNumberActivity plate = plateScreen();
        // An empty free text shows a toast and starts no order screen.
        freeText(plate, "");
        assertEquals("车牌不能为空！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(plate).peekNextStartedActivity());

        main.findViewById(R.id.member_create).performClick();
        SmartFragmentActivity card = Screens.next(main);
        card.findViewById(R.id.bind_car).performClick();
        // The pick is answered by hand, without the plate screen, to feed the card form an empty
        // plate and a T temporary plate; both draw the same refusal.
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("extra_plate_number", ""));
        assertEquals("车牌号码不能为空或者临牌！", ShadowToast.getTextOfLatestToast());
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("extra_plate_number", "T000009"));
        assertEquals("车牌号码不能为空或者临牌！", ShadowToast.getTextOfLatestToast());
    }

    /** The car page: an unknown car reports the failed car and coupon loads; an edit to a taken plate is refused (302);
     *  a successful plate edit reloads the page and its orders under the new plate; a record without an order says so. */
    @Test
    public void carPageErrorsAndPlateChange() {
        // The toast count is taken first so the wait can look for exactly two more, one per failed
        // load of the unknown car.
        int toasts = ShadowToast.shownToastCount();
        Robolectric.buildActivity(CarInfoActivity.class,
                new Intent(main, CarInfoActivity.class).putExtra("extra_car_plate", "无此车")).setup().get();
        Screens.until("both loads reported", () -> ShadowToast.shownToastCount() == toasts + 2);

        // Two cars with orders; the first plate is the one the edit below tries to take.
        orderedPlate("辽A88888");
        String plate = orderedPlate("辽A99999");
        CarInfoActivity page = carPage(plate);
        Screens.until("car", () -> Screens.text(page).contains("五座"));
        page.findViewById(R.id.car).performClick();
        SmartFragmentActivity edit = Screens.next(page);
        submitPlate(edit, "辽A88888");
        Screens.until("302", () -> "车牌号已存在！".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the two plates still name different cars.
        assertTrue(Screens.shop().car("辽A88888") != Screens.shop().car(plate));

        // A free plate is accepted; coming back to the page reloads it under the new plate, and
        // its 2 orders (from orderedPlate and from carPage) must list the new plate and not the
        // old one.
        submitPlate(edit, "辽A10000");
        Screens.back(page, edit);
        comeBack(page);
        ListView list = page.findViewById(android.R.id.list);
        Screens.until("new plate", () -> Screens.text(page).contains("辽A10000") && rows(list) == 2
                && Screens.text(list).contains("辽A10000") && !Screens.text(list).contains("辽A99999"));
        Screens.requestsDone(); // a maintenance query still running drops the next one

        // A maintenance record with seqnum 0 belongs to no order, so tapping it toasts 暂无订单信息
        // instead of opening one.
        Screens.api("/member/api/v1/add_mechanic_record/", "platenum", "辽A10000", "seqnum", "0", "curr_km", "100.0",
                "next_km", "5100.0", "curr_dt", "2024/01/01", "next_dt", "2024/07/01", "remark", "");
        comeBack(page);
        Screens.until("maintenance", () -> page.findViewById(R.id.mr).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.mr).performClick();
        assertEquals("暂无订单信息", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    /** The screen is left for another and shown again. */
    private static void comeBack(Activity a) {
        // Pausing and resuming through Instrumentation runs the screen's onPause and onResume,
        // where these tests expect the car page to reload.
        Instrumentation i = new Instrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnResume(a);
    }

    private PlateNumberActivity plateScreen() {
        // create_order on the main screen opens the plate screen.
        main.findViewById(R.id.create_order).performClick();
        return Screens.next(main);
    }

    /** Types a plate in the free-text dialog and confirms it. */
    private static PlateNumberActivity freeText(PlateNumberActivity plate, String text) {
        // btn_other opens the free-text dialog; btn_right confirms whatever text is set, the empty
        // string included.
        plate.findViewById(R.id.btn_other).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.plate_number)).setText(text);
        dialog.findViewById(R.id.btn_right).performClick();
        return plate;
    }

    /** On the car editor: a plate typed as free text on the plate screen, handed back, and the car submitted. */
    private static void submitPlate(SmartFragmentActivity edit, String text) {
        // plate_num on the car editor starts the plate screen for a result; Screens.back returns
        // the typed plate before the submit.
        edit.findViewById(R.id.plate_num).performClick();
        PlateNumberActivity plate = Screens.next(edit);
        freeText(plate, text);
        Screens.back(edit, plate);
        edit.findViewById(R.id.btn_submit).performClick();
    }

    /** On the plate screen `from` opened last, types the plate with the keyboards (province + letter + 5). */
    private static PlateNumberActivity pickPlate(Activity from, String text) {
        // text needs at least seven characters: 浙C54321 splits into 浙, C and 5, 4, 3, 2, 1, each
        // typed on its grid.
        PlateNumberActivity plate = Screens.next(from);
        plate.findViewById(R.id.textview_province).performClick();
        Screens.key(plate, R.id.keyboard_province, text.substring(0, 1));
        Screens.key(plate, R.id.letter_a_grid, text.substring(1, 2));
        for (int i = 2; i < 7; i++) {
            Screens.key(plate, R.id.number_grid, text.substring(i, i + 1));
        }
        return plate;
    }

    /** A car with an order, opened from the plate screen's free text. */
    private String orderedPlate(String plate) {
        freeText(plateScreen(), plate);
        // The car exists in the store once its order is created, which is what the wait watches.
        Screens.until("order", () -> Screens.shop().car(plate) != null);
        return plate;
    }

    /** The car page as the order screen opens it (tap the car on a new order for the plate). */
    private CarInfoActivity carPage(String plate) {
        // freeText returns the plate screen, so opened can wait for the order screen it starts.
        OrderDetailsActivity order = opened(freeText(plateScreen(), plate));
        Screens.until("order loaded", () -> Screens.text(order).contains(plate));
        order.findViewById(R.id.car).performClick();
        CarInfoActivity page = Screens.next(order);
        Screens.until("car page", () -> Screens.text(page).contains(plate));
        return page;
    }

    /**
     * A car bound to a member (card "<plate>卡", 王五) with owner 张三 and brand 宝马, a received coupon, a maintenance
     * record of its first order, and `posted` more posted orders.
     */
    private String memberCarWithHistory(String plate, int posted) {
        String card = plate + "卡";
        // The phone grows with the member count, so each call gets its own 11-digit number, e.g.
        // 13910000000 with no members yet.
        Screens.api("/member/api/v1/create_member/", "card_num", card, "category", "", "name", "王五",
                "phonenum", "139" + (10000000 + Screens.shop().members.size()), "remark", "",
                "bind_car", "[{\"platenum\":\"" + plate + "\",\"brand\":\"宝马\"}]");
        // The car made by create_member is then given an owner and brand under the same id.
        Store.Car car = Screens.shop().car(plate);
        Screens.api("/member/api/v1/edit_car/", "car_id", String.valueOf(car.id), "platenum", plate, "owner_name", "张三",
                "owner_phone", "", "model", "1", "brand", "宝马", "color", "0", "engine_num", "", "vin", "",
                "insurance_expire_dt", "", "remark", "");
        // The maintenance record is tied to this first order's seqnum, which
        // maintenanceOpensItsOrder checks.
        long first = Screens.api("/order/api/v1/create_order/", "platenum", plate).get("seqnum").getAsLong();
        Screens.api("/member/api/v1/add_mechanic_record/", "platenum", plate, "seqnum", String.valueOf(first),
                "curr_km", "12345.0", "next_km", "17345.0", "curr_dt", "2024/01/01", "next_dt", "2024/07/01", "remark", "");
        for (int i = 0; i < posted; i++) {
            // Each posted order gets a 30.0 project and a matching payment, and is then finished.
            long seq = Screens.api("/order/api/v1/create_order/", "platenum", plate).get("seqnum").getAsLong();
            Screens.api("/order/api/v1/add_project_order/", "seqnum", String.valueOf(seq), "name", "洗车", "count", "1.0",
                    "price", "30.0");
            Screens.api("/order/api/v1/add_pay_order/", "seqnum", String.valueOf(seq), "pay_type_id", "10001",
                    "pay_type_raw_id", "1", "price", "30.0");
            Screens.api("/order/api/v1/finish_order/", "seqnum", String.valueOf(seq));
        }
        Screens.bindWechat(card);
        // The coupon is sent to the card after bindWechat; its share_url is what receiveCoupon
        // takes to give the coupon to this car.
        Screens.receiveCoupon(Screens.api("/member/api/v1/send_coupon/", "title", "洗车券", "price", "20", "count", "5",
                "expire_dt", "", "card_num", card).get("share_url").getAsString(), plate);
        return plate;
    }

    private <T extends Activity> T opened(Activity from) {
        // Waits until from has started a screen, then takes it off the queue; T is inferred at the
        // call site, and a wrong type fails there with a cast error.
        Screens.until("next screen", () -> Screens.screenStarted(from));
        return Screens.next(from);
    }

    private static String plateOf(OrderDetailsActivity order) {
        Store.Order stored = Screens.shop().order(order.getIntent().getLongExtra("extra_order_seqnum", 0));
        // The order is found by the seqnum extra the screen was started with, and the plate comes
        // from the car that order points at.
        return Screens.shop().carById(stored.carId).plate;
    }

    private static int ordersOf(String plate) {
        int n = 0;
        for (Store.Order o : Screens.shop().orders) {
            // Counts the store's orders whose car id matches this plate's car.
            n += o.carId == Screens.shop().car(plate).id ? 1 : 0;
        }
        return n;
    }

    private static int rows(ListView list) {
        // The adapter counts header and footer views too, so they are taken off: 11 items with one
        // footer give 10 rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
    }

}
