package com.taltafen.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltafen.mini.main.ui.activity.LoginActivity;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.standin.StandInServer;
import com.taltafen.mini.standin.Store;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.NetUtils;
import com.taltafen.mini.util.http.HttpManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** Test support: the in-process stand-in server, and driving the app's screens as a user does. */
public final class Screens {
    private static StandInServer server;

    private static final AtomicLong PHONES = new AtomicLong(13800000000L);

    private static final Map<Activity, Integer> REQUEST_CODES = new WeakHashMap<>();

    private Screens() {
    }

    /** A new shop account, registered as RegisterTask does; answers its phone number (password "123456"). */
    public static String newAccount() {
        String phone = String.valueOf(PHONES.incrementAndGet());
        post("/user/api/v1/register/", "shopname", "店" + phone, "username", "老板", "phonenum", phone,
                "password", CommonUtils.md5("123456"));
        return phone;
    }

    /** Logs a new account in on the login screen and answers the MainActivity that login opens. */
    public static MainActivity loggedIn() {
        String phone = newAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phonenum)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.btn_submit).performClick();
        waitFor("login", login::isFinishing);
        return next(login);
    }

    /** A form POST to the stand-in, as the app sends one (no session). */
    public static void post(String path, String... params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server().getBaseUrl() + path).openConnection();
            c.setDoOutput(true);
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            c.getInputStream().readAllBytes();
            c.disconnect();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A form POST as the app sends it (NetUtils.postForm, in the logged-in session); answers the reply, a 200. */
    public static JsonObject api(String path, Object... kv) {
        List<BasicNameValuePair> pairs = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) {
            pairs.add(new BasicNameValuePair((String) kv[i], String.valueOf(kv[i + 1])));
        }
        String body = NetUtils.postForm(RuntimeEnvironment.getApplication(), server().getBaseUrl() + path, pairs);
        JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
        assertEquals(path + " " + body, 200, reply.get("status_code").getAsInt());
        return reply;
    }

    /** The shop of the account logged in on this device (the session's token). */
    public static Store.Shop shop() {
        Store st = server().store();
        String token = SmartPrefs.getString2(RuntimeEnvironment.getApplication(), "http_cookie_token_value", "");
        return st.shops.get(st.tokens.get(token).shopId);
    }

    /** A customer's phone opening a page of the stand-in (WeChat binding, coupon receiving). */
    private static void visit(String url) {
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The member scans his card's QR in WeChat (opens the page it points at): bound. */
    public static void bindWechat(String card) {
        visit(api("/member/api/v1/query_vip_qrcode/", "card_num", card).get("url").getAsString());
    }

    /** The car's owner opens a coupon's share page with his plate, as from WeChat: the car receives it. */
    public static void receiveCoupon(String shareUrl, String plate) {
        try {
            visit(shareUrl + "?platenum=" + URLEncoder.encode(plate, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in on a free port, started once per Robolectric sandbox; the app's settings point at it. */
    public static StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        ApiConfig.backupUrl = server.getBaseUrl();
        ApiConfig.testUrl = server.getBaseUrl();
        StorageConfig.baseUrl = server.getBaseUrl();
        ApiConfig.supportWechatImageUrl = server.getBaseUrl() + "/static/support_wechat.png";
        return server;
    }

    /** Runs the main looper until the condition holds (background threads post to it), or fails after 3 minutes. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the main looper until the app has no request left: no call in its HttpManager and none of its own request
     * threads alive. A screen starts its loads while it opens, so a tap after this is not dropped by a running one.
     */
    public static void requestsDone() {
        waitFor("requests done", () -> HttpManager.getInstance().getDispatcher().getCalls().isEmpty()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.taltafen.mini.")));
        shadowOf(Looper.getMainLooper()).idle(); // each posts its result just before it ends
    }

    /**
     * Does `typing` on a suggesting field while the stand-in holds its replies, until the field's filter has published
     * (its adapter invalidated): the suggestions' reply then comes after the filter, as on a device.
     */
    public static void filterBeforeReply(AutoCompleteTextView field, Runnable typing) {
        AtomicBoolean filtered = new AtomicBoolean();
        field.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                filtered.set(true);
            }
        });
        synchronized (server().store()) {
            typing.run();
            waitFor("filtered", filtered::get);
        }
    }

    /**
     * After a test: lets the app's background threads post their last results while the test's application still
     * stands (a post that arrives between two tests would run before the next one has its application).
     */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 3000;
        while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < deadline) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** waitFor with the main looper's clock running too (the order screen loads 500 ms after each resume). */
    public static void until(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    public static void waitToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The activity that `from` started last, created from the very intent the app built; the request code it was
     * started for is kept for {@link #back}.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = started(from);
        assertNotNull("no activity started", intent);
        int code = -1;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            code = r.intent == intent ? r.requestCode : code;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent);
            T screen = c.setup().get();
            REQUEST_CODES.put(screen, code);
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the app has started a screen; a permission request (the login screen's is delayed) is passed over. */
    public static boolean screenStarted(Activity from) {
        Intent i = shadowOf(from).peekNextStartedActivity();
        if (i != null && i.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
        }
        return i != null && i.getComponent() != null;
    }

    /** The next intent the app started (from any activity), passing over the system's permission requests. */
    public static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /** Hands the result `screen` (opened by {@link #next}) set back to `caller`, as the system does once it has finished. */
    public static void back(Activity caller, Activity screen) {
        if (!screen.isFinishing()) {
            waitFor("result", screen::isFinishing);
        }
        shadowOf(caller).callOnActivityResult(REQUEST_CODES.get(screen), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A row of a list, as its adapter makes it. */
    public static View rowView(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the key showing `text` on a keyboard grid (the plate keyboards). */
    public static void key(Activity a, int gridId, String text) {
        AdapterView<?> grid = a.findViewById(gridId);
        assertEquals(View.VISIBLE, grid.getVisibility());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            if (text.equals(((TextView) v.findViewById(R.id.number)).getText().toString())) {
                grid.performItemClick(v, i, i);
                return;
            }
        }
        throw new AssertionError("no key " + text);
    }

    /** Clicks the first view below `root` that shows the text. */
    public static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no " + text, found.isEmpty());
        found.get(0).performClick();
    }

    /** Picks the day `fromToday` days from today on the date picker the screen has just opened, and confirms it. */
    public static void pickDate(Activity a, int fromToday) {
        a.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) a.getFragmentManager().findFragmentByTag("DatePicker");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        picker.onDayOfMonthSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
    }

    /** Taps the right-hand (confirming) button of the latest dialog. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
    }

    /** Every text the latest dialog shows, one line each; "" when none is showing. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    /** Every text the activity's window shows, one line each. */
    public static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** Every text a view (a dialog's window, a list row) shows, one line each. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
