/*
 * Login screen that validates a phone number and password, then sends the number with a
 * lower-cased MD5 of the password through LoginTask. On status 200 it takes a host and port from
 * the login response and stores them as the base URL before moving on. The register and
 * reset-password screens run in SmartFragmentActivity and hand back credentials that feed the same
 * doLogin. onResume and the long-press ServerListDialog both set StorageConfig.baseUrl from the
 * persisted key_is_test_server flag, so the chosen server applies to the next request. The
 * loginTask field allows only one request at a time.
 */
package com.taltafen.mini.main.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.PermissionHelper;
import com.taltafen.mini.R;
import com.taltafen.mini.StatusMessages;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.network.LoginTask;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.fragment.AboutFragment;
import com.taltafen.mini.main.ui.fragment.RegisterFragment;
import com.taltafen.mini.main.ui.fragment.ResetPasswordFragment;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.response.ResponseLogin;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.ProcessGuard;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Filled from the input on submit or from a register/reset result; doLogin reads this field,
     * so it must be set before that call.
     */
    private String phoneNumber = "";

    /**
     * Filled the same way as phoneNumber, and only its MD5 digest is sent.
     */
    private String password = "";

    private Context context;

    /**
     * Non-null while a request is pending; doLogin returns early then, and the listener sets it
     * back to null when a result arrives.
     */
    private LoginTask loginTask;

    private EditText phoneInput;

    private EditText passwordInput;

    private TextView appNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for prefs, toasts and ProcessGuard, while dialogs get
        // LoginActivity.this because they need an activity window.
        context = getApplicationContext();

        // Registered under the class simple name here and removed under the same name in
        // onDestroy.
        ProcessGuard.getInstance(context).addEntry(TAG);

        setContentView(R.layout.activity_login);

        initViews();
    }

    private void initViews() {

        appNameView = (TextView) findViewById(R.id.app_name);
        phoneInput = (EditText) findViewById(R.id.phonenum);
        passwordInput = (EditText) findViewById(R.id.password);

        // Prefills the last number saved by a submit or by a register/reset result.
        phoneInput.setText(SmartPrefs.getString2(context, "login_username", ""));

        TextView mRegisterView = (TextView) findViewById(R.id.register);
        mRegisterView.setOnClickListener(this);
        // Wrapping the label text in <u> and parsing it with Html.fromHtml underlines it.
        mRegisterView.setText(Html.fromHtml("<u>" + mRegisterView.getText() + "</u>"));

        TextView mForgetView = (TextView) findViewById(R.id.forget);
        mForgetView.setOnClickListener(this);
        mForgetView.setText(Html.fromHtml("<u>" + mForgetView.getText() + "</u>"));

        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);

        // Long-pressing the icon is the way the server chooser is opened.
        findViewById(R.id.icon).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ServerListDialog mDialog = new ServerListDialog(LoginActivity.this);
                if (!isFinishing()) {
                    mDialog.show();
                }
                // Returning true marks the long press as handled, so no click is performed after
                // it.
                return true;
            }
        });

        initPermissions();
    }

    private void initPermissions() {
        // The flag is stored at once, while the permission request itself is posted on the view's
        // handler and runs 300 ms later on the UI thread.
        SmartPrefs.putBoolean(context, "KEY_IS_REQUEST_PERMISSION", true);
        appNameView.postDelayed(new Runnable() { // 申请应用权限
            public void run() {
                PermissionHelper.requestAppPermissions(LoginActivity.this, null);
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);

        // Runs on every resume: the default false picks ApiConfig.backupUrl with the app name
        // label, and true picks ApiConfig.testUrl with the test label.
        if (!SmartPrefs.getBoolean2(context, "key_is_test_server", false)) {
            StorageConfig.baseUrl = ApiConfig.backupUrl;
            appNameView.setText(R.string.app_name);
        } else {
            StorageConfig.baseUrl = ApiConfig.testUrl;
            appNameView.setText(R.string.boss_url_test);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ProcessGuard.getInstance(context).removeEntry(TAG);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    try {
                        // If reading fails, phoneNumber keeps its previous value, possibly from an
                        // earlier attempt.
                        phoneNumber = phoneInput.getText().toString();
                    } catch (Exception e) {

                    }

                    // An empty number gets a modal HintDialog, while a malformed one below only
                    // gets a toast.
                    if (TextUtils.isEmpty(phoneNumber)) {
                        HintDialog mDialog = new HintDialog(LoginActivity.this, "手机号不能为空");
                        if (!isFinishing()) {
                            mDialog.show();
                        }
                        break;
                    }

                    // Accepts exactly eleven digits starting with 1: 10000000000 passes, while the
                    // ten-digit 1000000000 or any number starting with 2 fails.
                    Pattern pattern = Pattern.compile("^[1]{1}[0-9]{10}$");
                    if (!pattern.matcher(phoneNumber).matches()) {
                        CommonUtils.showToast(context, "手机号码格式错误");
                        break;
                    }

                    try {
                        password = passwordInput.getText().toString();
                    } catch (Exception e) {

                    }
                    if (TextUtils.isEmpty(password)) {
                        HintDialog mDialog = new HintDialog(LoginActivity.this, "密码不能为空");
                        if (!isFinishing()) {
                            mDialog.show();
                        }
                        break;
                    }

                    // The number is saved before the request, so it is prefilled next time even if
                    // the login fails.
                    SmartPrefs.putString(context, "login_username", phoneNumber);
                    doLogin();
                    break;
                case R.id.about:
                    Intent intent1 = new Intent(LoginActivity.this, SmartFragmentActivity.class);
                    intent1.putExtra("extra_fragment_class_name",
                            AboutFragment.class.getName());
                    startActivity(intent1);
                    break;
                case R.id.forget:
                    Intent intent2 = new Intent(LoginActivity.this, SmartFragmentActivity.class);
                    intent2.putExtra("extra_fragment_class_name",
                            ResetPasswordFragment.class.getName());
                    // The trimmed current input is passed to the reset screen.
                    intent2.putExtra("extra_data_phone_num",
                            phoneInput.getText().toString().trim());
                    // Request codes 38 and 37 both land in the same branch of onActivityResult.
                    startActivityForResult(intent2, 38);
                    break;
                case R.id.register:
                    Intent intent3 = new Intent(LoginActivity.this, SmartFragmentActivity.class);
                    intent3.putExtra("extra_fragment_class_name",
                            RegisterFragment.class.getName());
                    startActivityForResult(intent3, 37);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 37: // 注册成功
            case 38: // 重置密码
                // On RESULT_OK the returned extras are shown in the inputs, saved as the last
                // username and used to log in at once; only doLogin's emptiness check applies, not
                // the format check done on submit.
                if (resultCode == Activity.RESULT_OK) {
                    phoneNumber = data.getStringExtra("extra_data_phone_num");
                    password = data.getStringExtra("extra_data_password");
                    phoneInput.setText(phoneNumber);
                    passwordInput.setText(password);
                    SmartPrefs.putString(context, "login_username", phoneNumber);
                    doLogin();
                }
                break;
        }
    }

    private void doLogin() { // 登录
        // A missing extra gives null, which TextUtils.isEmpty treats as empty, so nothing is sent.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(password)) {
            return;
        }

        String md5 = CommonUtils.md5(password);
        // An empty digest aborts without any message.
        if (TextUtils.isEmpty(md5)) {
            return;
        }

        // A second tap while a request is pending is ignored, because the field is cleared only in
        // onResult.
        if (null != loginTask) {
            return;
        }

        // The loading dialog is dismissed inside the UI runnable below, when a result arrives.
        final LoadingDialog loading = new LoadingDialog(LoginActivity.this);
        loading.show();
        loginTask = new LoginTask(context, new LoginTask.LoginListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Result result, ResponseLogin responseLogin) {
                // Cleared before the finishing check, so a new attempt is allowed after any
                // result.
                loginTask = null;
                if (!isFinishing()) {
                    final Result result_ = result;
                    final ResponseLogin responseLogin_ = responseLogin;
                    // View work is posted with runOnUiThread, and the final copies give the
                    // anonymous runnable access to the parameters.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loading.dismiss();
                            // Status codes 300 and 417 get modal dialogs and 200 continues the
                            // session; any other code is turned into toast text by StatusMessages.
                            if (result_.statusCode == 300) {
                                // Login failed, account not existed.
                                HintDialog mDialog = new HintDialog(LoginActivity.this, "账号不存在");
                                if (!isFinishing()) {
                                    mDialog.show();
                                }
                            } else if (result_.statusCode == 417) {
                                // Login failed, password invalid.
                                HintDialog mDialog = new HintDialog(LoginActivity.this, "密码错误");
                                if (!isFinishing()) {
                                    mDialog.show();
                                }
                            } else if (result_.statusCode == 200) {
                                // Success
                                String url;
                                int port;

                                try {
                                    // Host and port come from the first ip_list entry. A null
                                    // server, an empty list or any other exception leaves prefs
                                    // and baseUrl untouched and only shows a toast.
                                    url = responseLogin_.getServer().getIp_list().get(0);
                                    port = responseLogin_.getServer().getPort();
                                } catch (Exception e) {
                                    CommonUtils.showToast(LoginActivity.this, "服务器未上线");
                                    return;
                                }

                                // Only the host is stored under this key, apart from the full URL
                                // saved as domain_name.
                                SmartPrefs.putString(LoginActivity.this,
                                        "http_cookie_token_domain", url);
                                StorageConfig.baseUrl = "http://" + url + ":" + port;
                                SmartPrefs.putString(context, "domain_name",
                                        StorageConfig.baseUrl);

                                // On the first login it sets is_logged and opens MainActivity with
                                // a forward slide. When already logged in it only finishes with
                                // the reverse slide, exposing whatever activity lies below.
                                if (!SmartPrefs.getBoolean2(context, "is_logged", false)) {
                                    SmartPrefs.putBoolean(context, "is_logged", true);
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    finish();
                                    overridePendingTransition(R.anim.in_from_right,
                                            R.anim.out_to_left);
                                } else {
                                    finish();
                                    overridePendingTransition(R.anim.in_from_left,
                                            R.anim.out_to_right);
                                }
                            } else {
                                // Login failed, other status code.
                                CommonUtils.showToast(context, StatusMessages.getStatusMessage(
                                        context, result_.statusCode));
                            }
                        }
                    });
                }
            }
        }, phoneNumber, md5.toLowerCase());
        // Started only after being assigned, so the pending-request guard is already in place when
        // any result comes back.
        loginTask.start();
    }

    /**
     * Chooser between the online and the test server. The row matching key_is_test_server starts
     * selected, and a choice takes effect immediately, not only on the next resume.
     */
    private class ServerListDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

        public ServerListDialog(Context context) {
            super(context, R.style.BaseDialog);

            setContentView(R.layout.dialog_server_url_list);

            setCancelable(false); // 手机的返回键点空白，都不会消失
            setCanceledOnTouchOutside(false); // 触摸外部无效
            setOnKeyListener(this);

            // The outer field is named explicitly because the constructor parameter of the same
            // name shadows it.
            boolean isTestServer = SmartPrefs.getBoolean2(LoginActivity.this.context,
                    "key_is_test_server", false);
            if (!isTestServer) {
                findViewById(R.id.online_server).setSelected(true);
            } else {
                findViewById(R.id.test_server).setSelected(true);
            }
            findViewById(R.id.online_server).setOnClickListener(this);
            findViewById(R.id.test_server).setOnClickListener(this);
            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Every key event except a released non-back key is consumed
            boolean consumeEvent = true;
            // With setCancelable(false), Back does not close the dialog by itself, so this handler
            // dismisses it when the key is released.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                } else {
                    consumeEvent = false;
                }
            }
            return consumeEvent;
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.online_server:
                        // Picking a server stores the flag, applies the matching URL and label at
                        // once, and zeroes http_cookie_token_timestamp before closing.
                        SmartPrefs.putBoolean(LoginActivity.this.context,
                                "key_is_test_server", false);
                        StorageConfig.baseUrl = ApiConfig.backupUrl;
                        appNameView.setText(R.string.app_name);
                        SmartPrefs.putLong(LoginActivity.this, "http_cookie_token_timestamp", 0L);
                        dismiss();
                        break;
                    // Same as the online branch, but with the test URL and the test label.
                    case R.id.test_server:
                        SmartPrefs.putBoolean(LoginActivity.this.context,
                                "key_is_test_server", true);
                        StorageConfig.baseUrl = ApiConfig.testUrl;
                        appNameView.setText(R.string.boss_url_test);
                        SmartPrefs.putLong(LoginActivity.this, "http_cookie_token_timestamp", 0L);
                        dismiss();
                        break;
                    // btn_right closes the dialog without changing the stored choice.
                    case R.id.btn_right:
                        dismiss();
                        break;
                }
            }
        }

    }

}
