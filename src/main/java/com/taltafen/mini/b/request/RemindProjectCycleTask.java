/*
 * Background thread that sends a remind request for a project cycle task to the
 * remind_project_cycle_task endpoint and reports the parsed Result through a Callback. The form
 * carries the expiry as a yyyy/MM/dd date, plus the plate number, title, remark, task id and
 * remind project. run calls onStart and then onResult once, both on the thread executing run.
 * Nothing is sent when the callback is null.
 */
package com.taltafen.mini.b.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.b.model.ProjectCycleTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RemindProjectCycleTask extends Thread {
    private static final String TAG = RemindProjectCycleTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private ProjectCycleTask task;
    private String title;
    private String remark;
    /**
     * The pattern yields dates such as 2024/03/05 with zero-padded fields. The formatter belongs
     * to this task alone, so the non-thread-safe SimpleDateFormat is never shared between threads.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

    public RemindProjectCycleTask(Context context, Callback callback, ProjectCycleTask task, String title, String remark) {
        this.context = context;
        this.callback = callback;
        this.task = task;
        this.title = title;
        this.remark = remark;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            // statusCode stays -1 when the body cannot be parsed; 102 marks an empty or null body
            // below.
            result.statusCode = -1;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // expireTime is in seconds and becomes milliseconds here. 1000L keeps the product in
            // long arithmetic. For example, 1,500,000,000 s becomes 1,500,000,000,000 ms,
            // formatted in the device time zone.
            nameValuePairs.add(new BasicNameValuePair("remind_time", dateFormat.format(task.expireTime * 1000L)));
            nameValuePairs.add(new BasicNameValuePair("plate_num", task.plateNum));
            nameValuePairs.add(new BasicNameValuePair("title", title));
            nameValuePairs.add(new BasicNameValuePair("remark", remark));
            // Numeric fields are sent as decimal strings through String.valueOf.
            nameValuePairs.add(new BasicNameValuePair("task_id", String.valueOf(task.taskId)));
            nameValuePairs.add(new BasicNameValuePair("remind_project", String.valueOf(task.remindProject)));

            // NetUtils.postForm returns the body as a string, and an empty string or null is
            // treated as no response.
            String postResult = NetUtils.postForm(context, String.format("%s/task/api/%s/remind_project_cycle_task/",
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
