/*
 * Shows a registration form, checks its fields one at a time and sends a valid form to the server
 * through a RegisterTask. onAttach stores the activity and its application context, and initViews
 * (called from onCreateView) binds the edit fields that onClick reads, so a submit only works once
 * the view exists. Validation stops at the first failure with a hint dialog or a toast. On status
 * 200 the phone number and password go back to the host activity as a RESULT_OK Intent; other
 * codes show a message. While a request is pending, further submits are ignored.
 */
package com.taltafen.mini.main.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.taltafen.mini.R;
import com.taltafen.mini.StatusMessages;
import com.taltafen.mini.main.http.RegisterInfo;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.network.RegisterTask;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.util.CommonUtils;

import java.util.regex.Pattern;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = RegisterFragment.class.getSimpleName();

    /**
     * Application context, used for the register task, toasts and status message lookup; set in
     * onAttach.
     */
    private Context appContext;
    /**
     * Host activity, used for dialogs, setResult and finish; set in onAttach and not cleared in
     * this class.
     */
    private Activity activity;

    private EditText shopNameEdit;
    private EditText userNameEdit;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText confirmEdit;

    /**
     * Non-null only while a registration request is in flight; onResult resets it so the form can
     * be submitted again.
     */
    private RegisterTask registerTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        // Fields are bound before viewCreated is set, so an onShow run from here sees a ready
        // view.
        initViews(view);

        // viewCreated and visible come from BaseFragment; if the fragment was marked visible
        // before its view existed, onShow is run now instead.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that any later onShow skips view work on a destroyed view.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View fragmentView) {
        ActionBar actionBar = (ActionBar) fragmentView.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back in the action bar closes the whole host activity, with slide animations
                // reversed from the ones used to open screens.
                activity.finish();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        shopNameEdit = (EditText) fragmentView.findViewById(R.id.shopname);
        userNameEdit = (EditText) fragmentView.findViewById(R.id.username);
        phoneEdit = (EditText) fragmentView.findViewById(R.id.phonenum);
        passwordEdit = (EditText) fragmentView.findViewById(R.id.password);
        confirmEdit = (EditText) fragmentView.findViewById(R.id.confirm);

        // Only btn_submit is routed to this fragment's onClick, which is the only id it handles.
        fragmentView.findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_submit:
                // Order of checks: shop name, user name, phone (empty, regex, CommonUtils),
                // password, confirmation, then equality; each failure returns, so only one message
                // appears per tap.
                RegisterInfo registerInfo = new RegisterInfo();

                // A failed read is swallowed and leaves the field null, which the isEmpty check
                // below treats the same as blank.
                try {
                    registerInfo.shopName = shopNameEdit.getText().toString().trim();
                } catch (Exception ex) {
                }

                if (registerInfo.shopName != null) {
                    registerInfo.shopName = registerInfo.shopName.trim();
                }

                // TextUtils.isEmpty is true for null and "", so whitespace-only input like "   "
                // fails here after trimming.
                if (TextUtils.isEmpty(registerInfo.shopName)) {
                    HintDialog hintDialog = new HintDialog(activity, "请输入门店名称");
                    // The dialog is skipped when the activity is finishing, because showing a
                    // window on a finishing activity can throw.
                    if (!activity.isFinishing()) {
                        hintDialog.show();
                    }
                    return;
                }

                try {
                    registerInfo.userName = userNameEdit.getText().toString();
                } catch (Exception ex) {
                }

                if (registerInfo.userName != null) {
                    registerInfo.userName = registerInfo.userName.trim();
                }

                if (TextUtils.isEmpty(registerInfo.userName)) {
                    HintDialog hintDialog = new HintDialog(activity, "请输入您的姓名");
                    if (!activity.isFinishing()) {
                        hintDialog.show();
                    }
                    return;
                }

                try {
                    registerInfo.phoneNum = phoneEdit.getText().toString().trim();
                } catch (Exception ex) {
                }

                if (registerInfo.phoneNum != null) {
                    registerInfo.phoneNum = registerInfo.phoneNum.trim();
                }

                if (TextUtils.isEmpty(registerInfo.phoneNum)) {
                    HintDialog hintDialog = new HintDialog(activity, "请输入手机号");
                    if (!activity.isFinishing()) {
                        hintDialog.show();
                    }
                    return;
                }
                // Requires exactly 11 digits starting with 1: "13800138000" passes, while
                // "1380013800" (10 digits) or "+8613800138000" fail with a toast rather than a
                // dialog.
                Pattern pattern1 = Pattern.compile("^[1]{1}[0-9]{10}$");
                if (!pattern1.matcher(registerInfo.phoneNum).matches()) {
                    CommonUtils.showToast(appContext, "手机号码格式错误");
                    return;
                }
                // A number that passes the regex must also pass CommonUtils.isPhoneNumber; failing
                // that shows a dialog instead of a toast.
                if (!CommonUtils.isPhoneNumber(registerInfo.phoneNum)) {
                    HintDialog hintDialog = new HintDialog(activity, "请输入正确的手机号");
                    if (!activity.isFinishing()) {
                        hintDialog.show();
                    }
                    return;
                }

                try {
                    // The password is not trimmed, so leading or trailing spaces are part of it
                    // and must also appear in the confirmation.
                    registerInfo.password = passwordEdit.getText().toString();
                } catch (Exception ex) {
                }

                if (TextUtils.isEmpty(registerInfo.password)) {
                    HintDialog hintDialog = new HintDialog(activity, "请输入密码");
                    if (!activity.isFinishing()) {
                        hintDialog.show();
                    }
                    return;
                }

                // Starts as "" so a failed read is reported as an empty confirmation.
                String confirm = "";
                try {
                    confirm = confirmEdit.getText().toString();
                } catch (Exception ex) {
                }

                if (TextUtils.isEmpty(confirm)) {
                    HintDialog hintDialog = new HintDialog(activity, "请输入确认密码");
                    if (!activity.isFinishing()) {
                        hintDialog.show();
                    }
                    return;
                }

                // Exact, case-sensitive comparison; password is known non-empty here because the
                // earlier check returned otherwise.
                if (!registerInfo.password.equals(confirm)) {
                    HintDialog hintDialog = new HintDialog(activity, "两次输入的密码不一致，请重新输入");
                    if (!activity.isFinishing()) {
                        hintDialog.show();
                    }
                    return;
                }

                submitRegister(registerInfo);
                break;
        }
    }

    /**
     * Starts a task only when none is pending; a second tap during a request does nothing and no
     * message is shown.
     */
    private void submitRegister(final RegisterInfo info) {
        if (registerTask == null) {
            registerTask = new RegisterTask(appContext, new RegisterTask.RegisterListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result) {
                    // Cleared first, for every status, so the user can retry; the callback may not
                    // be on the UI thread, hence runOnUiThread for all UI work.
                    registerTask = null;
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == 200) {
                                    // The caller of this activity gets the registered phone number
                                    // and password under these two extra keys, e.g. to fill a
                                    // login form.
                                    Intent data = new Intent();
                                    data.putExtra("extra_data_phone_num", info.phoneNum);
                                    data.putExtra("extra_data_password", info.password);
                                    activity.setResult(Activity.RESULT_OK, data);
                                    activity.finish();
                                } else if (result.statusCode == 302) {
                                    HintDialog hintDialog = new HintDialog(activity, "注册失败，该手机号已注册");
                                    if (!activity.isFinishing()) {
                                        hintDialog.show();
                                    }
                                } else {
                                    // Any code other than 200 or 302 is turned into text by
                                    // StatusMessages and shown as a toast.
                                    CommonUtils.showToast(appContext, StatusMessages.getStatusMessage(appContext, result.statusCode));
                                }
                            }
                        });
                    }
                }
            }, info);
            // Started only after the field is assigned, so a quick repeat tap already sees a
            // non-null task.
            registerTask.start();
        }
    }
}
