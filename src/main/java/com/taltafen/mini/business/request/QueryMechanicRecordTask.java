/*
 * Fetches the maintenance records for a plate number from the member API on a worker thread. run
 * posts platenum, decodes the reply with Gson into ResponseQueryMechanicRecord, and calls onResult
 * once with a Result and the data. The status is 102 with null data for an empty reply, -200 with
 * null data when decoding fails, and otherwise the server's status_code. Callbacks run on this
 * worker thread.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryMechanicRecord;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryMechanicRecordTask extends Thread {

	private static final String TAG = QueryMechanicRecordTask.class.getSimpleName();

	private final Context context;
	private final QueryMechanicRecordCallback callback;
	/**
	 * Sent as the platenum form field without any check or trimming.
	 */
	private String plateNum;

	public QueryMechanicRecordTask(Context context,
			QueryMechanicRecordCallback queryMechanicRecordCallback, String plateNum) {
		this.context = context;
		// Stored as given; a null callback makes run skip the request entirely.
		this.callback = queryMechanicRecordCallback;
		this.plateNum = plateNum;
	}

	@Override
	public void run() {
		super.run();
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		if (null != callback) {
			callback.onStart();
			Result result = new Result();
			result.statusCode = -1;

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("platenum", this.plateNum));
			String content = NetUtils.postForm(
					context,
					String.format("%s/member/api/%s/query_mechanic_record/", StorageConfig.baseUrl,
							StorageConfig.apiVersion), nvps);
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				// Left null if Gson throws, so a -200 Result carries no data.
				ResponseQueryMechanicRecord data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryMechanicRecord.class);
					// A successful decode can still carry an error code from the server, so
					// callers must check this status.
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}

	}

	public interface QueryMechanicRecordCallback {
		void onStart();

		void onResult(Result result, ResponseQueryMechanicRecord responseQueryMechanicRecord);
	}

}
