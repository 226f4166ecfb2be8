/*
 * Fetches the auto card number from the member API on a worker thread. run sends an empty form,
 * decodes the reply with Gson into ResponseQueryAutoCardNum, and passes a Result and the decoded
 * data to onResult. The status follows a fixed ladder: -1 at start, 102 for an empty reply, -200
 * when decoding fails, and otherwise the server's status_code. Both callbacks run on this worker
 * thread.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryAutoCardNum;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QueryAutoCardNumTask extends Thread {

	private static final String TAG = QueryAutoCardNumTask.class.getSimpleName();

	private final QueryAutoCardNumCallback callback;
	private final Context context;

	public QueryAutoCardNumTask(Context context, QueryAutoCardNumCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void run() {
		// The thread was built without a Runnable, so this call does nothing.
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

			String content = NetUtils.postForm(
					context,
					String.format("%s/member/api/%s/query_auto_card_num/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				// Stays null if Gson throws, so onResult can get a -200 Result with null data.
				ResponseQueryAutoCardNum data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryAutoCardNum.class);
					// A null decode, for example from a JSON literal null, throws
					// NullPointerException here, which the catch turns into -200.
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}
	}

	public interface QueryAutoCardNumCallback {
		void onStart();

		void onResult(Result result, ResponseQueryAutoCardNum responseQueryAutoCardNum);
	}

}
