/*
 * Asks the server on a background thread whether a plate number is bound, and reports through
 * PlateBindListener. The caller builds the thread with a context, listener and plate number and
 * starts it. run() calls onStart, posts plate_num as a form field, then calls onResult once with a
 * Result. Both callbacks run on this background thread, so a listener that touches views has to
 * move that work to the main thread.
 */
package com.taltafen.mini.b.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

public class CheckPlateBindThread extends Thread {
    private static final String TAG = CheckPlateBindThread.class.getSimpleName();
    private final Context context;
    private final PlateBindListener listener;
    private String plateNum;

    public CheckPlateBindThread(Context context, PlateBindListener listener, String plateNum) {
        this.context = context;
        this.listener = listener;
        this.plateNum = plateNum;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // A null listener skips the request entirely, so nothing is sent.
        if (null != listener) {
            listener.onStart();
            Result result = new Result();
            result.statusCode = -1;
            ArrayList<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("plate_num", plateNum));
            String response = NetUtils.postForm(context, String.format("%s/task/api/%s/query_if_plate_bind_wechat/", StorageConfig.baseUrl, StorageConfig.apiVersion), pairs);
            // A null or empty body is reported as status 102 without any parsing.
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                listener.onResult(result);
            } else {
                try {
                    JSONObject obj = new JSONObject(response);
                    result.parseJson(obj);
                } catch (Exception ex) {
                }
                listener.onResult(result);
            }
        }
    }

    public static interface PlateBindListener {
        void onStart();

        void onResult(Result result);
    }
}
