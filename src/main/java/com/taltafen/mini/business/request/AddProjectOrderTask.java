/*
 * Adds one project line to an order by posting the order's sequence number and the project's name,
 * count and price on a background thread. run() calls onStart and posts through NetUtils.postForm.
 * It fills a Result from the JSON reply via Result.parseJson and calls onResult. Both callbacks
 * run on the worker thread, and a null callback skips the request.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.ParcelItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddProjectOrderTask extends Thread {
    private static final String TAG = AddProjectOrderTask.class.getSimpleName();

    private final Context context;
    private final AddProjectOrderCallback callback;
    /**
     * Boxed, so a null seqNum is sent as the text "null" through the Object overload of
     * String.valueOf.
     */
    private final Long seqNum;
    private final ParcelItem project;

    public AddProjectOrderTask(Context context, AddProjectOrderCallback callback, Long seqNum,
            ParcelItem project) {
        super();
        this.context = context;
        this.callback = callback;
        this.seqNum = seqNum;
        this.project = project;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if (callback != null) {
            // onStart fires before the parameters are read, so a null project makes run() throw
            // after onStart without any onResult.
            callback.onStart();

            Result result = new Result();
            // Left at -1 when the reply is not valid JSON, since parseJson is then never called.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("seqnum", String.valueOf(seqNum)));
            // project and project.project must be non-null. A null name is sent as the text "null".
            params.add(new BasicNameValuePair("name", String.valueOf(project.project.name)));
            params.add(new BasicNameValuePair("count", String.valueOf(project.count)));
            params.add(new BasicNameValuePair("price", String.valueOf(project.price)));
            // Fixed at v1 under /order rather than /member. It is appended straight after baseUrl,
            // so a trailing slash on baseUrl would give a double slash.
            String path = "/order/api/v1/add_project_order/";
            String url = String.format("%s%s", StorageConfig.baseUrl, path);
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102 without any parsing.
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

    public interface AddProjectOrderCallback {
        public void onStart();

        public void onResult(Result result);
    }
}
