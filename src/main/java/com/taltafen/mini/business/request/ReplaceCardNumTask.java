/*
 * Moves a membership from one card number to another by posting both numbers as a form on a
 * background thread. run() calls onStart, sends the two fields through NetUtils.postForm and reads
 * the reply with Gson into ResponseReplaceCardNum. It copies status_code into a Result and calls
 * onResult on the worker thread. With a null callback no request is made.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseReplaceCardNum;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReplaceCardNumTask extends Thread {
    private static final String TAG = ReplaceCardNumTask.class.getSimpleName();

    private final Context context;
    private final ReplaceCardNumCallback callback;
    private String oldCardNum;
    private String newCardNum;

    public ReplaceCardNumTask(Context context, ReplaceCardNumCallback callback,
            String oldCardNum, String newCardNum) {
        super();
        this.context = context;
        this.callback = callback;
        this.oldCardNum = oldCardNum;
        this.newCardNum = newCardNum;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // A null callback skips both the callbacks and the request.
        if (callback != null) {
            callback.onStart();

            Result result = new Result();
            // Always overwritten below, giving 102, -200 or the server's status_code.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The old and new numbers are sent as given; nothing here checks that they differ.
            params.add(new BasicNameValuePair("old_card_num", oldCardNum));
            params.add(new BasicNameValuePair("new_card_num", newCardNum));

            // With apiVersion "v2" the path after baseUrl is /member/api/v2/replace_card_num/.
            String url = String.format("%s/member/api/%s/%s/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion, "replace_card_num");
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102 and a null response.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseReplaceCardNum data = null;
                try {
                    // A Gson failure, or a null result whose getStatus_code throws, gives -200.
                    data = new Gson().fromJson(jsonStr, ResponseReplaceCardNum.class);
                    result.statusCode = data.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, data);
            }
        }
    }

    public interface ReplaceCardNumCallback {
        public void onStart();

        /**
         * Called on the worker thread; the response is null when no body arrived or Gson failed.
         */
        public void onResult(Result result, ResponseReplaceCardNum response);
    }
}
