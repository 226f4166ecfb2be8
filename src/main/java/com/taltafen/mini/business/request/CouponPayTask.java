/*
 * Creates a coupon-pay order on a background thread and reports the outcome through
 * CouponPayCallback. run posts the sequence number and the chosen coupon id as a form. It then
 * passes one Result to onResult: status 102 when the reply is empty, otherwise whatever
 * Result.parseJson reads from the JSON body. onStart and onResult are both called on this worker
 * thread, so a caller that updates views must switch threads itself.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.CouponPayParams;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CouponPayTask extends Thread {

	private static final String TAG = CouponPayTask.class.getSimpleName();

	private final CouponPayCallback callback;
	private final Context context;
	/**
	 * Sent as its decimal string; a null Long becomes the text "null" through String.valueOf.
	 */
	private final Long seqnum;
	private final CouponPayParams params;

	public CouponPayTask(Context context, CouponPayCallback callback, Long seqnum,
			CouponPayParams params) {
		this.context = context;
		this.callback = callback;
		this.seqnum = seqnum;
		this.params = params;
	}

	@Override
	public void run() {
		super.run();
		// Background priority keeps the network wait from competing with the UI thread for CPU.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// With no callback, run returns at once and no request is sent.
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			// If building the JSONObject throws, the catch below leaves result untouched, so
			// onResult may still see -1.
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("seqnum", String.valueOf(seqnum)));
			// Only the id of the selected payType is sent; the rest of params is not used here.
			nvps.add(new BasicNameValuePair("recv_coupon_id", String.valueOf(params.payType.id)));
			String content = NetUtils.postForm(context,
					String.format("%s/order/api/v1/add_coupon_pay_order/", StorageConfig.baseUrl),
					nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				// An empty or null reply is reported before any parsing is tried.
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

	public interface CouponPayCallback {
		void onStart();

		void onResult(Result result);
	}

}
