/*
 * Retrieves the category list from the member API on a worker thread, posting an empty form to a
 * path built from StorageConfig.baseUrl and apiVersion. The reply is decoded with Gson into
 * ResponseQueryCategoryList. onResult is called once with status 102 for an empty reply, -200 when
 * decoding fails, or the server's status_code.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryCategoryList;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QueryCategoryListTask extends Thread {

	private static final String TAG = QueryCategoryListTask.class.getSimpleName();

	private final QueryCategoryListCallback callback;
	private final Context context;

	public QueryCategoryListTask(Context context, QueryCategoryListCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void run() {
		super.run();
		// Lowering the priority keeps this blocking request from slowing the UI thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

			String content = NetUtils.postForm(
					context,
					String.format("%s/member/api/%s/query_category_list/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				// Remains null when Gson throws, so a -200 Result always comes with null data
				// here.
				ResponseQueryCategoryList data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryCategoryList.class);
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				// Called on this worker thread, not on the main thread.
				callback.onResult(result, data);
			}
		}
	}

	public interface QueryCategoryListCallback {
		void onStart();

		void onResult(Result result, ResponseQueryCategoryList responseQueryCategoryList);
	}

}
