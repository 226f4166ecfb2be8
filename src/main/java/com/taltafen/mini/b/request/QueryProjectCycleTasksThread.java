/*
 * Requests project-cycle tasks from the server on a background thread and returns them as
 * ProjectCycleTask objects through ProjectCycleTasksListener. After onStart, run() posts an empty
 * form to query_project_cycle_task and parses the reply into a Result. When the status is 200 it
 * converts each task_list element with ProjectCycleTask.fromJson. onResult then fires once on this
 * thread with the Result and a non-null list.
 */
package com.taltafen.mini.b.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.b.model.ProjectCycleTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

public class QueryProjectCycleTasksThread extends Thread {
    private static final String TAG = QueryProjectCycleTasksThread.class.getSimpleName();
    private final Context context;
    private final ProjectCycleTasksListener listener;

    public QueryProjectCycleTasksThread(Context context, ProjectCycleTasksListener listener) {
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
            // The list exists before the request, so every onResult call, including the 102 one,
            // receives a list object.
            List<ProjectCycleTask> list = new ArrayList<>();
            ArrayList<NameValuePair> pairs = new ArrayList<>();
            String response = NetUtils.postForm(context, String.format("%s/task/api/%s/query_project_cycle_task/", StorageConfig.baseUrl, StorageConfig.apiVersion), pairs);
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                listener.onResult(result, list);
            } else {
                try {
                    JSONObject obj = new JSONObject(response);
                    result.parseJson(obj);
                    // Any status other than 200 skips task_list and delivers an empty list with
                    // that status.
                    if (result.statusCode == 200) {
                        JSONArray array = obj.getJSONArray("task_list");
                        for (int i = 0; i < array.length(); i++) {
                            ProjectCycleTask projectCycleTask = new ProjectCycleTask();
                            projectCycleTask.fromJson(array.getJSONObject(i));
                            list.add(projectCycleTask);
                        }
                    }
                } catch (Exception ex) {
                    // A parse error sets -1, but the list keeps any tasks converted before the
                    // failing element, such as two of five.
                    result.statusCode = -1;
                }
                listener.onResult(result, list);
            }
        }
    }

    public static interface ProjectCycleTasksListener {
        void onStart();

        void onResult(Result result, List<ProjectCycleTask> list);
    }
}
