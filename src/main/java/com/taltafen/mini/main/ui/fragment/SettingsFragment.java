/*
 * Settings screen whose rows record analytics events, open other screens, start an update check or
 * change stored preferences. Most rows open SmartFragmentActivity and name the fragment to host
 * through the extra_fragment_class_name extra. The plate prefix comes back via request code 21 and
 * is saved to SmartPrefs; the plate gain mode (1 or 2) is chosen in GainModeDialog and saved there
 * too. onShow re-reads the prefs, so changes made elsewhere appear on return. UpdateManager is
 * bound in onAttach and unbound in onDestroy, and logout clears the login flag and opens
 * LoginActivity.
 */
package com.taltafen.mini.main.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.ui.activity.PlateKeyboardFragment;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.network.LogoutTask;
import com.taltafen.mini.main.ui.activity.LoginActivity;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.util.UpdateManager;
import com.taltafen.mini.web.WebActivity;
import com.umeng.analytics.MobclickAgent;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private Context appContext;
    private Activity activity;

    /**
     * Created and bound in onAttach so the update row can call checkUpdate; unbound in onDestroy.
     */
    private UpdateManager updateHelper;

    private TextView plateNumPreText;
    private TextView plateNumGainModeText;
    private Button exitButton;

    /**
     * Non-null only while a logout request is in flight; reset in its onResult.
     */
    private LogoutTask logoutTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();

        updateHelper = new UpdateManager(this.activity, false);
        updateHelper.bindDownloadService();
    }

    @Override
    public void onDestroy() {
        // Pairs with bindDownloadService in onAttach.
        updateHelper.unbindDownloadService();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        initViews(view);

        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            // Re-reads login state and plate prefix from SmartPrefs each time the screen is shown.
            refreshSettings();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View fragmentView) {
        fragmentView.findViewById(R.id.privacy_policy).setOnClickListener(this);
        fragmentView.findViewById(R.id.about).setOnClickListener(this);
        fragmentView.findViewById(R.id.plate_num_pre_container).setOnClickListener(this);
        fragmentView.findViewById(R.id.plate_num_gain_mode_container).setOnClickListener(this);
        fragmentView.findViewById(R.id.update).setOnClickListener(this);

        plateNumPreText = (TextView) fragmentView.findViewById(R.id.plate_num_pre);
        plateNumGainModeText = (TextView) fragmentView.findViewById(R.id.plate_num_gain_mode);
        // The gain mode label is set here and again after the dialog changes it; refreshSettings
        // does not update it.
        refreshGainMode();
        exitButton = (Button) fragmentView.findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(this);

        fragmentView.findViewById(R.id.log).setOnClickListener(this);
        fragmentView.findViewById(R.id.feedback).setOnClickListener(this);
        fragmentView.findViewById(R.id.app_update).setOnClickListener(this);
    }

    /**
     * Unset prefs default to 1; any stored value other than 1 or 2 leaves the label's layout text
     * unchanged.
     */
    private void refreshGainMode() {
        switch (SmartPrefs.getInt2(appContext, "plate_num_gain_mode", 1)) {
            case 1:
                plateNumGainModeText.setText("手动输入");
                break;
            case 2:
                plateNumGainModeText.setText("拍摄识别");
                break;
            default:
                break;
        }
    }

    private void refreshSettings() {
        // The exit button shows only when is_logged is true; with no stored value it defaults to
        // false and is hidden.
        exitButton.setVisibility(SmartPrefs.getBoolean2(appContext, "is_logged", false) ? View.VISIBLE : View.GONE);
        // The fallback prefix is shown until a prefix has been saved via request 21.
        plateNumPreText.setText(SmartPrefs.getString2(appContext, "default_plate_num_pre", "皖A"));
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        switch (v.getId()) {
            case R.id.plate_num_gain_mode_container:
                MobclickAgent.onEvent(appContext, "hits_setting_plate_num_gain_mode");
                GainModeDialog gainModeDialog = new GainModeDialog(activity);
                if (!activity.isFinishing()) {
                    gainModeDialog.show();
                }
                break;
            case R.id.plate_num_pre_container:
                MobclickAgent.onEvent(appContext, "hits_setting_plate_num_pre");
                intent = new Intent(activity, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", PlateKeyboardFragment.class.getName());
                // Request code 21 is the one handled in onActivityResult below.
                activity.startActivityForResult(intent, 21);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.update:
                MobclickAgent.onEvent(appContext, "hits_setting_update");
                updateHelper.checkUpdate();
                break;
            case R.id.about:
                MobclickAgent.onEvent(appContext, "hits_setting_about");
                intent = new Intent(activity, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", AboutFragment.class.getName());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.btn_exit:
                logout();
                break;
            case R.id.log:
                intent = new Intent(activity, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", LogFragment.class.getName());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.privacy_policy:
                intent = new Intent(activity, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", PrivacyPolicyFragment.class.getName());
                startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.app_update:
                intent = new Intent(activity, WebActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.feedback:
                intent = new Intent(activity, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", FeedbackFragment.class.getName());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 21:
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen prefix arrives under extra_default_pre; it is saved and then
                    // shown through refreshSettings.
                    String defaultPre = data.getStringExtra("extra_default_pre");
                    SmartPrefs.putString(appContext, "default_plate_num_pre", defaultPre);
                    refreshSettings();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Modal picker for the plate gain mode, with the current mode preselected; it writes straight
     * to SmartPrefs and refreshes the outer fragment's label.
     */
    private class GainModeDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
        public GainModeDialog(Context context) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_plate_gain_mode);
            // Back does not close the dialog by default, so onKey dismisses it on Back key-up;
            // outside touches are ignored.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            setOnKeyListener(this);

            // Same default of 1 as refreshGainMode, so an unset pref preselects the first option.
            switch (SmartPrefs.getInt2(appContext, "plate_num_gain_mode", 1)) {
                case 1:
                    findViewById(R.id.manual).setSelected(true);
                    break;
                case 2:
                    findViewById(R.id.recog).setSelected(true);
                    break;
                default:
                    break;
            }

            findViewById(R.id.manual).setOnClickListener(this);
            findViewById(R.id.recog).setOnClickListener(this);
            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Every key-down is consumed; on key-up only Back is handled
            boolean handled = true;

            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back closes the dialog without changing the stored mode.
                    dismiss();
                } else {
                    handled = false;
                }
            }
            return handled;
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.manual:
                    // Saved before the label refresh because refreshGainMode reads the value from
                    // SmartPrefs.
                    SmartPrefs.putInt(appContext, "plate_num_gain_mode", 1);
                    refreshGainMode();
                    dismiss();
                    break;
                case R.id.recog:
                    SmartPrefs.putInt(appContext, "plate_num_gain_mode", 2);
                    refreshGainMode();
                    dismiss();
                    break;
                case R.id.btn_right:
                    // btn_right closes the dialog and keeps the current mode.
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Starts a logout request only if none is pending; when it returns, whatever the status, the
     * login flag is cleared and the app switches to LoginActivity.
     */
    private void logout() {
        if (logoutTask == null) {
            logoutTask = new LogoutTask(appContext, new LogoutTask.LogoutListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Result result) {
                    // Cleared first so a later logout can start again; UI work is posted to the UI
                    // thread.
                    logoutTask = null;
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // is_logged is set to false before LoginActivity starts, so the
                                // exit button stays hidden until a new login.
                                SmartPrefs.putBoolean(appContext, "is_logged", false);
                                activity.startActivity(new Intent(activity, LoginActivity.class));
                                activity.finish();
                                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        });
                    }
                }
            });
            logoutTask.start();
        }
    }
}
