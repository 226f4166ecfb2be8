/*
 * Runs the reset-password screen, which has two actions that each validate input before starting a
 * network task. Send code checks only the phone number. It then runs SendResetCodeTask and, on
 * success, starts a 60-second countdown on the button. Submit checks the phone, password,
 * confirmation and code in that order, and the first failure stops the chain with a hint or toast.
 * Otherwise it runs ResetPasswordTask under a loading dialog. On success it finishes with
 * RESULT_OK and returns the phone number to the caller. Each task field stays non-null while its
 * request is in flight, and that blocks a second request of the same kind.
 */
package com.taltafen.mini.main.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.taltafen.mini.R;
import com.taltafen.mini.StatusMessages;
import com.taltafen.mini.main.http.RegisterInfo;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.network.ResetPasswordTask;
import com.taltafen.mini.main.network.SendResetCodeTask;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.util.CommonUtils;

import java.util.regex.Pattern;

public class ResetPasswordFragment extends BaseFragment implements
		OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = ResetPasswordFragment.class
			.getSimpleName();

	private Context context;
	private Activity activity;

	private EditText phoneInput;
	private EditText passwordInput;
	private EditText confirmInput;
	private EditText verifyCodeInput;

	/**
	 * The value is prefilled from the caller's intent. It is null when the extra is absent, which
	 * leaves the input empty.
	 */
	private String phoneNumber;

	/**
	 * A non-null value means a reset request is running. onResult sets it back to null.
	 */
	private ResetPasswordTask resetTask;

	/**
	 * The dialog is kept here so that onDestroy can dismiss it if the screen closes while a
	 * request is still running.
	 */
	private LoadingDialog resetLoadingDialog;

	/**
	 * A non-null value means a code request is running. It returns to null in onResult, whatever
	 * the outcome.
	 */
	private SendResetCodeTask sendCodeTask;

	private Button sendCodeButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.context = activity.getApplicationContext();
		this.activity = activity;
		final Intent intent = activity.getIntent();
		if (intent != null) {
			phoneNumber = intent.getStringExtra("extra_data_phone_num");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if (resetLoadingDialog != null) {
			resetLoadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_forget, container,
				false);

		initViews(rootView);

		viewCreated = true;

		if (visible) {
			onShow();
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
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

	private void initViews(View root) {
		ActionBar actionBar = (ActionBar) root.findViewById(R.id.action_bar);

		actionBar.leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
				activity.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		phoneInput = (EditText) root.findViewById(R.id.phonenum);
		passwordInput = (EditText) root.findViewById(R.id.password);
		confirmInput = (EditText) root.findViewById(R.id.confirm);
		verifyCodeInput = (EditText) root.findViewById(R.id.verify_code);

		phoneInput.setText(phoneNumber);

		root.findViewById(R.id.btn_submit).setOnClickListener(this);

		sendCodeButton = (Button) root.findViewById(R.id.send_verify_code);
		sendCodeButton.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Each check that fails shows its message and breaks out of the switch. Only input that passes
	 * every check reaches resetPassword or sendVerifyCode.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.btn_submit:
				RegisterInfo regInfo = new RegisterInfo();

				try {
					regInfo.phoneNum = phoneInput.getText().toString().trim();
				} catch (Exception e) {
				}

				if (regInfo.phoneNum != null) {
					regInfo.phoneNum = regInfo.phoneNum.trim();
				}

				if (TextUtils.isEmpty(regInfo.phoneNum)) {
					final HintDialog errorDialog = new HintDialog(activity,
							"请输入手机号");
					if (!activity.isFinishing()) {
						errorDialog.show();
					}
					break;
				}
				// The number must be exactly 11 digits starting with 1. For example, 12345678901
				// passes, while 1234567890 (10 digits) and 22345678901 fail with a toast.
				if (!Pattern.compile("^[1]{1}[0-9]{10}$")
						.matcher(regInfo.phoneNum).matches()) {
					CommonUtils.showToast(context, "手机号码格式错误");
					break;
				}

				if (!CommonUtils.isPhoneNumber(regInfo.phoneNum)) {
					final HintDialog errorDialog = new HintDialog(activity,
							"请输入正确的手机号");
					if (!activity.isFinishing()) {
						errorDialog.show();
					}
					break;
				}

				try {
					// The password is not trimmed, so leading and trailing spaces count toward the
					// match with the confirmation.
					regInfo.password = passwordInput.getText().toString();
				} catch (Exception e) {
				}

				if (TextUtils.isEmpty(regInfo.password)) {
					final HintDialog errorDialog = new HintDialog(activity,
							"请输入密码");
					if (!activity.isFinishing()) {
						errorDialog.show();
					}
					break;
				}

				String confirmPassword = "";
				try {
					confirmPassword = confirmInput.getText().toString();
				} catch (Exception e) {
				}

				if (TextUtils.isEmpty(confirmPassword)) {
					final HintDialog errorDialog = new HintDialog(activity,
							"请输入确认密码");
					if (!activity.isFinishing()) {
						errorDialog.show();
					}
					break;
				}

				// The comparison is exact. For example, "abc " and "abc" count as different and
				// stop the submit.
				if (!regInfo.password.equals(confirmPassword)) {
					final HintDialog errorDialog = new HintDialog(activity,
							"两次输入的密码不一致，请重新输入");
					if (!activity.isFinishing()) {
						errorDialog.show();
					}
					break;
				}

				String verifyCode = "";

				try {
					verifyCode = verifyCodeInput.getText().toString();
				} catch (Exception e) {
				}

				if (TextUtils.isEmpty(verifyCode)) {
					final HintDialog errorDialog = new HintDialog(activity,
							"请输入验证码");
					if (!activity.isFinishing()) {
						errorDialog.show();
					}
					break;
				}

				resetPassword(regInfo, verifyCode);
				break;
			case R.id.send_verify_code:
				// This path runs the same three phone checks as submit and does not look at the
				// password or code fields.
				RegisterInfo lastSentPhoneInfo = new RegisterInfo();

				try {
					lastSentPhoneInfo.phoneNum = phoneInput.getText()
							.toString().trim();
				} catch (Exception e) {
				}

				if (lastSentPhoneInfo.phoneNum != null) {
					lastSentPhoneInfo.phoneNum = lastSentPhoneInfo.phoneNum
							.trim();
				}

				if (TextUtils.isEmpty(lastSentPhoneInfo.phoneNum)) {
					final HintDialog errorDialog = new HintDialog(activity,
							"请输入手机号");
					if (!activity.isFinishing()) {
						errorDialog.show();
					}
					break;
				}

				if (!Pattern.compile("^[1]{1}[0-9]{10}$")
						.matcher(lastSentPhoneInfo.phoneNum).matches()) {
					CommonUtils.showToast(context, "手机号码格式错误");
					break;
				}

				if (!CommonUtils.isPhoneNumber(lastSentPhoneInfo.phoneNum)) {
					final HintDialog errorDialog = new HintDialog(activity,
							"请输入正确的手机号");
					if (!activity.isFinishing()) {
						errorDialog.show();
					}
					break;
				}

				sendVerifyCode(lastSentPhoneInfo);
				break;
			default:
				break;
			}
		}

	}

	private void resetPassword(final RegisterInfo regInfo, String verifyCode) {
		// A second submit while a reset is running is ignored and shows no new dialog.
		if (resetTask == null) {
			final LoadingDialog loadingDialog = new LoadingDialog(
					getActivity());
			loadingDialog.show();
			resetLoadingDialog = loadingDialog;
			resetTask = new ResetPasswordTask(context,
					new ResetPasswordTask.ResetPasswordListener() {

						@Override
						public void onStart() {
						}

						@Override
						public void onResult(final Result result) {
							// The field is cleared before the activity check, so another submit is
							// allowed even when the result arrives after the screen starts
							// closing.
							resetTask = null;
							if (activity != null && !activity.isFinishing()) {
								// The result is handled through runOnUiThread, so the dialog, the
								// toasts and the activity result are all touched on the UI thread.
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										loadingDialog.dismiss();
										if (result.statusCode == 200) {
											CommonUtils.showToast(context,
													"重置成功，请登录");

											Intent data = new Intent();
											// The phone number goes back under the same extra key
											// that onAttach reads. The caller can use it to
											// prefill its own field.
											data.putExtra("extra_data_phone_num",
													regInfo.phoneNum);
											activity.setResult(Activity.RESULT_OK,
													data);
											activity.finish();
										} else if (result.statusCode == 418) {
											// wrong verification code
											final HintDialog errorDialog = new HintDialog(
													activity, "验证码错误");
											if (!activity.isFinishing()) {
												errorDialog.show();
											}
										} else {
											// Any status other than 200 or 418 shows the message
											// that StatusMessages maps for that code.
											CommonUtils.showToast(
													context,
													StatusMessages
															.getStatusMessage(
																	context,
																	result.statusCode));
										}
									}
								});
							}
						}
					}, regInfo, verifyCode);

			resetTask.start();
		}
	}

	private void sendVerifyCode(final RegisterInfo regInfo) {
		if (sendCodeTask == null) {
			// The button stays disabled from here until the request fails or the countdown reaches
			// 0.
			sendCodeButton.setEnabled(false);
			sendCodeButton.setText("发送中...");
			sendCodeTask = new SendResetCodeTask(context,
					new SendResetCodeTask.SendResetCodeListener() {

						@Override
						public void onStart() {
						}

						@Override
						public void onResult(final Result result) {
							sendCodeTask = null;

							if (activity != null && !activity.isFinishing()) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (result.statusCode == 200) {
											CommonUtils.showToast(context,
													"发送成功，请注意查收");

											// On success the button is not re-enabled here,
											// because the countdown thread takes over its label
											// and state.
											new CountdownThread(getActivity())
													.start();
										} else if (result.statusCode == 300) {
											// phone number not registered yet
											sendCodeButton.setEnabled(true);
											sendCodeButton.setText("重新获取");
											final HintDialog toast = new HintDialog(
													activity, "该手机号尚未注册，请先注册");
											if (!activity.isFinishing()) {
												toast.show();
											}
										} else {
											sendCodeButton.setEnabled(true);
											sendCodeButton.setText("重新获取");
											CommonUtils.showToast(
													context,
													StatusMessages
															.getStatusMessage(
																	context,
																	result.statusCode));
										}
									}
								});
							}
						}

					}, regInfo);

			sendCodeTask.start();
		}
	}

	/**
	 * Counts down from 60 in one-second steps and relabels sendCodeButton on the UI thread each
	 * time. It re-enables the button when the count reaches 0, or stops quietly if the host starts
	 * finishing first.
	 */
	private class CountdownThread extends Thread {
		private volatile int countdown = 60;
		private Activity activity;

		private CountdownThread(Activity act) {
			this.activity = act;
		}

		@Override
		public void run() {
			super.run();

			while (true) {
				// This is checked before each sleep. If the host is finishing, the thread exits
				// and leaves the button disabled.
				if (activity.isFinishing()) {
					activity = null;
					return;
				} else {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						// An interrupted sleep is only logged, and the count still goes down by
						// one for that pass.
						e.printStackTrace();
					}

					countdown--;

					// Worked trace: after the first second the count is 59 and the label shows 59.
					// After 60 passes the count reaches 0, the button is re-enabled and the loop
					// ends.
					if (countdown == 0) {
						// post runs the update on the UI thread, since this thread must not touch
						// views directly.
						sendCodeButton.post(new Runnable() {

							@Override
							public void run() {
								sendCodeButton.setEnabled(true);
								sendCodeButton.setText("重新获取");
							}
						});

						break;
					} else {
						sendCodeButton.post(new Runnable() {

							@Override
							public void run() {
								sendCodeButton.setText(countdown + "秒后重新获取");
							}
						});
					}
				}
			}
		}
	}
}
