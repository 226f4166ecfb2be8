/*
 * Looks up one car by plate number through the member API on a worker thread and decodes the reply
 * with Gson into ResponseQueryCar. run calls onStart, posts platenum, and then calls onResult once
 * with a Result and the data. The status is 102 for an empty reply, -200 when decoding fails, and
 * otherwise the server's status_code.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryCar;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryCarTask extends Thread {

	private static final String TAG = QueryCarTask.class.getSimpleName();

	private final Context context;
	private final QueryCarCallback callback;
	/**
	 * Sent as the platenum form field without any check or trimming.
	 */
	private String plateNum;

	public QueryCarTask(Context context, QueryCarCallback callback, String plateNum) {
		this.context = context;
		this.callback = callback;
		this.plateNum = plateNum;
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
			nvps.add(new BasicNameValuePair("platenum", this.plateNum));
			String content = NetUtils.postForm(
					context,
					String.format("%s/member/api/%s/query_car/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				// An empty reply gives null data, unlike the decoding-failure path below.
				callback.onResult(result, null);
			} else {
				// Pre-made so that, if fromJson throws, onResult receives this empty
				// ResponseQueryCar with -200 instead of null. If fromJson returns null, data
				// becomes null and the NullPointerException on the next step still yields -200
				// with null data.
				ResponseQueryCar data = new ResponseQueryCar();
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryCar.class);
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}

	}

	public interface QueryCarCallback {
		void onStart();

		void onResult(Result result, ResponseQueryCar byself);
	}

}
