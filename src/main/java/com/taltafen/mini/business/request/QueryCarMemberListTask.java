/*
 * Requests the list of car members on a worker thread and decodes the reply with Gson into
 * ResponseQueryCarMemberList. The form sent is empty. onStart is called first, and then onResult
 * is called once with a Result whose status is 102 for an empty reply, -200 when decoding fails,
 * or the server's status_code.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryCarMemberList;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QueryCarMemberListTask extends Thread {

	private static final String TAG = QueryCarMemberListTask.class.getSimpleName();

	private final Context context;
	private final QueryCarMemberListCallback callback;

	public QueryCarMemberListTask(Context context, QueryCarMemberListCallback callback) {
		this.context = context;
		this.callback = callback;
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

			// Unlike most sibling tasks, the path fixes v1 instead of using
			// StorageConfig.apiVersion, so changing apiVersion does not move this endpoint.
			String content = NetUtils.postForm(context,
					String.format("%s/member/api/v1/query_car_member_list/", StorageConfig.baseUrl),
					nvps);

			// TextUtils.isEmpty treats null and "" alike, so both become status 102 with null
			// data.
			if (TextUtils.isEmpty(content)) {
				result.statusCode = 102;
				callback.onResult(result, null);
			} else {
				ResponseQueryCarMemberList data = null;
				try {
					Gson gson = new Gson();
					data = gson.fromJson(content, ResponseQueryCarMemberList.class);
					// A null decode throws NullPointerException here and is reported as -200.
					result.statusCode = data.getStatus_code();
				} catch (Exception e) {
					result.statusCode = -200;
				}
				callback.onResult(result, data);
			}
		}
	}

	/**
	 * The interface declares onResult before onStart, but run always calls onStart first.
	 */
	public interface QueryCarMemberListCallback {

		void onResult(Result result, ResponseQueryCarMemberList responseQueryCarMemberList);

		void onStart();

	}

}
