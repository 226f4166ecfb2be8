package com.taltafen.mini.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taltafen.mini.R;
import com.taltafen.mini.Screens;
import com.taltafen.mini.app.list.RemindFragment;
import com.taltafen.mini.b.model.ProjectCycleTask;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.standin.Store;
import com.taltafen.mini.util.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The jobs of the Remind tab (R1-R18), from the main screen, against the in-process stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemindJobsTest {
    private static final long DAY = 86400;
    private static final String PLATE = "京A12345";

    private MainActivity main;
    private Store.Shop shop;

    @Before
    public void setUp() {
        main = Screens.loggedIn();
        shop = Screens.shop();
    }

    // ---- data, made with the requests the app sends -------------------------------------------

    /** A member with the car PLATE (member form); bound to WeChat by fetching the member QR's address, as a scan does. */
    private void member(boolean bound) {
        Screens.api("/member/api/v1/create_member/", "card_num", "A001", "category", "", "name", "李四", "phonenum",
                "13912345678", "remark", "", "bind_car", "[{\"platenum\":\"" + PLATE + "\",\"brand\":\"丰田\"}]");
        if (bound) {
            Screens.bindWechat("A001");
        }
    }

    private static String date(long days) {
        return Store.formatDate(Store.now() + days * DAY);
    }

    private void insurance(boolean bound, long days) {
        member(bound);
        Screens.api("/member/api/v1/update_car_insurance/", "platenum", PLATE, "insurance_expire_dt", date(days));
    }

    private void maintenance(boolean bound) {
        member(bound);
        Screens.api("/member/api/v1/add_mechanic_record/", "platenum", PLATE, "seqnum", "0", "curr_km", "10000",
                "next_km", "15000", "curr_dt", date(-180), "next_dt", date(3), "remark", "换机油");
    }

    /** A finished order of PLATE with the project, moved back the given days, and the project's cycle set. */
    private void projectDone(boolean bound, String project, int cycle, long daysAgo) {
        member(bound);
        String seq = Screens.api("/order/api/v1/create_order/", "platenum", PLATE).get("seqnum").getAsString();
        Screens.api("/order/api/v1/add_project_order/", "seqnum", seq, "name", project, "count", "1", "price", "50");
        Screens.api("/order/api/v1/add_pay_order/", "seqnum", seq, "pay_type_id", "10001", "pay_type_raw_id", "1", "price", "50");
        Screens.api("/order/api/v1/finish_order/", "seqnum", seq);
        shop.order(Long.parseLong(seq)).recordTs -= daysAgo * DAY;
        Screens.api("/task/api/v1/add_project_notify_days/", "name", project, "cycle", String.valueOf(cycle));
    }

    // ---- screens ---------------------------------------------------------------------------------

    private View remindTab() {
        main.findViewById(R.id.tab_btn_remind).performClick();
        Screens.waitFor("remind tab", () -> remindFragment() != null && remindFragment().getView() != null);
        return remindFragment().getView();
    }

    private Fragment remindFragment() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RemindFragment) {
                return f;
            }
        }
        return null;
    }

    /** The screen a row of the Remind tab opens (R.id.project / mechanic / insurance). */
    private Activity open(int row) {
        remindTab().findViewById(row).performClick();
        return next(main);
    }

    private Activity settings() {
        View tab = remindTab();
        for (View v : tab.findViewById(R.id.action_bar).getTouchables()) {
            if (v instanceof TextView && "设置".contentEquals(((TextView) v).getText())) {
                v.performClick();
            }
        }
        Activity s = next(main);
        Screens.waitFor("settings", () -> ((EditText) s.findViewById(R.id.mechanic_remind)).length() > 0);
        return s;
    }

    private static ListView list(Activity a, int rows) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        Screens.waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static View row(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getChildAt(i);
    }

    /** Taps the row's option button, then one of the buttons it reveals (list rows or the insurance popup). */
    private static void option(ListView list, int button) {
        row(list, 0).findViewById(R.id.btn_option).performClick();
        View shown = row(list, 0).findViewById(button);
        if (shown == null) {
            shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button);
        }
        shown.performClick();
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The screen `from` started, once started; the login screen's delayed permission request is no screen. */
    private static Activity next(Activity from) {
        Screens.waitFor("next screen", () -> Screens.screenStarted(from));
        return Screens.next(from);
    }

    /** Closes the one reminder of the list a row of the Remind tab opens (confirmed); waits for the list to empty. */
    private void closeOnly(int row) {
        Activity a = open(row);
        option(list(a, 1), R.id.btn_done);
        Screens.confirm();
        list(a, 0);
    }

    /** The reply form of the one reminder of the list a row of the Remind tab opens. */
    private Activity replyForm(int row) {
        Activity a = open(row);
        option(list(a, 1), R.id.btn_reply);
        return next(a);
    }

    /** The reply form sent for the day `fromToday` days on: the message stored. */
    private Store.Message sent(Activity form, int fromToday) {
        form.findViewById(R.id.tips_date).performClick();
        Screens.pickDate(form, fromToday);
        form.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("sent", form::isFinishing);
        assertEquals("提醒成功", ShadowToast.getTextOfLatestToast());
        return shop.messages.get(shop.messages.size() - 1);
    }

    // ---- jobs ------------------------------------------------------------------------------------

    @After
    public void tearDown() {
        Screens.settle();
    }

    /** R1: the tab shows the counts computed from the stored data, and the red dot. */
    @Test
    public void tabShowsCountsAndRedDot() {
        insurance(false, 10);
        View tab = remindTab();
        Screens.waitFor("counts", () -> "1".contentEquals(((TextView) tab.findViewById(R.id.insurance_count)).getText())
                && "0".contentEquals(((TextView) tab.findViewById(R.id.mechanic_count)).getText())
                && main.findViewById(R.id.remind_red_point).getVisibility() == View.VISIBLE);
    }

    /** R2: the settings screen shows the stored notify days and project cycles. */
    @Test
    public void settingsShowStoredDaysAndCycles() {
        Screens.api("/task/api/v1/set_mechanic_notify_days/", "days", "5");
        Screens.api("/task/api/v1/add_project_notify_days/", "name", "打蜡", "cycle", "90");
        Activity s = settings();
        assertEquals("5", ((EditText) s.findViewById(R.id.mechanic_remind)).getText().toString());
        assertEquals("30", ((EditText) s.findViewById(R.id.insurance_remind)).getText().toString());
        View row = row((ListView) s.findViewById(R.id.list_view), 0);
        assertEquals("打蜡", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("90天", ((TextView) row.findViewById(R.id.size)).getText().toString());
    }

    /** R3 and R4: the maintenance and insurance notify days typed on the settings screen are stored. */
    @Test
    public void setMaintenanceAndInsuranceDays() {
        Activity s = settings();
        ((EditText) s.findViewById(R.id.mechanic_remind)).setText("10");
        s.findViewById(R.id.set_mechanic_notify_days).performClick();
        Screens.waitFor("mechanic days", () -> shop.mechanicDays == 10);
        ((EditText) s.findViewById(R.id.insurance_remind)).setText("60");
        s.findViewById(R.id.set_insurance_notify_days).performClick();
        Screens.waitFor("insurance days", () -> shop.insuranceDays == 60);
        Screens.waitFor("saved", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    private Activity addProject(Activity settings, String name, String days) {
        settings.findViewById(R.id.new_project).performClick();
        Activity add = next(settings);
        ((TextView) add.findViewById(R.id.name)).setText(name);
        ((EditText) add.findViewById(R.id.days)).setText(days);
        add.findViewById(R.id.btn_submit).performClick();
        return add;
    }

    /** R5: a project added with its cycle is stored and listed. */
    @Test
    public void addProjectWithCycle() {
        Activity s = settings();
        Screens.back(s, addProject(s, "打蜡", "30"));
        Screens.waitFor("stored", () -> shop.cycles.size() == 1 && shop.cycles.get(0).cycle == 30);
        ListView l = (ListView) s.findViewById(R.id.list_view);
        Screens.waitFor("listed", () -> l.getAdapter().getCount() == 1);
        assertEquals("打蜡", ((TextView) row(l, 0).findViewById(R.id.name)).getText().toString());
    }

    /** R6: a row opens the project's cycle for editing; the new cycle is stored. */
    @Test
    public void changeProjectCycle() {
        Screens.api("/task/api/v1/add_project_notify_days/", "name", "打蜡", "cycle", "30");
        Activity s = settings();
        ListView l = (ListView) s.findViewById(R.id.list_view);
        l.performItemClick(row(l, 0), 0, 0);
        Activity edit = next(s);
        assertEquals("打蜡", ((TextView) edit.findViewById(R.id.name)).getText().toString());
        ((EditText) edit.findViewById(R.id.days)).setText("45");
        edit.findViewById(R.id.btn_submit).performClick();
        Screens.back(s, edit);
        Screens.waitFor("stored", () -> shop.cycles.get(0).cycle == 45);
    }

    /** R7: a row's delete button, confirmed, removes the project's reminder. */
    @Test
    public void removeProjectReminder() {
        Screens.api("/task/api/v1/add_project_notify_days/", "name", "打蜡", "cycle", "30");
        Activity s = settings();
        row((ListView) s.findViewById(R.id.list_view), 0).findViewById(R.id.btn_delete).performClick();
        Screens.confirm();
        Screens.waitFor("removed", () -> shop.cycles.isEmpty());
    }

    /** R8: a car whose project's cycle has passed since its finished order is listed, due on order + cycle. */
    @Test
    public void listProjectReminders() {
        projectDone(false, "打蜡", 30, 31);
        ListView l = list(open(R.id.project), 1);
        assertTrue(((TextView) row(l, 0).findViewById(R.id.plate_num)).getText().toString().startsWith(PLATE));
        long due = shop.orders.get(0).recordTs + 30 * DAY;
        assertEquals(DateUtils.formatDateDash(due * 1000), ((TextView) row(l, 0).findViewById(R.id.expire)).getText().toString());
    }

    /** R9: closing a project reminder removes it. */
    @Test
    public void closeProjectReminder() {
        projectDone(false, "打蜡", 30, 31);
        closeOnly(R.id.project);
        assertEquals("已关闭该提醒！", ShadowToast.getTextOfLatestToast());
    }

    /** R10: a project reminder goes to the bound customer's WeChat on the picked date. */
    @Test
    public void sendProjectReminder() {
        projectDone(true, "打蜡", 30, 31);
        Activity form = replyForm(R.id.project);
        assertEquals("打蜡", ((TextView) form.findViewById(R.id.project_name)).getText().toString());
        Store.Message m = sent(form, 2);
        assertEquals(PLATE, m.plate);
        assertEquals(Store.dayStart(Store.now() + 2 * DAY), m.remindTs);
        assertEquals(Integer.valueOf(1), shop.replies.values().iterator().next());
    }

    /** R11: a car whose recorded maintenance is due within the notify days is listed. */
    @Test
    public void listMaintenanceReminders() {
        maintenance(false);
        ListView l = list(open(R.id.mechanic), 1);
        assertEquals(PLATE, ((TextView) row(l, 0).findViewById(R.id.plate_num)).getText().toString());
        assertEquals(date(3).replace('/', '-'), ((TextView) row(l, 0).findViewById(R.id.expire)).getText().toString());
    }

    /** R12: closing a maintenance reminder removes it. */
    @Test
    public void closeMaintenanceReminder() {
        maintenance(false);
        closeOnly(R.id.mechanic);
        assertEquals(1, shop.closedTasks.size());
    }

    /** R13: a maintenance reminder, with the next mileage and the project name, goes to the customer. */
    @Test
    public void sendMaintenanceReminder() {
        maintenance(true);
        Activity form = replyForm(R.id.mechanic);
        assertEquals("下次保养公里数：15000，请您按时对爱车进行保养。",
                ((EditText) form.findViewById(R.id.remark)).getText().toString());
        Store.Message m = sent(form, 1);
        assertEquals("车辆保养", m.name);
        assertEquals(Store.dayStart(Store.now() + DAY), m.remindTs);
        assertTrue(m.remark.contains("15000"));
    }

    /** R14: a car whose insurance expires within the notify days is listed. */
    @Test
    public void listInsuranceReminders() {
        insurance(false, 10);
        ListView l = list(open(R.id.insurance), 1);
        assertEquals(PLATE, ((TextView) row(l, 0).findViewById(R.id.plate_num)).getText().toString());
        assertEquals(date(10).replace('/', '-'), ((TextView) row(l, 0).findViewById(R.id.expire)).getText().toString());
    }

    /** R15: closing an insurance reminder from its menu removes it. */
    @Test
    public void closeInsuranceReminder() {
        insurance(false, 10);
        closeOnly(R.id.insurance);
        assertEquals(1, shop.closedTasks.size());
    }

    /** R16: an insurance reminder goes to the bound customer's WeChat on the picked date, with the form's title. */
    @Test
    public void sendInsuranceReminder() {
        insurance(true, 10);
        Activity form = replyForm(R.id.insurance);
        assertEquals(PLATE, ((TextView) form.findViewById(R.id.plate_num)).getText().toString());
        Store.Message m = sent(form, 5);
        assertEquals("insurance", m.kind);
        assertEquals("尊敬的客户您好，您的爱车保险即将到期。", m.title);
        assertEquals(Store.dayStart(Store.now() + 5 * DAY), m.remindTs);
    }

    /** R17: a renewal records the new expiry (a year on by default) and the reminder leaves the list. */
    @Test
    public void recordInsuranceRenewal() {
        insurance(false, 10);
        long old = shop.cars.get(0).insuranceTs;
        Activity a = open(R.id.insurance);
        option(list(a, 1), R.id.btn_renewalfee);
        Activity renew = next(a);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(old * 1000);
        next.add(Calendar.YEAR, 1);
        assertEquals(DateUtils.formatDateDash(next.getTimeInMillis()),
                ((TextView) renew.findViewById(R.id.expire_date)).getText().toString());
        renew.findViewById(R.id.btn_submit).performClick();
        Screens.back(a, renew);
        list(a, 0);
        assertEquals(next.getTimeInMillis() / 1000, shop.cars.get(0).insuranceTs);
    }

    /** R18: tapping a reminder row opens that car's page. */
    @Test
    public void rowOpensCarPage() {
        insurance(false, 10);
        Activity a = open(R.id.insurance);
        ListView l = list(a, 1);
        l.performItemClick(row(l, 0), 0, 0);
        Activity car = next(a);
        assertTrue(car instanceof CarInfoActivity);
        Screens.waitFor("car page", () -> Screens.text(car).contains(PLATE));
    }

    // ---- error branches --------------------------------------------------------------------------

    /** Notify days outside 1-365 are refused with the server's reason; the stored days stay. */
    @Test
    public void notifyDaysOutOfRange() {
        Activity s = settings();
        ((EditText) s.findViewById(R.id.mechanic_remind)).setText("0");
        s.findViewById(R.id.set_mechanic_notify_days).performClick();
        Screens.waitFor("refused", () -> "天数需在1到365之间".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, shop.mechanicDays);
    }

    /** An empty project name is refused on the form. */
    @Test
    public void projectNameEmpty() {
        Activity s = settings();
        Activity add = addProject(s, "  ", "30");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(shop.cycles.isEmpty());
    }

    /** A reply needs the car's member bound to WeChat (300 hint), and at most five replies a reminder. */
    @Test
    public void replyRefusedUnboundOrAfterFive() {
        projectDone(false, "打蜡", 30, 31);
        Activity a = open(R.id.project);
        option(list(a, 1), R.id.btn_reply);
        Screens.waitFor("not bound", () -> "用户不是会员或没有绑定微信".equals(dialogMessage()));
        Screens.bindWechat("A001");
        JsonObject task = Screens.api("/task/api/v1/query_project_cycle_task/").getAsJsonArray("task_list").get(0).getAsJsonObject();
        for (int i = 0; i < 5; i++) {
            Screens.api("/task/api/v1/remind_project_cycle_task/", "remind_time", date(1), "plate_num", PLATE, "title", "t",
                    "remark", "", "task_id", task.get("task_id").getAsString(), "remind_project", task.get("remind_project").getAsString());
        }
        ActionBar bar = (ActionBar) a.findViewById(R.id.action_bar);
        for (View v : bar.getTouchables()) {
            if (v instanceof ImageButton && v != bar.leftButton) {
                v.performClick();
            }
        }
        ListView l = list(a, 1);
        Screens.waitFor("reloaded", () -> ((ProjectCycleTask) l.getAdapter().getItem(0)).replyCount == 5);
        option(l, R.id.btn_reply);
        Screens.waitFor("five", () -> "回复次数不能超过五次".equals(dialogMessage()));
    }
}
