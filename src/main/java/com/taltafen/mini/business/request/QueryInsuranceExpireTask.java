/*
 * Asks the member API on a worker thread for insurance that expires within a date range, sending
 * start_dt and end_dt as form fields. The reply is decoded with Gson into
 * ResponseQueryInsuranceExpire and delivered to onResult with a Result. The status is 102 for an
 * empty reply, -200 when decoding fails, and otherwise the server's status_code. onStart always
 * precedes onResult.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryInsuranceExpire;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryInsuranceExpireTask extends Thread {

	private static final String TAG = QueryInsuranceExpireTask.class.getSimpleName();

	private final Context context;
	private final QueryInsuranceExpireCallback callback;
	/**
	 * Sent as start_dt exactly as given; this task does not parse dates or check that start comes
	 * before end.
	 */
	private String startDate;
	/**
	 * Sent as end_dt exactly as given.
	 */
	private String endDate;

	public QueryInsuranceExpireTask(Context context, QueryInsuranceExpireCallback callback,
			String startDate, String endDate) {
		this.context = context;
		this.callback = callback;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	public void run() {
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// If the callback is null, run returns without contacting the server.
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("start_dt", this.startDate));
			nvps.add(new BasicNameValuePair("end_dt", this.endDate));
			String content = NetUtils.postForm(
					context,
					String.format("%s/member/api/%s/query_insurance_expire/",
							StorageConfig.baseUrl, StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				// Stays null if decoding throws, so a -200 Result comes with null data.
				ResponseQueryInsuranceExpire data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryInsuranceExpire.class);
					// Reading the status from a null decode throws NullPointerException, which the
					// catch maps to -200.
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}
	}

	public interface QueryInsuranceExpireCallback {
		void onStart();

		void onResult(Result result, ResponseQueryInsuranceExpire responseQueryInsuranceExpire);
	}

}
