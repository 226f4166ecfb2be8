/*
 * Fetches one page of orders for a plate number from the order API on a worker thread. run posts
 * platenum and page as form fields to a path versioned by StorageConfig.apiVersion. It then
 * decodes the reply with Gson into ResponseQueryCarOrderList and hands a Result plus the data to
 * onResult. The status is 102 for an empty reply, -200 when decoding fails, and otherwise the
 * server's status_code. Callbacks run on this worker thread.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryCarOrderList;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryCarOrderListTask extends Thread {

	private static final String TAG = QueryCarOrderListTask.class.getSimpleName();

	private final Context context;
	private final QueryCarOrderListCallback callback;

	/**
	 * Not checked here; it is passed to BasicNameValuePair exactly as given.
	 */
	private String plateNum;

	/**
	 * Kept as a string and sent as given; no paging arithmetic happens in this task, so the caller
	 * picks the page value.
	 */
	private String page;

	public QueryCarOrderListTask(Context context, QueryCarOrderListCallback callback,
			String plateNum, String page) {
		this.context = context;
		this.callback = callback;
		this.plateNum = plateNum;
		this.page = page;
	}

	@Override
	public void run() {
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// No callback means nothing is sent at all.
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("platenum", this.plateNum));
			nvps.add(new BasicNameValuePair("page", page));
			String content = NetUtils.postForm(context,
					String.format("%s/order/api/%s/query_car_order_list/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				ResponseQueryCarOrderList data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryCarOrderList.class);
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					// data remains null on this path, so onResult receives -200 with no list.
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}

	}

	public interface QueryCarOrderListCallback {
		void onStart();

		void onResult(Result result, ResponseQueryCarOrderList returnDataQueryCarOrderList);
	}

}
