/*
 * Fetches the per-type task counts on a background thread and passes them to TaskCountListener as
 * a TaskCount. run() calls onStart, posts an empty form and parses the reply into a Result. On
 * status 200 it fills the TaskCount from the task_count object, and onResult follows once on this
 * thread.
 */
package com.taltafen.mini.b.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.b.model.TaskCount;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

public class QueryTaskCountThread extends Thread {
    private static final String TAG = QueryTaskCountThread.class.getSimpleName();
    private final Context context;
    private final TaskCountListener listener;

    public QueryTaskCountThread(Context context, TaskCountListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        if (null != listener) {
            listener.onStart();
            Result result = new Result();
            result.statusCode = -1;
            // A new TaskCount has all counts at 0, which is what the listener sees on the 102 path
            // or with any non-200 status.
            TaskCount taskCount = new TaskCount();
            ArrayList<NameValuePair> pairs = new ArrayList<>();
            String response = NetUtils.postForm(context, String.format("%s/task/api/%s/query_task_count/", StorageConfig.baseUrl, StorageConfig.apiVersion), pairs);
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                listener.onResult(result, taskCount);
            } else {
                try {
                    JSONObject obj = new JSONObject(response);
                    result.parseJson(obj);
                    if (result.statusCode == 200) {
                        taskCount.fromJson(obj.getJSONObject("task_count"));
                    }
                } catch (Exception ex) {
                    // Keys are read in order, so a missing mechanic_task leaves projectCycleTask
                    // already set while the status becomes -1.
                    result.statusCode = -1;
                }
                listener.onResult(result, taskCount);
            }
        }
    }

    public static interface TaskCountListener {
        void onStart();

        void onResult(Result result, TaskCount taskCount);
    }
}
