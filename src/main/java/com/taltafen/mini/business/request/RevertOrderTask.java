/*
 * Runs the revert request on a background thread and reports through RevertOrderCallback. The
 * caller supplies a CarOrderItem and starts the task. run() calls onStart, posts through
 * NetUtils.postForm and lets Result.parseJson fill the result from the JSON body. It then calls
 * onResult, with both callbacks on the worker thread. A null callback means nothing is sent.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Posts an order's seqnum to revert_order. The reply is read into Result only, with no typed
 * response object.
 */
public class RevertOrderTask extends Thread {
    private static final String TAG = RevertOrderTask.class.getSimpleName();

    private final Context context;
    private final RevertOrderCallback callback;
    /**
     * Only seqnum is read, so a null order makes run() throw after onStart, with no onResult.
     */
    private final CarOrderItem order;

    public RevertOrderTask(Context context, RevertOrderCallback callback, CarOrderItem order) {
        super();
        this.context = context;
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Without a callback the request itself is skipped.
        if (callback != null) {
            callback.onStart();

            Result result = new Result();
            // Reaches onResult unchanged when the reply is present but is not valid JSON.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // seqnum goes through String.valueOf, so a null boxed value would be sent as "null".
            params.add(new BasicNameValuePair("seqnum", String.valueOf(order.seqnum)));

            // Fixed v1 path under /order, joined to baseUrl with no separator added.
            String path = "/order/api/v1/revert_order/";
            String url = String.format("%s%s", StorageConfig.baseUrl, path);
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102 without parsing.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result);
            } else {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    result.parseJson(json);
                } catch (Exception e) {

                }
                callback.onResult(result);
            }
        }
    }

    public interface RevertOrderCallback {
        public void onStart();

        public void onResult(Result result);
    }
}
