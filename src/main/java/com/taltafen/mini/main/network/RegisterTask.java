/*
 * Submits a new account's shop name, user name, phone and hashed password to the v1 register
 * endpoint on its own thread. The listener gets onStart, then onResult with a Result filled by
 * Result.parseJson, status and desc included; a null listener skips everything.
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

public class RegisterTask extends Thread {
	private static final String TAG = RegisterTask.class.getSimpleName();
	private final Context context;
	private final RegisterListener listener;
	private final RegisterInfo info;

	public interface RegisterListener {
		void onStart();

		void onResult(Result result);
	}

	public RegisterTask(final Context context, final RegisterListener listener, final RegisterInfo info) {
		this.context = context;
		this.listener = listener;
		this.info = info;
	}

	@Override
	public void run() {
		super.run();
		// Callbacks run on this background thread, not the main thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (listener != null) {
			listener.onStart();

			final Result result = new Result();
			result.statusCode = -1;

			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// info must not be null; reading its fields here would throw on this background
			// thread.
			params.add(new BasicNameValuePair("shopname", info.shopName));
			params.add(new BasicNameValuePair("username", info.userName));
			params.add(new BasicNameValuePair("phonenum", info.phoneNum));
			// The password is sent as CommonUtils.md5 output lowercased, so the raw password never
			// goes into the form.
			params.add(new BasicNameValuePair("password", CommonUtils.md5(info.password).toLowerCase()));
			final String response = NetUtils.postForm(context,
					String.format("%s/user/api/v1/register/", StorageConfig.baseUrl), params);
			// A null or empty body is reported as 102 without parsing.
			if (TextUtils.isEmpty(response)) {
				result.statusCode = 102;
				listener.onResult(result);
				return;
			}

			try {
				JSONObject object = new JSONObject(response);
				// A successful parse also brings in the server's desc, which handleError shows in
				// preference to the stock message.
				result.parseJson(object);
			} catch (Exception e) {
				// the status code stays -1 when the response can't be parsed
			}

			listener.onResult(result);
		}
	}
}
