/*
 * Picks the first screen at launch, without showing any layout of its own. Until the privacy
 * policy has been accepted, it opens PrivacyPolicyFragment inside SmartFragmentActivity for a
 * result. Accepting stores the flag, initializes analytics and routes on. Declining closes this
 * activity. navigateNext opens MainActivity or LoginActivity depending on the stored is_logged
 * flag, then finishes.
 */
package com.taltafen.mini.main.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.main.ui.fragment.PrivacyPolicyFragment;
import com.umeng.analytics.MobclickAgent;

public class IndexActivity extends Activity {

    private static final String TAG = IndexActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No setContentView is called, so the window is hidden while this activity only decides
        // where to go.
        setVisible(false);

        // The flag is written only in onActivityResult after RESULT_OK, so every launch shows the
        // policy again until it is accepted.
        boolean checkedPrivacy = SmartPrefs.getBoolean2(this, "privacy_policy", false);

        if (!checkedPrivacy) { // 隐私声明
            Intent intent = new Intent(this, SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name",
                    PrivacyPolicyFragment.class.getName());
            intent.putExtra("show_option", true);
            // Request code 47 is matched by the case in onActivityResult.
            startActivityForResult(intent, 47);

            overridePendingTransition(R.anim.in_from_bottom, R.anim.stay_here);
        } else {
            navigateNext();
        }
    }

    private void navigateNext() {
        if (SmartPrefs.getBoolean2(getApplicationContext(), "is_logged", false)) {
            // 已经登录
            startActivity(new Intent(IndexActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else {
            startActivity(new Intent(IndexActivity.this, LoginActivity.class));
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        // Finishing removes this routing screen, so Back from the next screen does not return to
        // it.
        finish();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 47: // 隐私政策
                if (resultCode == Activity.RESULT_OK) {
                    // The flag is stored before analytics is initialized and before navigation, so
                    // the next launch goes straight to navigateNext.
                    SmartPrefs.putBoolean(this, "privacy_policy", true);
                    InitApp.initUmeng();
                    navigateNext();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Declining closes the entry screen without opening any other.
                    finish();
                }
                break;
        }

    }

}
