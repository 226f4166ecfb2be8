/*
 * Hosts one BaseFragment chosen at runtime from the launching intent, and passes back presses and
 * activity results on to it. On a fresh start it builds the class named by the
 * "extra_fragment_class_name" extra through reflection, gives it the intent extras as arguments
 * and adds it to fragment_container. After recreation it reuses the fragment that the fragment
 * manager restored. It registers TAG with ProcessGuard in onCreate and removes it in onDestroy,
 * and reports resume and pause to MobclickAgent.
 */
package com.taltafen.mini.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.taltafen.mini.R;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.util.ProcessGuard;
import com.umeng.analytics.MobclickAgent;

public class SmartFragmentActivity extends FragmentActivity {

    private static final String TAG = SmartFragmentActivity.class.getSimpleName();
    private Context appContext;

    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        ProcessGuard.getInstance(appContext).addEntry(TAG);

        setContentView(R.layout.activity_fragment_container);

        Intent i = getIntent();
        if (i == null) {
            finish();
            return;
        }

        // After recreation the fragment manager has already re-added the fragment, so it is looked
        // up here rather than added a second time.
        if (savedInstanceState != null) {
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            fragment.onShow();
            return;
        }

        // The extra must name a BaseFragment subclass with a public no-argument constructor,
        // because Class.newInstance calls that constructor.
        String fragmentName = i.getStringExtra("extra_fragment_class_name");
        try {
            Class<?> c = Class.forName(fragmentName);
            fragment = (BaseFragment) c.newInstance();
            fragment.setArguments(i.getExtras());
            // The view does not exist yet, so this call only sets visible. The fragment's
            // onCreateView sees the flag and calls onShow again once viewCreated is true.
            fragment.onShow();
        } catch (Exception e) {
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, fragment);
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ProcessGuard.getInstance(appContext).removeEntry(TAG);
    }

    @Override
    public void onBackPressed() {
        boolean consumed = false;
        // 交给Fragment进一步处理后退事件
        try {
            // If this throws, consumed stays false, so the default back handling and the
            // slide-right animation still run.
            consumed = fragment.consumeBackPress();
        } catch (Exception e) {
        }
        if (!consumed) {
            super.onBackPressed();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 交给Fragment进一步处理ActivityResult事件
        try {
            // Any exception from the fragment is swallowed, so the activity's own onActivityResult
            // always runs afterwards.
            fragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
