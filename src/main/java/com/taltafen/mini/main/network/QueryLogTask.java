/*
 * Fetches one page of the system log from the query_system_log endpoint on its own thread,
 * reporting onStart and then onResult with a Result and the parsed ResponseQueryLog. Nothing
 * happens when the listener is null.
 */
package com.taltafen.mini.main.network;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryLog;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryLogTask extends Thread {
	private static final String TAG = QueryLogTask.class.getSimpleName();
	private final Context context;
	private final QueryLogListener listener;
	private final int page;

	public interface QueryLogListener {
		void onResult(Result result, ResponseQueryLog responseQueryLog);

		void onStart();
	}

	public QueryLogTask(final Context context, final QueryLogListener listener, final int page) {
		this.context = context;
		this.listener = listener;
		this.page = page;
	}

	@Override
	public void run() {
		super.run();
		// The thread runs at background priority and both callbacks are made on it, not on the
		// main thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (listener != null) {
			listener.onStart();

			final Result result = new Result();
			ResponseQueryLog responseQueryLog = null;
			// Always overwritten below with 102, the server status_code or -200.
			result.statusCode = -1;

			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// The page number is sent as its decimal text, e.g. 3 → "3"; no range check is made
			// here.
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			final String response = NetUtils.postForm(context, String.format("%s/user/api/%s/query_system_log/",
					StorageConfig.baseUrl, StorageConfig.apiVersion), params);
			// A null or empty body gives 102 and a null ResponseQueryLog.
			if (TextUtils.isEmpty(response)) {
				result.statusCode = 102;
				listener.onResult(result, responseQueryLog);
				return;
			}

			try {
				responseQueryLog = new Gson().fromJson(response, ResponseQueryLog.class);
				result.statusCode = responseQueryLog.getStatus_code();
			} catch (Exception e) {
				// Malformed JSON or a body that Gson turns into null ends here as -200.
				result.statusCode = -200;
			}

			listener.onResult(result, responseQueryLog);
		}
	}
}
