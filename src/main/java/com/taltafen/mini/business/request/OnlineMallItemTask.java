/*
 * Posts an item id to the member API's online_mall_item endpoint from a background-priority worker
 * thread, then reports through OnlineMallItemCallback. onStart comes before the request and
 * onResult after it, both on this thread. The status comes from Result.parseJson applied to the
 * JSON reply.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OnlineMallItemTask extends Thread {

    private static final String TAG = OnlineMallItemTask.class.getSimpleName();

    private final Context context;
    private final OnlineMallItemCallback callback;

    private final String itemId;

    public OnlineMallItemTask(Context context, OnlineMallItemCallback callback, String itemId) {
        this.context = context;
        this.callback = callback;
        this.itemId = itemId;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // No callback means no request is made.
        if (callback == null) {
            return;
        }

        callback.onStart();
        Result result = new Result();
        result.statusCode = -1;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", itemId));

        String url = String.format("%s/member/api/v1/online_mall_item/", StorageConfig.baseUrl);
        String response = NetUtils.postForm(context, url, params);

        // 102 stands for an empty or null reply.
        if (TextUtils.isEmpty(response)) {
            result.statusCode = 102;
            callback.onResult(result);
        } else {
            // Unparseable JSON is ignored, so the caller sees -1 unless parseJson set a status
            // first.
            try {
                JSONObject json = new JSONObject(response);
                result.parseJson(json);
            } catch (Exception e) {
            }

            callback.onResult(result);
        }
    }


    public interface OnlineMallItemCallback {

        void onStart();

        void onResult(Result result);

    }

}
