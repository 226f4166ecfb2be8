/*
 * Fetches the details of one coupon from the member API on a worker thread. run posts the coupon
 * id in the id field, decodes the reply with Gson into ResponseQueryCouponDetail, and then calls
 * onResult once with a Result and the data. An empty reply gives status 102 with null data, a
 * decoding failure gives -200, and otherwise the server's status_code is used. onStart always
 * comes before onResult.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryCouponDetail;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryCouponDetailTask extends Thread {

	private static final String TAG = QueryCouponDetailTask.class.getSimpleName();

	private final Context context;
	private final QueryCouponDetailCallback callback;
	/**
	 * Sent under the form name id, not couponId; it is not checked, so null or blank values reach
	 * the server as given.
	 */
	private String couponId;

	public QueryCouponDetailTask(Context context, QueryCouponDetailCallback callback,
			String couponId) {
		this.context = context;
		this.callback = callback;
		this.couponId = couponId;
	}

	@Override
	public void run() {
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// Without a callback nothing is sent, since there would be nowhere to deliver the result.
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("id", this.couponId));
			String content = NetUtils.postForm(
					context,
					String.format("%s/member/api/%s/query_coupon_detail/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				ResponseQueryCouponDetail data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryCouponDetail.class);
					// A null decode throws NullPointerException here and ends up as -200.
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}

	}

	public interface QueryCouponDetailCallback {
		void onStart();

		void onResult(Result result, ResponseQueryCouponDetail responseQueryCouponDetail);
	}

}
