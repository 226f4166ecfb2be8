/*
 * Walks the app under Robolectric as a user would and prints what each screen shows. It goes from
 * the launcher through the privacy consent, then login and registration of a new shop, back to
 * login, and then through the four main tabs. Screens carries each step: next builds the activity
 * the previous one just started, back returns a finished screen's result to its caller, and
 * waitFor runs the main looper. The steps must stay in order, since each next reads the intent the
 * screen before it has just started.
 */
package com.taltafen.mini;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.taltafen.mini.main.ui.activity.IndexActivity;
import com.taltafen.mini.main.ui.activity.LoginActivity;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in its host against the running stand-in (README): the launcher, the privacy consent, register,
 * log in, the four main tabs; prints what each screen shows. Not a test of its own (surefire's includes skip it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() {
        System.out.println("Server: " + ApiConfig.backupUrl);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        SmartFragmentActivity privacy = show("IndexActivity -> privacy policy", Screens.next(index));
        // Tapping the right-hand button accepts the policy, and back then gives that result to the
        // launcher, which starts the login screen.
        privacy.findViewById(R.id.btn_right).performClick();
        Screens.back(index, privacy);

        LoginActivity login = show("Login", Screens.next(index));
        login.findViewById(R.id.register).performClick();
        SmartFragmentActivity register = show("Register", Screens.next(login));
        // The suffix is the millis from index 5 on, so the number is new on each run:
        // 1234567890123 gives "13967890123".
        String phone = "139" + String.valueOf(System.currentTimeMillis()).substring(5);
        Screens.type(register, R.id.shopname, "示例汽修店");
        Screens.type(register, R.id.username, "王老板");
        Screens.type(register, R.id.phonenum, phone);
        Screens.type(register, R.id.password, "123456");
        Screens.type(register, R.id.confirm, "123456");
        register.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("registration", register::isFinishing);
        // After the registration's result reaches login, login finishes by itself and opens
        // MainActivity.
        Screens.back(login, register);
        Screens.waitFor("login", login::isFinishing);

        MainActivity main = Screens.next(login);
        int[] tabs = {R.id.tab_btn_business, R.id.tab_btn_statistics, R.id.tab_btn_remind, R.id.tab_btn_more};
        for (int tab : tabs) {
            main.findViewById(tab).performClick();
            settle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Only the visible fragment, the tab just clicked, is printed.
                if (f.getUserVisibleHint()) {
                    System.out.println("=== Main, tab " + f.getClass().getSimpleName() + "\n" + Screens.text(f.getView()));
                }
            }
        }
    }

    /** Prints what the screen shows once its requests have answered. */
    private static <T extends Activity> T show(String screen, T activity) {
        settle();
        System.out.println("=== " + screen + " (" + activity.getClass().getSimpleName() + ")\n" + Screens.text(activity));
        return activity;
    }

    private static void settle() {
        // Runs the main looper for one second of wall-clock time so that background replies can
        // post their results.
        long until = System.currentTimeMillis() + 1000;
        Screens.waitFor("the screen", () -> System.currentTimeMillis() > until);
    }
}
