package com.taltafen.mini.main;

import static org.junit.Assert.assertTrue;

import com.taltafen.mini.R;
import com.taltafen.mini.Screens;
import com.taltafen.mini.main.ui.activity.LoginActivity;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the start, account and settings (S1-S24). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        Screens.server();
    }

    /** S8: about, from the login screen, shows the app's version. */
    @Test
    public void aboutShowsVersion() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.about).performClick();
        SmartFragmentActivity about = Screens.next(login);
        String shown = Screens.text(about);
        assertTrue(shown, shown.contains("版本: 1.0.0"));
    }

    /** S3 and S9: log in; the main screen opens with its four tabs. */
    @Test
    public void loginOpensMainTabs() {
        MainActivity main = Screens.loggedIn();
        String shown = Screens.text(main);
        assertTrue(shown, shown.contains("业务"));
    }
}
