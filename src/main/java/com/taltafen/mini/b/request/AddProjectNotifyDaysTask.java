/*
 * Background thread that posts a project name and a cycle in days to the add_project_notify_days
 * endpoint and reports the parsed Result through a Callback. run calls onStart, builds the form,
 * posts it, and then calls onResult exactly once. Both callbacks run on the thread that executes
 * run, not on the UI thread, so a listener that updates views must switch threads itself.
 */
package com.taltafen.mini.b.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddProjectNotifyDaysTask extends Thread {
    private static final String TAG = AddProjectNotifyDaysTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private String name;
    private int cycle;

    public AddProjectNotifyDaysTask(Context context, Callback callback, String name, int cycle) {
        this.context = context;
        this.callback = callback;
        this.cycle = cycle;
        this.name = name;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // With no callback, no request is sent at all.
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            // -1 remains if the body is not valid JSON or parseJson throws. An empty or null body
            // is reported separately as 102 and skips parsing.
            result.statusCode = -1;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("name", name));
            nameValuePairs.add(new BasicNameValuePair("cycle", String.valueOf(cycle)));

            // The URL combines StorageConfig.baseUrl and apiVersion with the fixed endpoint path,
            // and ends in a slash.
            String postResult = NetUtils.postForm(context, String.format("%s/task/api/%s/add_project_notify_days/",
                    StorageConfig.baseUrl, StorageConfig.apiVersion), nameValuePairs);

            if (TextUtils.isEmpty(postResult)) {
                result.statusCode = 102;
                callback.onResult(result);
                return;
            }

            try {
                JSONObject json = new JSONObject(postResult);
                result.parseJson(json);
            } catch (Exception e) {
                // ignore exceptions here
            }
            callback.onResult(result);
        }
    }

    public interface Callback {
        void onStart();

        void onResult(Result result);
    }
}
