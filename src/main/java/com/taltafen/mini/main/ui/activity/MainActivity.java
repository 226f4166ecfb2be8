/*
 * Main screen that hosts four tab fragments in a ViewPager, plus a storage button that opens
 * WebActivity rather than a page. Tab clicks and swipes both end in selectTab, which keeps the
 * shown fragment and the selected button in step. The selected tab's fragment also gets onShow and
 * onHide on activity start and stop, and it receives every activity result. On create the screen
 * checks the signature, binds UpdateManager's download service (unbound in onDestroy), requests
 * permissions and checks for updates. Each resume reloads the remind red dot unless it is already
 * visible.
 */
package com.taltafen.mini.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.taltafen.mini.PermissionHelper;
import com.taltafen.mini.R;
import com.taltafen.mini.app.list.RemindFragment;
import com.taltafen.mini.business.ui.member.BusinessFragment;
import com.taltafen.mini.inoutstat.StatisticsFragment;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.fragment.SettingsFragment;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DataLoader;
import com.taltafen.mini.util.ProcessGuard;
import com.taltafen.mini.util.SignatureChecker;
import com.taltafen.mini.util.UpdateManager;
import com.taltafen.mini.web.WebActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private Context context;

    private DataLoader pushManager;

    private UpdateManager startupManager;

    private ViewPager viewPager;

    private View remindRedPoint;

    private TabPagerAdapter pagerAdapter;

    /**
     * A tab's index in this list equals its pager position and the tag on its button.
     */
    private ArrayList<TabHolder> tabs = new ArrayList<TabHolder>();

    /**
     * -1 means no tab is selected yet, so the first selectTab(0) hides no fragment.
     */
    private int selectedTab = -1;

    public View getRemindRedPoint() {
        return remindRedPoint;
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                Integer tabIndex = (Integer) v.getTag();
                // A button without a tag is ignored; the tag set in initTabs is the pager
                // position.
                if (tabIndex != null) {
                    viewPager.setCurrentItem(tabIndex);
                }
            }
        }
    };

    /**
     * Swipes reach selectTab through this listener, and clicks reach it through setCurrentItem
     * whenever the page changes.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            selectTab(position);
        }
    };

    private void selectTab(int tabIndex) {
        // Selecting the current tab again does nothing. Moving from 1 to 3 calls onShow on tab 3
        // and onHide on tab 1, and deselects buttons 0, 1 and 2.
        if (selectedTab != tabIndex) {
            for (int i = 0; i < tabs.size(); i++) {
                TabHolder mTab = tabs.get(i);
                if (i == tabIndex) { // 选中
                    mTab.fragment.onShow();
                    mTab.tabButton.setSelected(true);
                } else {
                    if (i == selectedTab) { // 之前选中的Tab
                        mTab.fragment.onHide();
                    }
                    mTab.tabButton.setSelected(false);
                }
            }
            selectedTab = tabIndex;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        ProcessGuard.getInstance(context).addEntry(TAG);

        // A failed signature check only shows a toast, and startup continues.
        if (!SignatureChecker.isSignatureValid(context)) {
            CommonUtils.showToast(context, "APP签名不正确!");
        }

        setContentView(R.layout.activity_main);

        startupManager = new UpdateManager(this, true);
        // The service bound here is unbound in onDestroy, before super.onDestroy.
        startupManager.bindDownloadService();

        // Request app permissions.
        initCoreServices();

        setupAnalytics();

        initTabs();

        pushManager = new DataLoader(this);
    }

    private void initCoreServices() {
        PermissionHelper.requestAppPermissions(this, null);
    }

    private void initTabs() {
        findViewById(R.id.tab_btn_storge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("action_storge", 1);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is attached before any tab exists, so it reports zero pages until
        // notifyDataSetChanged runs after all four tabs are added.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        TabHolder tab0 = new TabHolder();
        // After recreation the FragmentManager may already hold this page's fragment. Reusing it
        // keeps tabs pointing at the instance the pager shows, and the new fragment is used only
        // when none is found.
        tab0.fragment = restoredOr(0, new BusinessFragment());
        tab0.tabButton = findViewById(R.id.tab_btn_business);
        tab0.tabButton.setOnClickListener(tabClickListener);
        tab0.tabButton.setTag(0); // 标识当前TAB
        tabs.add(0, tab0);

        TabHolder tab1 = new TabHolder();
        tab1.fragment = restoredOr(1, new StatisticsFragment());
        tab1.tabButton = findViewById(R.id.tab_btn_statistics);
        tab1.tabButton.setOnClickListener(tabClickListener);
        tab1.tabButton.setTag(1);
        tabs.add(1, tab1);

        TabHolder tab2 = new TabHolder();
        tab2.fragment = restoredOr(2, new RemindFragment());
        tab2.tabButton = findViewById(R.id.tab_btn_remind);
        tab2.tabButton.setOnClickListener(tabClickListener);
        tab2.tabButton.setTag(2);
        tabs.add(2, tab2);

        TabHolder tab3 = new TabHolder();
        tab3.fragment = restoredOr(3, new SettingsFragment());
        tab3.tabButton = findViewById(R.id.tab_btn_more);
        tab3.tabButton.setOnClickListener(tabClickListener);
        tab3.tabButton.setTag(3);
        tabs.add(3, tab3);

        viewPager.setCurrentItem(0);
        // Called directly so tab 0 gets onShow and a selected button whether or not the pager
        // reports a page change.
        selectTab(0);
        pagerAdapter.notifyDataSetChanged();

        // Assigned at the end of onCreate, and read by refreshRemindPoint from onResume
        // afterwards.
        remindRedPoint = findViewById(R.id.remind_red_point);
    }

    private BaseFragment restoredOr(int position, BaseFragment fallback) {
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<item id>, where the
        // item id defaults to the position; for position 2 the lookup is android:switcher:<pager
        // id>:2.
        Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return f instanceof BaseFragment ? (BaseFragment) f : fallback;
    }

    private void setupAnalytics() {
        try {
            MobclickAgent.setDebugMode(false); // 是否打印自动化跟踪LOG

            // The update check runs inside the try, so any exception it throws is swallowed.
            startupManager.checkUpdate();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // selectedTab is already 0 or higher here, because onCreate ran selectTab(0).
            tabs.get(selectedTab).fragment.onShow();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            tabs.get(selectedTab).fragment.onHide();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only the selected tab's fragment is given the result, before the activity's own
            // handling.
            tabs.get(selectedTab).fragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        startupManager.unbindDownloadService();

        super.onDestroy();

        ProcessGuard.getInstance(context).removeEntry(TAG);
    }

    private class TabHolder {
        /**
         * Fragment Holder
         */
        BaseFragment fragment;

        /**
         * Tab 按钮
         */
        View tabButton;
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come straight from tabs, and getCount keeps the pager from asking for a page
            // before initTabs has filled the list.
            return tabs.get(position).fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);

        refreshRemindPoint();
    }

    /**
     * 刷新提醒小红点，仅在小红点未显示时加载
     */
    public void refreshRemindPoint() {
        // Public and called from onResume; a dot that is already visible skips the loadAndShow
        // call.
        if (remindRedPoint.getVisibility() != View.VISIBLE) {
            pushManager.loadAndShow(remindRedPoint);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

}
