/*
 * Drives the app's start, login, registration, password reset, server switch and settings screens
 * end to end under Robolectric, checking what each screen shows, what it stores in SmartPrefs and
 * what the server's Store ends up holding. Each test builds an activity, acts on views by id,
 * follows the screen it opens with Screens.next, and waits with Screens.waitFor for results that
 * arrive later. Screens.server() is called before every test and Screens.settle() after it. Tests
 * read the expected base URL and the stored accounts, shops, logs, tokens and codes from that
 * server. The private helpers at the end bundle form filling, tab switching, permission answers
 * and Store lookups.
 */
package com.taltafen.mini.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kernal.plateid.RecogService;
import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.R;
import com.taltafen.mini.Screens;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.app.list.RemindFragment;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.business.ui.activity.PlateNumberActivity;
import com.taltafen.mini.business.ui.member.BusinessFragment;
import com.taltafen.mini.inoutstat.StatisticsFragment;
import com.taltafen.mini.main.http.LogItem;
import com.taltafen.mini.main.ui.activity.IndexActivity;
import com.taltafen.mini.main.ui.activity.LoginActivity;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.SettingsFragment;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.recog.plate.PlateRecogActivity;
import com.taltafen.mini.service.DownloadService;
import com.taltafen.mini.standin.Store;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.web.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The jobs of the start, account and settings (S1-S24). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Prefix of the toast shown when the recognition SDK refuses to start. Tests match it with
     * startsWith, so the code appended after it is never checked.
     */
    private static final String REFUSED = "sdk init failed, wrong code: ";

    /**
     * The Robolectric application shared by the SmartPrefs reads and writes and the shadow calls
     * for permissions, bound services and started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Called before each test so the server's base URL and store are ready before any screen
        // sends a request.
        Screens.server();
    }

    @After
    public void tearDown() {
        // Runs after each test, even when the test fails.
        Screens.settle();
    }

    /** S1: the first run shows the server's privacy page; declining ends the app, agreeing goes on to login. */
    @Test
    public void firstRunAsksPrivacyConsent() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        SmartFragmentActivity page = Screens.next(index);
        // The left button declines the consent.
        page.findViewById(R.id.btn_left).performClick();
        // Control goes back from the privacy page to the index before its state is checked.
        Screens.back(index, page);
        assertTrue(index.isFinishing());
        // A decline must start nothing. This fails if the index opened login or any other screen.
        assertEquals(null, shadowOf(index).getNextStartedActivity());

        // A fresh index is built because the first one is finishing.
        index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        page = Screens.next(index);
        WebView web = page.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(Screens.server().getBaseUrl() + "/privacy-policy/", url);
        // The loading dialog must close before the consent buttons are used.
        finishPage(web);
        page.findViewById(R.id.btn_right).performClick();
        Screens.back(index, page);
        // Agreeing stores the consent under "privacy_policy". The next launch reads this flag to
        // skip the page.
        assertTrue(SmartPrefs.getBoolean2(app, "privacy_policy", false));
        assertEquals(LoginActivity.class.getName(), opened(index));
    }

    /** S2: at launch, once the policy is accepted, a logged-in user goes to the main tabs, others to login. */
    @Test
    public void launchRoutesByLoginState() {
        // With consent already stored, the index skips the privacy page and routes at once,
        // finishing itself during setup.
        SmartPrefs.putBoolean(app, "privacy_policy", true);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertTrue(index.isFinishing());
        assertEquals(LoginActivity.class.getName(), opened(index));
        Screens.loggedIn();
        // The second launch comes after Screens.loggedIn(), so the index must open the main screen
        // this time.
        MainActivity main = Screens.next(Robolectric.buildActivity(IndexActivity.class).setup().get());
        View business = tab(main, R.id.tab_btn_business, BusinessFragment.class);
        // The shop name arrives after a request, so the test waits for it instead of asserting at
        // once.
        Screens.waitFor("shop name", () -> Screens.text(business).contains(Screens.shop().name));
    }

    /** S3 and S9: log in; the main screen opens with its four tabs. */
    @Test
    public void loginOpensMainTabs() {
        MainActivity main = Screens.loggedIn();
        String shown = Screens.text(main);
        assertTrue(shown, shown.contains("业务"));
        // Login also stores the server it used under "domain_name".
        assertEquals(Screens.server().getBaseUrl(), SmartPrefs.getString2(app, "domain_name", ""));
    }

    /** S3 errors: wrong phone format, empty password, unknown account (300), wrong password (417). */
    @Test
    public void loginRejects() {
        String phone = Screens.newAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A 7-digit number fails the format check. The toast is asserted right after the click
        // with no wait, so this check runs before any request is sent.
        logIn(login, "1380000", "123456");
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        // The empty password is only reported through a dialog, so the test waits for its text.
        logIn(login, phone, "");
        waitDialog("密码不能为空");
        // A well-formed number that was never registered.
        logIn(login, "13700000000", "123456");
        waitDialog("账号不存在");
        // Right phone, wrong password. newAccount accounts log in with "123456", as the other
        // tests show.
        logIn(login, phone, "654321");
        waitDialog("密码错误");
        // After all four failures the login screen is still open.
        assertFalse(login.isFinishing());
    }

    /** S4: a shop registers on the register screen; the login screen then logs the new account in. */
    @Test
    public void registerLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh phone number: "135" followed by the first 8 digits of nanoTime. For example,
        // 123456789012345 gives "13512345678", which has 11 digits.
        String phone = "135" + String.valueOf(System.nanoTime()).substring(0, 8);
        login.findViewById(R.id.register).performClick();
        SmartFragmentActivity reg = Screens.next(login);
        register(reg, phone);
        Screens.waitFor("registered", reg::isFinishing);
        // The shop was created on the server with the name typed in register().
        assertEquals("新店" + phone, shop(phone).name);
        // Returning from the register screen makes the login screen log the new account in by
        // itself.
        Screens.back(login, reg);
        Screens.waitFor("login", login::isFinishing);
        assertEquals(MainActivity.class.getName(), opened(login));
    }

    /** S5 and S6: the reset screen gets the typed phone, sends a code, and sets a new password with it. */
    @Test
    public void resetPasswordWithSentCode() {
        String phone = Screens.newAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The phone is typed on login first, so the test can check that the reset screen receives
        // it.
        Screens.type(login, R.id.phonenum, phone);
        login.findViewById(R.id.forget).performClick();
        SmartFragmentActivity reset = Screens.next(login);
        assertEquals(phone, ((EditText) reset.findViewById(R.id.phonenum)).getText().toString());
        reset.findViewById(R.id.send_verify_code).performClick();
        Screens.waitToast("发送成功，请注意查收");
        // After a successful send, the send button stays disabled.
        assertFalse(reset.findViewById(R.id.send_verify_code).isEnabled());
        // The code the server issued is read directly from the store, so no real message is
        // needed.
        String code = Screens.server().store().resetCodes.get(phone);
        resetWith(reset, code);
        Screens.waitFor("reset", reset::isFinishing);
        // The server keeps the new password as a lowercase MD5 of "654321".
        assertEquals(CommonUtils.md5("654321").toLowerCase(), account(phone).password);
        Screens.back(login, reset);
        // Back on login, the phone field still holds the phone.
        assertEquals(phone, ((EditText) login.findViewById(R.id.phonenum)).getText().toString());
        logIn(login, phone, "654321");
        Screens.waitFor("login", login::isFinishing);
    }

    /** S4 and S6 errors: a registered phone is refused (302), so is a wrong reset code (418). */
    @Test
    public void registerAndResetRejects() {
        String phone = Screens.newAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        // The register screen is filled with an already registered phone, so the server must
        // refuse it.
        register(Screens.next(login), phone);
        waitDialog("注册失败，该手机号已注册");
        Screens.type(login, R.id.phonenum, phone);
        login.findViewById(R.id.forget).performClick();
        SmartFragmentActivity reset = Screens.next(login);
        // "000000" stands for a code the server did not send for this phone, so the reset is
        // refused.
        resetWith(reset, "000000");
        waitDialog("验证码错误");
        // The failed reset left the old password, "123456", in place. Both sides are lowercased
        // before the compare.
        assertEquals(CommonUtils.md5("123456").toLowerCase(), account(phone).password.toLowerCase());
    }

    /** S7: a long press on the logo switches to the test server and back. */
    @Test
    public void serverSwitch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A long press on the logo opens the server picker dialog.
        login.findViewById(R.id.icon).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.test_server).performClick();
        // Picking the test server stores the flag and points StorageConfig.baseUrl at
        // ApiConfig.testUrl. The title then shows the test-server label.
        assertTrue(SmartPrefs.getBoolean2(app, "key_is_test_server", false));
        assertEquals(ApiConfig.testUrl, StorageConfig.baseUrl);
        assertTrue(Screens.text(login).contains("汽修门店(测试服)"));
        login.findViewById(R.id.icon).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.online_server).performClick();
        // The default in this read is true, so the assert proves false was actually stored.
        assertFalse(SmartPrefs.getBoolean2(app, "key_is_test_server", true));
        assertEquals(ApiConfig.backupUrl, StorageConfig.baseUrl);
        // After switching back, a normal login must still finish.
        logIn(login, Screens.newAccount(), "123456");
        Screens.waitFor("login", login::isFinishing);
    }

    /** S8: about, from the login screen, shows the app's version. */
    @Test
    public void aboutShowsVersion() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.about).performClick();
        SmartFragmentActivity about = Screens.next(login);
        String shown = Screens.text(about);
        // The text is passed as the message, so a failure shows what the screen displayed.
        assertTrue(shown, shown.contains("版本: 1.0.0"));
    }

    /** S9: each tab shows its screen (the reminder red dot: RemindJobsTest). */
    @Test
    public void eachTabShowsItsScreen() {
        MainActivity main = Screens.loggedIn();
        // Each tab is opened in turn by tab(), which returns the view of the fragment it shows.
        // One label is checked per screen.
        assertTrue(Screens.text(tab(main, R.id.tab_btn_statistics, StatisticsFragment.class)).contains("统计"));
        assertTrue(Screens.text(tab(main, R.id.tab_btn_remind, RemindFragment.class)).contains("保险"));
        assertTrue(Screens.text(tab(main, R.id.tab_btn_more, SettingsFragment.class)).contains("退出登录"));
        assertTrue(Screens.text(tab(main, R.id.tab_btn_business, BusinessFragment.class)).contains("开单"));
    }

    /** S10: at start a newer release is offered; its download is fetched and handed to the installer. */
    @Test
    public void newerReleaseOfferedAtStart() throws Exception {
        // Robolectric binds a service only to the binder it is given: the app's own DownloadService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        // The server's release is edited in place to offer a newer version than the app.
        Store.Release release = Screens.server().store().release;
        int was = release.version;
        release.version = 1000002;
        try {
            Screens.loggedIn();
            waitDialog("1.0.2");
            // Confirming the update dialog starts the download through the bound DownloadService.
            Screens.confirm();
            // The wait uses peek so the installer intent stays queued, and getNextStartedActivity
            // then takes it.
            Screens.waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null
                    && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The downloaded file lands in this cache folder of external storage. Its content must
            // carry the version set above.
            File[] apks = new File(Environment.getExternalStorageDirectory(), "exampleshop/app/cache").listFiles();
            assertTrue(new String(Files.readAllBytes(apks[0].toPath()), StandardCharsets.UTF_8).contains("1000002"));
        } finally {
            // Restored in finally, so the release keeps its old version even if an assertion above
            // fails.
            release.version = was;
        }
    }

    /** S11: the update check in Settings says "latest" on 300 (a newer release: newerReleaseOfferedAtStart). */
    @Test
    public void updateCheckByHand() {
        MainActivity main = Screens.loggedIn();
        // The update check in Settings is reached through the more tab.
        tab(main, R.id.tab_btn_more, SettingsFragment.class).findViewById(R.id.update).performClick();
        waitDialog("已是最新版本");
    }

    /** S12: the storage tab opens the server's storage page. */
    @Test
    public void storagePage() {
        MainActivity main = Screens.loggedIn();
        // The view id keeps its spelling as given.
        main.findViewById(R.id.tab_btn_storge).performClick();
        // The storage tab opens a WebActivity whose WebView's last loaded URL is the storage path.
        String url = loadedUrl(Screens.next(main));
        assertEquals(Screens.server().getBaseUrl() + "/storage/", url);
    }

    /** S13: the upgrade entry in Settings opens the renewal page, sent with the login token. */
    @Test
    public void upgradePage() {
        MainActivity main = Screens.loggedIn();
        tab(main, R.id.tab_btn_more, SettingsFragment.class).findViewById(R.id.app_update).performClick();
        String url = loadedUrl(Screens.next(main));
        assertEquals(Screens.server().getBaseUrl() + "/upgrade/", url);
        // The renewal page gets the login token as a cookie on its URL, with the same value kept
        // in "http_cookie_token_value".
        assertTrue(CookieManager.getInstance().getCookie(url).contains(
                "token=" + SmartPrefs.getString2(app, "http_cookie_token_value", "")));
    }

    /** S14: the shop name on the Business tab opens the shop info; a name is required; an edit is stored. */
    @Test
    public void shopInfoEdit() {
        MainActivity main = Screens.loggedIn();
        Store.Shop shop = Screens.shop();
        tab(main, R.id.tab_btn_business, BusinessFragment.class).findViewById(R.id.shop_name).performClick();
        SmartFragmentActivity info = Screens.next(main);
        // This text appears only after the shop info has loaded. Editing before then could be
        // overwritten by the load.
        Screens.waitFor("shop info", () -> Screens.text(info).contains("正常运行"));
        assertEquals(shop.name, ((EditText) info.findViewById(R.id.shop_name)).getText().toString());
        // A name of only a space counts as empty. The toast is asserted with no wait, so nothing
        // is sent.
        Screens.type(info, R.id.shop_name, " ");
        info.findViewById(R.id.btn_submit).performClick();
        assertEquals("门店名称不可为空", ShadowToast.getTextOfLatestToast());
        Screens.type(info, R.id.shop_name, "新名字");
        Screens.type(info, R.id.shop_address, "长江路1号");
        info.findViewById(R.id.btn_submit).performClick();
        // The save is only checked on the server's shop object after the screen finishes.
        Screens.waitFor("saved", info::isFinishing);
        assertEquals("新名字 长江路1号", shop.name + " " + shop.addr);
    }

    /** S15: the user name on the Business tab opens the profile with the name and phone. */
    @Test
    public void userProfile() {
        MainActivity main = Screens.loggedIn();
        View business = tab(main, R.id.tab_btn_business, BusinessFragment.class);
        Screens.waitFor("user name", () -> Screens.text(business).contains("老板"));
        business.findViewById(R.id.username).performClick();
        String shown = Screens.text(Screens.next(main));
        // The profile shows the user name and the phone stored as "login_username".
        assertTrue(shown, shown.contains("老板") && shown.contains(SmartPrefs.getString2(app, "login_username", "-")));
    }

    /** S16: the system log lists what the account did, 20 a page; the bottom loads the next; refresh reloads. */
    @Test
    public void systemLogPages() {
        MainActivity main = Screens.loggedIn();
        Store.Shop shop = Screens.shop();
        // The 25 entries are added while holding the store's lock, the same object locked again
        // below and in vinRecognitionStopsAtLicence.
        synchronized (Screens.server().store()) {
            for (int i = 0; i < 25; i++) {
                log(shop, "测试日志" + i);
            }
        }
        tab(main, R.id.tab_btn_more, SettingsFragment.class).findViewById(R.id.log).performClick();
        SmartFragmentActivity logs = Screens.next(main);
        ListView list = logs.findViewById(android.R.id.list);
        // The total includes entries the account already had, such as its registration, so it is
        // read after the additions. That gives at least 26 rows.
        int total = shop.logs.size();
        Screens.waitFor("first page", () -> Screens.text(logs).contains("系统日志（" + total + "）"));
        // Only the first page of 20 rows is shown. The list's footer is left out of the count.
        assertEquals(20, rows(list));
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // This reports the bottom of the list: rows 15 to 19 are visible out of 21 items, the 20
        // rows plus the footer. It is followed by an idle scroll state, which triggers the next
        // page.
        scroll.onScroll(list, 15, 5, 21);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Screens.waitFor("second page", () -> rows(list) == total);
        // Once every entry is loaded, the footer is removed.
        assertEquals(0, list.getFooterViewsCount());
        // The list is newest first, so the oldest entry, the registration, is last.
        assertTrue(((LogItem) list.getAdapter().getItem(total - 1)).getContent().startsWith("注册"));
        synchronized (Screens.server().store()) {
            log(shop, "新日志");
        }
        Screens.requestsDone(); // a refresh while the last page's task is ending is dropped
        ViewGroup actions = logs.findViewById(R.id.action_container);
        // The refresh action is the last view in the action container.
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        Screens.waitFor("refreshed", () -> Screens.text(logs).contains("系统日志（" + (total + 1) + "）"));
        // After the refresh, the new entry is at the top.
        assertEquals("新日志", ((LogItem) list.getAdapter().getItem(0)).getContent());
    }

    /** S17: feedback is checked (contact at most 30 characters) and sent; the server keeps it. */
    @Test
    public void feedbackSent() {
        SmartFragmentActivity feedback = feedbackScreen();
        // 31 characters, one over the limit, so the submit is refused with a toast before sending.
        Screens.type(feedback, R.id.user, "1234567890123456789012345678901");
        Screens.type(feedback, R.id.content, "希望增加库存提醒");
        feedback.findViewById(R.id.btn_submit).performClick();
        assertEquals("联系方式长度不能超过30个字符", ShadowToast.getTextOfLatestToast());
        Screens.type(feedback, R.id.user, "13911112222");
        feedback.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor("sent", feedback::isFinishing);
        assertEquals("反馈成功！", ShadowToast.getTextOfLatestToast());
        // The first feedback stored on the shop holds the contact and text that were sent.
        Store.Feedback stored = Screens.shop().feedbacks.get(0);
        assertEquals("13911112222 希望增加库存提醒", stored.contacts + " " + stored.feedback);
    }

    /** S18: the support QQ and WeChat are copied; the WeChat QR opens in its dialog. */
    @Test
    public void contactsAndWechatQr() {
        SmartFragmentActivity feedback = feedbackScreen();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        feedback.findViewById(R.id.tv_copy_qq).performClick();
        // Each copy button puts the text of the view beside it on the clipboard.
        assertEquals(((TextView) feedback.findViewById(R.id.tv_qq)).getText().toString(), clipboard.getText().toString());
        feedback.findViewById(R.id.tv_copy_wx).performClick();
        assertEquals(((TextView) feedback.findViewById(R.id.tv_wx)).getText().toString(), clipboard.getText().toString());
        feedback.findViewById(R.id.tv_qr_code).performClick();
        assertTrue(Screens.dialogText().contains("微信二维码"));
    }

    /** S19: Settings shows the server's privacy page, read only. */
    @Test
    public void privacyPageFromSettings() {
        MainActivity main = Screens.loggedIn();
        tab(main, R.id.tab_btn_more, SettingsFragment.class).findViewById(R.id.privacy_policy).performClick();
        SmartFragmentActivity page = Screens.next(main);
        // Opened from Settings, the consent buttons are hidden.
        assertEquals(View.GONE, page.findViewById(R.id.btn_container).getVisibility());
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(Screens.server().getBaseUrl() + "/privacy-policy/", shadowOf(web).getLastLoadedUrl());
        finishPage(web);
    }

    /** S20 (O32): the default plate prefix is picked on the plate keyboard; Settings shows and keeps it. */
    @Test
    public void defaultPlatePrefix() {
        MainActivity main = Screens.loggedIn();
        View settings = tab(main, R.id.tab_btn_more, SettingsFragment.class);
        // Before any change, the stored default is shown.
        assertEquals("皖A", ((TextView) settings.findViewById(R.id.plate_num_pre)).getText().toString());
        main.findViewById(R.id.plate_num_pre_container).performClick();
        SmartFragmentActivity keys = Screens.next(main);
        // One province key and one letter key make the prefix. The keyboard finishes after the
        // second key.
        Screens.key(keys, R.id.keyboard_province, "京");
        Screens.key(keys, R.id.letter_a_grid, "B");
        assertTrue(keys.isFinishing());
        Screens.back(main, keys);
        assertEquals("京B", ((TextView) settings.findViewById(R.id.plate_num_pre)).getText().toString());
        // The choice is both shown in Settings and stored under "default_plate_num_pre".
        assertEquals("京B", SmartPrefs.getString2(app, "default_plate_num_pre", ""));
    }

    /** S21: the plate input mode is picked in a dialog; Settings shows it and keeps it. */
    @Test
    public void plateInputMode() {
        MainActivity main = Screens.loggedIn();
        View settings = tab(main, R.id.tab_btn_more, SettingsFragment.class);
        settings.findViewById(R.id.plate_num_gain_mode_container).performClick();
        // The dialog's recog choice is stored as mode 2. The default of 1 only matters when
        // nothing is stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.recog).performClick();
        assertEquals("拍摄识别", ((TextView) settings.findViewById(R.id.plate_num_gain_mode)).getText().toString());
        assertEquals(2, SmartPrefs.getInt2(app, "plate_num_gain_mode", 1));
    }

    /** S22: log out ends the session on the server and returns to login. */
    @Test
    public void logout() {
        MainActivity main = Screens.loggedIn();
        // The account is read before logout, while "login_username" still holds its phone.
        Store.Account account = account(SmartPrefs.getString2(app, "login_username", ""));
        View exit = tab(main, R.id.tab_btn_more, SettingsFragment.class).findViewById(R.id.btn_exit);
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        Screens.waitFor("logged out", main::isFinishing);
        assertEquals(LoginActivity.class.getName(), opened(main));
        assertFalse(SmartPrefs.getBoolean2(app, "is_logged", true));
        // The server no longer maps any token to this account.
        assertFalse(Screens.server().store().tokens.containsValue(account));
    }

    /**
     * S23: with camera input (the storage asked at start answered), a new order asks for the camera; refused, nothing
     * opens; granted, plate recognition opens at once and stops at the SDK's licence refusal.
     */
    @Test
    public void plateRecognitionStopsAtLicence() {
        recogService();
        MainActivity main = Screens.loggedIn();
        // The permission request made at start is answered first, so the queue is empty when the
        // order button asks for the camera.
        answer(main, PackageManager.PERMISSION_DENIED);
        // Mode 2 selects camera input for the new order.
        SmartPrefs.putInt(app, "plate_num_gain_mode", 2);
        View createOrder = tab(main, R.id.tab_btn_business, BusinessFragment.class).findViewById(R.id.create_order);
        createOrder.performClick();
        answer(main, PackageManager.PERMISSION_DENIED);
        // With the camera refused, no screen was started.
        assertNull(Screens.started(main));
        createOrder.performClick();
        // The grant is set before the answer, so later permission checks in the app see the camera
        // as allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(main, PackageManager.PERMISSION_GRANTED);
        PlateRecogActivity recog = Screens.next(main);
        // The recognition screen receives the same mode value as its action.
        assertEquals(2, recog.getIntent().getIntExtra("extra_action", 0));
        Screens.waitFor("licence refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(REFUSED));
        recog.findViewById(R.id.input_self).performClick();
        // Typing the plate by hand is still possible after the refusal.
        assertEquals(PlateNumberActivity.class.getName(), opened(recog));
    }

    /** S24: the VIN scan on the car edit screen opens VIN recognition, which stops at the SDK's licence refusal. */
    @Test
    public void vinRecognitionStopsAtLicence() {
        // This test needs the camera granted up front, since it never answers a permission dialog.
        cameraAndRecogService();
        MainActivity main = Screens.loggedIn();
        Store.Car car = new Store.Car();
        car.plate = "皖A24242";
        synchronized (Screens.server().store()) {
            // The id is the car count plus 90000, taken under the store lock together with the
            // add. For example, 3 cars give 90003.
            car.id = Screens.shop().cars.size() + 90000;
            Screens.shop().cars.add(car);
        }
        tab(main, R.id.tab_btn_business, BusinessFragment.class).findViewById(R.id.member_search).performClick();
        SmartFragmentActivity search = Screens.next(main);
        // A partial plate, which should match exactly one car.
        Screens.type(search, R.id.filter_edit_text, "皖A2424");
        // Moves the main looper's clock forward 500 ms, so tasks posted with a delay up to then
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Screens.waitFor("car found", () -> Screens.text(search).contains("车辆（1）"));
        ListView cars = search.findViewById(R.id.list_car);
        // The item view is built from the adapter for position 0, because the list is not laid out
        // under Robolectric.
        cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, 0);
        CarInfoActivity info = Screens.next(search);
        Screens.waitFor("car loaded", () -> !Screens.shown(info, R.id.brand).isEmpty()); // the load shows the model
        info.findViewById(R.id.car).performClick();
        SmartFragmentActivity edit = Screens.next(info);
        edit.findViewById(R.id.scan).performClick();
        // Peek leaves the intent queued, so Screens.next(edit) can then open the VIN screen from
        // it.
        assertEquals("com.taltafen.mini.recog.vin.VinRecogActivity", shadowOf(edit).peekNextStartedActivity().getComponent().getClassName());
        Screens.next(edit);
        Screens.waitFor("licence refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(REFUSED));
    }

    // ---- helpers

    /** Robolectric binds a service only to a binder it is given: here the recognition SDK's own service. */
    private void cameraAndRecogService() {
        // The camera is granted before binding the recognition service.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        recogService();
    }

    private void recogService() {
        // Binding RecogService by this intent returns the binder of a service instance set up
        // here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecogService.class),
                new ComponentName(app, RecogService.class), Robolectric.setupService(RecogService.class).onBind(null));
    }

    /** The user's answer to the permission dialog that `a` opened last, handed back as the system does. */
    private static void answer(Activity a, int result) {
        // Every pending request started for a result is drained, and only the last one is kept. A
        // later call therefore sees only requests made after this one.
        Intent request = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            request = r.intent;
        }
        // The permission names come from the request itself, so the answer covers exactly what was
        // asked. For example, two names with DENIED give {DENIED, DENIED}.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Robolectric's WebView loads nothing: the page is reported finished as a browser would, which closes the loading dialog. */
    private static void finishPage(WebView web) {
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Calling the app's own WebViewClient with the last URL runs the same code as a real
        // finished load.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(loading.isShowing());
    }

    private SmartFragmentActivity feedbackScreen() {
        MainActivity main = Screens.loggedIn();
        // Each use logs in again and opens feedback from the more tab.
        tab(main, R.id.tab_btn_more, SettingsFragment.class).findViewById(R.id.feedback).performClick();
        return Screens.next(main);
    }

    /** Clicks a tab of the main screen and answers the view of the fragment it shows. */
    private static View tab(MainActivity main, int tabButton, Class<?> fragment) {
        // The tab click commits a fragment change. Idling the main looper runs it before the
        // fragments are searched.
        main.findViewById(tabButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                // The first fragment of the given class wins. If none matches, the test fails with
                // the class in the message.
                return f.getView();
            }
        }
        throw new AssertionError(fragment + " not shown");
    }

    private static String opened(Activity a) {
        // This takes the next started activity, so a second call looks at the one after it.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void logIn(LoginActivity login, String phone, String password) {
        Screens.type(login, R.id.phonenum, phone);
        Screens.type(login, R.id.password, password);
        // Both fields are typed over on each call, so one login screen can be reused for several
        // tries.
        login.findViewById(R.id.btn_submit).performClick();
    }

    private static void register(Activity reg, String phone) {
        // The shop name is derived from the phone, so a registration can be found by phone later.
        Screens.type(reg, R.id.shopname, "新店" + phone);
        Screens.type(reg, R.id.username, "张三");
        Screens.type(reg, R.id.phonenum, phone);
        // The password and confirmation match, so only the phone can make registration fail.
        Screens.type(reg, R.id.password, "abc123");
        Screens.type(reg, R.id.confirm, "abc123");
        reg.findViewById(R.id.btn_submit).performClick();
    }

    private static void resetWith(Activity reset, String code) {
        Screens.type(reset, R.id.password, "654321");
        Screens.type(reset, R.id.confirm, "654321");
        Screens.type(reset, R.id.verify_code, code);
        reset.findViewById(R.id.btn_submit).performClick();
    }

    private static String loadedUrl(WebActivity web) {
        // The WebActivity's WebView is the first child of the content frame.
        return shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    private static int rows(ListView list) {
        // The loading footer is not a row. For example, 21 items with 1 footer count as 20.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static void waitDialog(String text) {
        // Waits until the shown dialog text contains the given text. The text also names the wait
        // in failures.
        Screens.waitFor(text, () -> Screens.dialogText().contains(text));
    }

    /**
     * The caller holds the store lock, since the entry goes straight into the shop's shared log
     * list.
     */
    private static void log(Store.Shop shop, String content) {
        Store.LogEntry e = new Store.LogEntry();
        e.module = "账户";
        e.content = content;
        // The timestamp comes from Store.now(), like the server's own entries.
        e.ts = Store.now();
        shop.logs.add(e);
    }

    private static Store.Account account(String phone) {
        // Accounts are keyed by phone.
        return Screens.server().store().accounts.get(phone);
    }

    private static Store.Shop shop(String phone) {
        // The shop is found through the account's shopId.
        return Screens.server().store().shops.get(account(phone).shopId);
    }
}
