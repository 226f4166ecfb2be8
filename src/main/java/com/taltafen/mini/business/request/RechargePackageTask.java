/*
 * Submits a package recharge for a member card to the member API on a worker thread. run copies
 * six PayOrder fields into form pairs, posts them, and passes one Result to onResult. The status
 * is 102 when the reply is empty; otherwise it is whatever Result.parseJson reads from the JSON
 * body. onStart always precedes onResult, and both run on this worker thread.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.PayOrder;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RechargePackageTask extends Thread {

	private static final String TAG = RechargePackageTask.class.getSimpleName();

	private final RechargePackageCallback callback;
	private final Context context;
	/**
	 * Every field sent comes from this object, so it must be non-null before the thread starts.
	 */
	private final PayOrder params;

	public RechargePackageTask(Context context, RechargePackageCallback callback, PayOrder params) {
		this.context = context;
		this.callback = callback;
		this.params = params;
	}

	@Override
	public void run() {
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// With no callback, run returns at once and no recharge is sent.
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			// If building the JSONObject throws, the catch below leaves result untouched, so
			// onResult may still see -1.
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// A null memberCardNum is handed to BasicNameValuePair as is, since it does not go
			// through String.valueOf.
			nvps.add(new BasicNameValuePair("card_num", params.memberCardNum));
			nvps.add(new BasicNameValuePair("id", String.valueOf(params.id)));
			// Numeric fields go through String.valueOf. memberCardNum and expireDate are sent exactly as
			// stored.
			nvps.add(new BasicNameValuePair("pay_type_id", String.valueOf(params.payTypeId)));
			nvps.add(new BasicNameValuePair("pay_type_raw_id", String.valueOf(params.payTypeRawId)));
			nvps.add(new BasicNameValuePair("price", String.valueOf(params.price)));
			nvps.add(new BasicNameValuePair("expire_dt", params.expireDate));
			String content = NetUtils.postForm(
					context,
					String.format("%s/member/api/%s/recharge_package/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			// An empty or null reply is reported as 102 before any parsing is tried.
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result);
			} else {
				try {
					JSONObject dataJson = new JSONObject(content);
					result.parseJson(dataJson);
				} catch (Exception e) {
				}
				callback.onResult(result);
			}
		}
	}

	public interface RechargePackageCallback {
		void onStart();

		void onResult(Result result);
	}

}
