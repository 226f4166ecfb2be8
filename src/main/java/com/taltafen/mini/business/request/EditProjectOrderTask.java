/*
 * Sends a ParcelItem's id, count and price as a form post to the project-order edit endpoint from
 * a background-priority worker thread, and reports the outcome through EditProjectOrderCallback.
 * onStart runs before the request and onResult after it, both on this worker thread. The status
 * that reaches the callback comes from Result.parseJson applied to the JSON reply.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.ParcelItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditProjectOrderTask extends Thread {

    private static final String TAG = EditProjectOrderTask.class.getSimpleName();

    private final Context context;
    private final EditProjectOrderCallback callback;

    private final ParcelItem order;

    public EditProjectOrderTask(Context context, EditProjectOrderCallback callback, ParcelItem order) {
        this.context = context;
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // With no callback, no request is made and the thread just ends.
        if (callback == null) {
            return;
        }

        callback.onStart();
        Result result = new Result();
        result.statusCode = -1;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // order must be non-null; its three fields are sent as their String.valueOf text.
        params.add(new BasicNameValuePair("id", String.valueOf(order.id)));
        params.add(new BasicNameValuePair("count", String.valueOf(order.count)));
        params.add(new BasicNameValuePair("price", String.valueOf(order.price)));

        String url = String.format("%s/order/api/v1/edit_project_order/", StorageConfig.baseUrl);
        String response = NetUtils.postForm(context, url, params);

        // An empty or null reply is reported as status 102.
        if (TextUtils.isEmpty(response)) {
            result.statusCode = 102;
            callback.onResult(result);
        } else {
            // A reply that is not valid JSON is swallowed here. onResult still fires, with the
            // status left at -1 unless parseJson had already changed it.
            try {
                JSONObject json = new JSONObject(response);
                result.parseJson(json);
            } catch (Exception e) {
            }

            callback.onResult(result);
        }
    }


    public interface EditProjectOrderCallback {

        void onStart();

        void onResult(Result result);

    }

}
