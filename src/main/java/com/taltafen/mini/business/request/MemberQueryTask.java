/*
 * Looks up one member by card number on a worker thread. It posts card_num to a query_member path
 * that includes StorageConfig.apiVersion and maps the reply with Gson onto ResponseQueryMember.
 * The Callback receives onStart, then onResult with a Result whose statusCode is copied from the
 * parsed body.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryMember;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MemberQueryTask extends Thread {

    private static final String TAG = MemberQueryTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private String cardNum;

    public MemberQueryTask(Context context, Callback callback, String cardNum) {
        this.context = context;
        this.callback = callback;
        this.cardNum = cardNum;
    }

    @Override
    public void run() {
        super.run();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("card_num", cardNum));
            String url = String.format("%s/member/api/%s/query_member/", StorageConfig.baseUrl, StorageConfig.apiVersion);
            String response = NetUtils.postForm(context, url, nameValuePairs);
            // An empty reply yields status 102 and a null response object.
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseQueryMember responseQueryMember = null;
                // If fromJson throws, or returns null so that getStatus_code throws, the status
                // becomes -200 and the callback gets a null response. A parsed body's own status
                // code is passed through unchanged, so the caller has to check it for success.
                try {
                    responseQueryMember = new Gson().fromJson(response, ResponseQueryMember.class);
                    result.statusCode = responseQueryMember.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, responseQueryMember);
            }
        }
    }

    public interface Callback {

        public void onStart();

        public void onResult(Result result, ResponseQueryMember responseQueryMember);
    }
}
