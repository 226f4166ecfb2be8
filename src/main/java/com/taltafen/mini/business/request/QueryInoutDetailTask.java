/*
 * Fetches in/out detail records from the user API on a worker thread, posting one timestamp field.
 * The reply is decoded with Gson into ResponseQueryInoutDetail, and onResult receives a Result
 * plus the data. The status is 102 for an empty reply, -200 when decoding fails, and otherwise the
 * server's status_code. Both callbacks run on this worker thread.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryInoutDetail;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryInoutDetailTask extends Thread {

	private static final String TAG = QueryInoutDetailTask.class.getSimpleName();

	private final Context context;
	private final QueryInoutDetailCallback callback;
	/**
	 * Passed through as the timestamp form field without parsing, so its format is whatever the
	 * caller supplies.
	 */
	private String timestamp;

	public QueryInoutDetailTask(Context context, QueryInoutDetailCallback callback, String timestamp) {
		this.context = context;
		this.callback = callback;
		this.timestamp = timestamp;
	}

	@Override
	public void run() {
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("timestamp", this.timestamp));
			// Unlike most sibling tasks, this one targets the user API path rather than member.
			String content = NetUtils.postForm(
					context,
					String.format("%s/user/api/%s/query_inout_detail/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				// Left null when Gson throws, so a -200 Result comes with null data.
				ResponseQueryInoutDetail data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryInoutDetail.class);
					// A null decode throws NullPointerException here, which the catch maps to
					// -200.
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}
	}

	public interface QueryInoutDetailCallback {
		void onStart();

		void onResult(Result result, ResponseQueryInoutDetail responseQueryInoutDetail);
	}

}
