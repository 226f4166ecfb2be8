/*
 * Retrieves reminder settings on a background thread: the mechanic and insurance day counts and a
 * list of ProjectTask entries from project_list. run() calls onStart, POSTs an empty form and
 * parses the reply into a Result. On status 200 it reads mechanic_days, insurance_days and each
 * project. NotifyTimeListener then receives one onResult with the status, both day counts and the
 * list, on this background thread.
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
import com.taltafen.mini.b.model.ProjectTaskContainer.ProjectTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

public class QueryNotifyTimeThread extends Thread {
    private static final String TAG = QueryNotifyTimeThread.class.getSimpleName();
    private final Context context;
    private final NotifyTimeListener listener;

    public QueryNotifyTimeThread(Context context, NotifyTimeListener listener) {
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
            List<ProjectTask> list = new ArrayList<>();
            ArrayList<NameValuePair> pairs = new ArrayList<>();
            String response = NetUtils.postForm(context, String.format("%s/task/api/%s/query_notify_time/", StorageConfig.baseUrl, StorageConfig.apiVersion), pairs);
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                // An empty body reports 102 with 0 for both day counts.
                listener.onResult(result, 0, 0, list);
            } else {
                // a parse failure reports -1, 0, 0 and an empty list
                int maintainDays = 0;
                int insuranceDays = 0;
                try {
                    JSONObject obj = new JSONObject(response);
                    result.parseJson(obj);
                    // When parseJson leaves any status other than 200, the listener gets that
                    // status with 0, 0 and an empty list, and no exception is raised.
                    if (result.statusCode == 200) {
                        // The server's mechanic_days value is passed to the listener as
                        // maintainDays.
                        maintainDays = obj.getInt("mechanic_days");
                        insuranceDays = obj.getInt("insurance_days");
                        JSONArray array = obj.getJSONArray("project_list");
                        for (int i = 0; i < array.length(); i++) {
                            ProjectTask projectTask = new ProjectTask();
                            // Projects parsed before a failing one are dropped by the catch below.
                            projectTask.fromJson(array.getJSONObject(i));
                            list.add(projectTask);
                        }
                    }
                } catch (Exception ex) {
                    result.statusCode = -1;
                    // The reads run in sequence, so resetting is needed: if insurance_days is
                    // missing, maintainDays already holds mechanic_days, such as 30, and would
                    // otherwise appear in the failure report.
                    maintainDays = 0;
                    insuranceDays = 0;
                    list.clear();
                }
                listener.onResult(result, maintainDays, insuranceDays, list);
            }
        }
    }

    public static interface NotifyTimeListener {
        void onStart();

        void onResult(Result result, int maintainDays, int insuranceDays, List<ProjectTask> list);
    }
}
