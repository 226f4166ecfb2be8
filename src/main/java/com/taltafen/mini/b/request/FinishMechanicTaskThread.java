/*
 * Reports one mechanic task as finished by POSTing its id on a background thread, with
 * MechanicFinishListener receiving the outcome. The listener gets onStart before the request and
 * one onResult after it. The Result begins at status -1, becomes 102 when the body is empty, and
 * is otherwise handed to parseJson. Both callbacks fire on this background thread.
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

public class FinishMechanicTaskThread extends Thread {
    private static final String TAG = FinishMechanicTaskThread.class.getSimpleName();
    private final Context context;
    private final MechanicFinishListener listener;
    private final long taskId;

    public FinishMechanicTaskThread(Context context, MechanicFinishListener listener, long taskId) {
        this.context = context;
        this.listener = listener;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        if (null != listener) {
            listener.onStart();
            Result result = new Result();
            result.statusCode = -1;
            new ArrayList<>();
            ArrayList<NameValuePair> pairs = new ArrayList<>();
            // taskId is converted with String.valueOf because form pairs carry only strings; 7
            // becomes "7".
            pairs.add(new BasicNameValuePair("id", String.valueOf(taskId)));

            String response = NetUtils.postForm(context, String.format("%s/task/api/%s/finish_mechanic_task/", StorageConfig.baseUrl, StorageConfig.apiVersion), pairs);
            // Empty and null bodies are treated alike, and both report 102.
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

    public static interface MechanicFinishListener {
        void onStart();

        void onResult(Result result);
    }
}
