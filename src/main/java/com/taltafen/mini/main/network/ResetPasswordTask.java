/*
 * Sends a verification code, phone number and new hashed password to the v1 reset_password
 * endpoint on its own thread, reporting onStart then onResult with a Result filled by
 * Result.parseJson. A null listener means nothing is sent.
 */
package com.taltafen.mini.main.network;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.RegisterInfo;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ResetPasswordTask extends Thread {
	private static final String TAG = ResetPasswordTask.class.getSimpleName();
	private final Context context;
	private final ResetPasswordListener listener;
	private final RegisterInfo info;
	private String verifyCode;

	public interface ResetPasswordListener {
		void onStart();

		void onResult(Result result);
	}

	public ResetPasswordTask(final Context context, final ResetPasswordListener listener,
							 final RegisterInfo info, final String verifyCode) {
		this.context = context;
		this.listener = listener;
		this.info = info;
		this.verifyCode = verifyCode;
	}

	@Override
	public void run() {
		super.run();
		// Both listener calls happen on this background thread, so UI changes must be posted to
		// the main thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (listener != null) {
			listener.onStart();

			final Result result = new Result();
			result.statusCode = -1;

			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// The code is passed through as given, typically the one requested with
			// SendResetCodeTask for the same phone.
			params.add(new BasicNameValuePair("verify_code", this.verifyCode));
			// The key here is phone_num, with an underscore, unlike the phonenum key used by login
			// and register.
			params.add(new BasicNameValuePair("phone_num", info.phoneNum));
			// Hashed and lowercased just as RegisterTask does, so the stored and new passwords use
			// the same form.
			params.add(new BasicNameValuePair("password", CommonUtils.md5(info.password).toLowerCase()));
			final String response = NetUtils.postForm(context,
					String.format("%s/user/api/v1/reset_password/", StorageConfig.baseUrl), params);
			// A null or empty body becomes status 102 without parsing.
			if (TextUtils.isEmpty(response)) {
				result.statusCode = 102;
				listener.onResult(result);
				return;
			}

			try {
				JSONObject object = new JSONObject(response);
				result.parseJson(object);
			} catch (Exception e) {
				// the status code stays -1 when the response can't be parsed
			}

			listener.onResult(result);
		}
	}
}
