/*
 * Loads mall items filtered by an integer status from the member API on a worker thread. run sends
 * the status as the stat form field, decodes the reply with Gson into ResponseQueryMallItemList,
 * and calls onResult once with a Result and the data. The status is 102 for an empty reply, -200
 * when decoding fails, and otherwise the server's status_code.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryMallItemList;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryMallItemListTask extends Thread {

	private static final String TAG = QueryMallItemListTask.class.getSimpleName();

	private final QueryMallItemListCallback callback;
	private final Context context;
	/**
	 * An int, so it is always sent as a decimal string, for example 2 becomes "2" and -1 becomes
	 * "-1".
	 */
	private int status;

	public QueryMallItemListTask(Context context, QueryMallItemListCallback callback, int status) {
		this.context = context;
		this.callback = callback;
		this.status = status;
	}

	@Override
	public void run() {
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// No callback means no request is sent.
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("stat", String.valueOf(status)));

			String content = NetUtils.postForm(
					context,
					String.format("%s/member/api/%s/query_mall_item_list/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				// null on the -200 path, so callers must check it before reading any items.
				ResponseQueryMallItemList data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryMallItemList.class);
					// A null decode throws NullPointerException here and is reported as -200.
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}
	}

	public interface QueryMallItemListCallback {
		void onStart();

		void onResult(Result result, ResponseQueryMallItemList responseQueryMallItemList);
	}

}
