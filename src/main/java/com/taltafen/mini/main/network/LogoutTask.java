/*
 * Calls the v1 logout endpoint with an empty form on its own thread and reports onStart, then
 * onResult with a Result built by Result.parseJson. A null listener means no request.
 */
package com.taltafen.mini.main.network;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class LogoutTask extends Thread {
	private static final String TAG = LogoutTask.class.getSimpleName();
	private final Context context;
	private final LogoutListener listener;

	public interface LogoutListener {
		void onStart();

		void onResult(Result result);
	}

	public LogoutTask(final Context context, final LogoutListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void run() {
		super.run();
		// Both callbacks run on this background thread, not the main thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (listener != null) {
			listener.onStart();

			final Result result = new Result();
			result.statusCode = -1;

			// The request carries no fields; the endpoint is told nothing beyond what
			// NetUtils.postForm adds on its own.
			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			final String response = NetUtils.postForm(context,
					String.format("%s/user/api/v1/logout/", StorageConfig.baseUrl), params);
			// A null or empty body is reported as 102 without parsing.
			if (TextUtils.isEmpty(response)) {
				result.statusCode = 102;
				listener.onResult(result);
				return;
			}

			try {
				JSONObject object = new JSONObject(response);
				// parseJson also copies the server's desc, so a later handleError can toast the
				// server's own message.
				result.parseJson(object);
			} catch (Exception e) {
				// the status code stays -1 when the response can't be parsed
			}

			listener.onResult(result);
		}
	}
}
