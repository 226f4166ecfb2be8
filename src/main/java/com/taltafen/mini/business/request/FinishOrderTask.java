/*
 * Posts a CarOrderItem's seqnum to the order API's finish_order endpoint from a
 * background-priority thread. It reports through FinishOrderCallback, whose onStart comes before
 * the request and whose onResult comes after it, both on the same worker thread. The status comes
 * from Result.parseJson on the JSON reply.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Worker thread that finishes an order by posting its seqnum.
 */
public class FinishOrderTask extends Thread {

    private static final String TAG = FinishOrderTask.class.getSimpleName();

    private final Context context;
    private final FinishOrderCallback callback;

    private final CarOrderItem order;

    public FinishOrderTask(Context context, FinishOrderCallback callback, CarOrderItem order) {
        this.context = context;
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Without a callback the task ends at once and nothing is posted.
        if (callback == null) {
            return;
        }

        callback.onStart();
        Result result = new Result();
        result.statusCode = -1;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // order must be non-null; only its seqnum is sent.
        params.add(new BasicNameValuePair("seqnum", String.valueOf(order.seqnum)));

        String url = String.format("%s/order/api/v1/finish_order/", StorageConfig.baseUrl);
        String response = NetUtils.postForm(context, url, params);

        // Empty or null replies become status 102.
        if (TextUtils.isEmpty(response)) {
            result.statusCode = 102;
            callback.onResult(result);
        } else {
            // A JSON parse failure is dropped, leaving status -1 unless parseJson had already
            // changed it, and onResult is still called.
            try {
                JSONObject json = new JSONObject(response);
                result.parseJson(json);
            } catch (Exception e) {
            }

            callback.onResult(result);
        }
    }


    public interface FinishOrderCallback {

        void onStart();

        void onResult(Result result);

    }

}
