/*
 * Posts contact details and feedback text as a form to the user API add_feedback endpoint on its
 * own thread. The listener hears onStart, then onResult with a Result and the parsed
 * ResponseFeedback, which is null when no usable body came back. With a null listener no request
 * is made at all.
 */
package com.taltafen.mini.main.network;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseFeedback;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackTask extends Thread {
	private static final String TAG = FeedbackTask.class.getSimpleName();
	private final Context context;
	private final FeedbackListener listener;
	private final String contacts;
	private final String feedback;

	public interface FeedbackListener {
		void onStart();

		void onResult(Result result, ResponseFeedback responseFeedback);
	}

	public FeedbackTask(final Context context, final FeedbackListener listener,
						final String contacts, final String feedback) {
		this.context = context;
		this.listener = listener;
		this.contacts = contacts;
		this.feedback = feedback;
	}

	@Override
	public void run() {
		super.run();
		// Lowers the priority of the thread running this method; both callbacks also run on that
		// thread, not the main thread, so listeners must switch threads before touching views.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (listener != null) {
			listener.onStart();

			final Result result = new Result();
			ResponseFeedback responseFeedback = null;
			// -1 means no status yet; each path below replaces it with 102, the server value or
			// -200.
			result.statusCode = -1;

			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("contacts", contacts));
			params.add(new BasicNameValuePair("feedback", feedback));
			// The path takes its version segment from StorageConfig.apiVersion.
			final String response = NetUtils.postForm(context, String.format("%s/user/api/%s/add_feedback/",
					StorageConfig.baseUrl, StorageConfig.apiVersion), params);
			// An empty or null body becomes status 102 with a null response object and skips
			// parsing.
			if (TextUtils.isEmpty(response)) {
				result.statusCode = 102;
				listener.onResult(result, responseFeedback);
				return;
			}

			try {
				// A malformed body, or a null-literal body that makes Gson return null so
				// getStatus_code throws, is caught below and reported as -200.
				responseFeedback = new Gson().fromJson(response, ResponseFeedback.class);
				result.statusCode = responseFeedback.getStatus_code();
			} catch (Exception e) {
				result.statusCode = -200;
			}

			listener.onResult(result, responseFeedback);
		}
	}
}
