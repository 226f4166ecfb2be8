/*
 * Fetches a member list with an empty form post to a path that includes StorageConfig.apiVersion,
 * on a worker thread, and passes the Gson-mapped ResponseQueryWeChatMemberList to the callback.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryWeChatMemberList;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class WeChatMemberListTask extends Thread {

    private static final String TAG = WeChatMemberListTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    public WeChatMemberListTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;

            // No form fields are sent, so there is no paging or filter parameter.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            String url = String.format("%s/member/api/%s/query_wechatmember_list/", StorageConfig.baseUrl, StorageConfig.apiVersion);
            String response = NetUtils.postForm(context, url, nameValuePairs);
            // An empty reply gives status 102 and a null response.
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseQueryWeChatMemberList responseQueryWeChatMemberList = null;
                // The status is copied from the body unchanged. When fromJson throws, or returns
                // null so that getStatus_code throws, it becomes -200 and the callback gets null.
                try {
                    responseQueryWeChatMemberList = new Gson().fromJson(response, ResponseQueryWeChatMemberList.class);
                    result.statusCode = responseQueryWeChatMemberList.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, responseQueryWeChatMemberList);
            }
        }
    }

    /**
     * Both methods run on the task's own thread, so view updates have to be handed to the main
     * thread.
     */
    public interface Callback {

        public void onStart();
        public void onResult(Result result, ResponseQueryWeChatMemberList responseQueryWeChatMemberList);
    }
}
