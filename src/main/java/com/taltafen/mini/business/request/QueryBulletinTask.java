/*
 * Loads the bulletin from the boss API on a worker thread and decodes the reply with Gson into
 * ResponseQueryBulletin. run calls onStart, posts an empty form to a URL built from
 * StorageConfig.baseUrl and apiVersion, and then calls onResult once with a Result and the data.
 * An empty reply yields status 102 with null data, and a decoding failure yields -200.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryBulletin;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QueryBulletinTask extends Thread {

	private static final String TAG = QueryBulletinTask.class.getSimpleName();

	private final QueryBulletinCallback callback;
	private final Context context;

	public QueryBulletinTask(Context context, QueryBulletinCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void run() {
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// With no callback, run returns at once and no request is made.
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

			String content = NetUtils.postForm(
					context,
					String.format("%s/boss/api/%s/get_bulletin/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				ResponseQueryBulletin data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryBulletin.class);
					// On success the Result takes the server's own status_code, which may itself
					// mark an error the caller must check.
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					// data may be null here, so callers must check it before use whenever the
					// status is -200.
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}
	}

	public interface QueryBulletinCallback {
		void onStart();

		void onResult(Result result, ResponseQueryBulletin responseQueryBulletin);
	}

}
