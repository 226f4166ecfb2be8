/*
 * Requests the coupon list from the member API on a worker thread with an empty form and decodes
 * the reply with Gson into ResponseQueryCouponList. onStart fires first. onResult then receives
 * status 102 for an empty reply, -200 when decoding fails, or the server's status_code, together
 * with the data, which is null in the first two cases.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryCouponList;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QueryCouponListTask extends Thread {

	private static final String TAG = QueryCouponListTask.class.getSimpleName();

	private final QueryCouponListCallback callback;
	private final Context context;

	public QueryCouponListTask(Context context, QueryCouponListCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void run() {
		// No Runnable was given to the constructor, so this call does nothing.
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String content = NetUtils.postForm(
					context,
					String.format("%s/member/api/%s/query_coupon_list/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			// isEmpty covers both a null and an empty reply.
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				ResponseQueryCouponList data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryCouponList.class);
					// This reads the server's own code, so a successful HTTP exchange can still
					// report an error status.
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}
	}

	public interface QueryCouponListCallback {
		void onStart();

		void onResult(Result result, ResponseQueryCouponList responseQueryCouponList);
	}

}
