package com.taltafen.mini;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.EditText;

import com.taltafen.mini.main.ui.activity.LoginActivity;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.standin.StandInServer;
import com.taltafen.mini.util.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** Test support: the in-process stand-in server, and driving the app's screens as a user does. */
public final class Screens {
    private static StandInServer server;

    private static final AtomicLong PHONES = new AtomicLong(13800000000L);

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

    /** Runs the main looper until the condition holds (background threads post to it), or fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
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

    /** The activity that `from` started last, created from the very intent the app built. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = started(from);
        assertNotNull("no activity started", intent);
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next intent the app started (from any activity), passing over the system's permission requests. */
    public static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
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
