/*
 * Sends phone and password as a form to the v1 login endpoint on its own thread and reports
 * onStart, then onResult with a Result and the parsed ResponseLogin. Nothing runs when the
 * listener is null.
 */
package com.taltafen.mini.main.network;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseLogin;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginTask extends Thread {
	private static final String TAG = LoginTask.class.getSimpleName();
	private final Context context;
	private final LoginListener listener;
	private final String phone;
	private final String password;

	public interface LoginListener {
		void onStart();

		void onResult(Result result, ResponseLogin responseLogin);
	}

	public LoginTask(final Context context, final LoginListener listener,
	                 final String phone, final String password) {
		this.context = context;
		this.listener = listener;
		this.phone = phone;
		this.password = password;
	}

	@Override
	public void run() {
		super.run();
		// Callbacks are made on this background thread, so listeners must post to the main thread
		// before updating views.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (listener != null) {
			listener.onStart();

			final Result result = new Result();
			// Every later path overwrites this: 102 for no body, the server status_code, or -200.
			result.statusCode = -1;
			ResponseLogin responseLogin = null;
			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phonenum", phone));
			// The password goes into the form exactly as passed in; this task does not hash it.
			params.add(new BasicNameValuePair("password", password));
			final String response = NetUtils.postForm(context,
					String.format("%s/user/api/v1/login/", StorageConfig.baseUrl), params);
			// Null or empty body: report 102 with a null ResponseLogin and stop.
			if (TextUtils.isEmpty(response)) {
				result.statusCode = 102;
				listener.onResult(result, responseLogin);
				return;
			}

			try {
				responseLogin = new Gson().fromJson(response, ResponseLogin.class);
				result.statusCode = responseLogin.getStatus_code();
			} catch (Exception e) {
				// Covers malformed JSON and a body that parses to null, so the listener sees -200
				// and possibly a null ResponseLogin.
				result.statusCode = -200;
			}

			listener.onResult(result, responseLogin);
		}
	}
}
