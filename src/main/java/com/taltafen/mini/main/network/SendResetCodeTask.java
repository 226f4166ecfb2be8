/*
 * Asks the v1 send_pwd_reset_code endpoint to issue a reset code for a phone number, on its own
 * thread, then reports onStart and onResult with a Result filled by Result.parseJson. A null
 * listener skips the request.
 */
package com.taltafen.mini.main.network;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.RegisterInfo;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendResetCodeTask extends Thread {
	private static final String TAG = SendResetCodeTask.class.getSimpleName();
	private final Context context;
	private final SendResetCodeListener listener;
	private final RegisterInfo info;

	public interface SendResetCodeListener {
		void onStart();

		void onResult(Result result);
	}

	public SendResetCodeTask(final Context context, final SendResetCodeListener listener, final RegisterInfo info) {
		this.context = context;
		this.listener = listener;
		this.info = info;
	}

	@Override
	public void run() {
		super.run();
		// The thread runs at background priority and the callbacks run on it rather than on the
		// main thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (listener != null) {
			listener.onStart();

			final Result result = new Result();
			result.statusCode = -1;

			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only phoneNum is read from info; the other fields may be empty, but info itself must
			// not be null.
			params.add(new BasicNameValuePair("phone_num", info.phoneNum));
			final String response = NetUtils.postForm(context,
					String.format("%s/user/api/v1/send_pwd_reset_code/", StorageConfig.baseUrl), params);
			// A null or empty body gives 102 and no parsing.
			if (TextUtils.isEmpty(response)) {
				result.statusCode = 102;
				listener.onResult(result);
				return;
			}

			try {
				JSONObject object = new JSONObject(response);
				// On success the server's desc is kept on the Result, so handleError can show it.
				result.parseJson(object);
			} catch (Exception e) {
				// the status code stays -1 when the response can't be parsed
			}

			listener.onResult(result);
		}
	}
}
