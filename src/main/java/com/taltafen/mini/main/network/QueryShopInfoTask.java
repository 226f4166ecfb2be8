/*
 * Requests the current shop's details from the query_shop_info endpoint with an empty form on its
 * own thread, then reports onStart and onResult with a Result and the parsed
 * ResponseQueryShopInfo. A null listener means no request is sent.
 */
package com.taltafen.mini.main.network;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryShopInfo;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QueryShopInfoTask extends Thread {
	private static final String TAG = QueryShopInfoTask.class.getSimpleName();
	private final Context context;
	private final QueryShopInfoListener listener;

	public interface QueryShopInfoListener {
		void onStart();

		void onResult(Result result, ResponseQueryShopInfo responseQueryShopInfo);
	}

	public QueryShopInfoTask(final Context context, final QueryShopInfoListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void run() {
		super.run();
		// Background priority for this thread; the callbacks run here too, so listeners must hand
		// results to the main thread themselves.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (listener != null) {
			listener.onStart();

			final Result result = new Result();
			ResponseQueryShopInfo responseQueryShopInfo = null;
			// Replaced on each later path by 102, the server status or -200.
			result.statusCode = -1;

			// No fields are sent; the shop is not named in the form.
			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			final String response = NetUtils.postForm(context, String.format("%s/user/api/%s/query_shop_info/",
					StorageConfig.baseUrl, StorageConfig.apiVersion), params);
			// An empty or null body is reported as 102 with a null response object.
			if (TextUtils.isEmpty(response)) {
				result.statusCode = 102;
				listener.onResult(result, responseQueryShopInfo);
				return;
			}

			try {
				responseQueryShopInfo = new Gson().fromJson(response, ResponseQueryShopInfo.class);
				result.statusCode = responseQueryShopInfo.getStatus_code();
			} catch (Exception e) {
				// Covers malformed JSON and Gson returning null, so the status read fails and -200
				// is reported.
				result.statusCode = -200;
			}

			listener.onResult(result, responseQueryShopInfo);
		}
	}
}
