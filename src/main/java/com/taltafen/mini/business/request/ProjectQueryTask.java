/*
 * Searches projects by name within a member category on a worker thread and returns them as
 * ProjectItem objects. It checks for a network first, posts name and member_category_id, and
 * reports onStart followed by onResult.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.ProjectItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectQueryTask extends Thread {

    private static final String TAG = ProjectQueryTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private final String name;
    private final long memberCategoryId;

    public ProjectQueryTask(Context context, Callback callback, String name, long memberCategoryId) {
        this.context = context;
        this.callback = callback;
        this.name = name;
        this.memberCategoryId = memberCategoryId;
    }

    @Override
    public void run() {
        super.run();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            ArrayList<ProjectItem> itemList = new ArrayList<>();

            // With no network the status is 101 and no request is made.
            if (!NetUtils.isNetworkAvailable(context)) {
                result.statusCode = 101;
                callback.onResult(result, itemList);
            } else {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("name", name));
                // The category id is sent as a decimal string; for example, 42 becomes "42".
                nameValuePairs.add(new BasicNameValuePair("member_category_id", String.valueOf(memberCategoryId)));
                String url = String.format("%s/order/api/v1/query_project/", StorageConfig.baseUrl);
                String response = NetUtils.postForm(context, url, nameValuePairs);
                // An empty reply gives status 102 and an empty list.
                if (TextUtils.isEmpty(response)) {
                    result.statusCode = 102;
                    callback.onResult(result, itemList);
                } else {
                    try {
                        JSONObject act = new JSONObject(response);
                        result.parseJson(act);
                        // Unlike the order and member tasks, project_list is read whatever status
                        // parseJson left. A non-200 reply that carries the array still fills the
                        // list, so the caller has to check statusCode to tell the cases apart. A
                        // non-JSON body leaves status -1 and an empty list.
                        JSONArray jsonArray = act.getJSONArray("project_list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            ProjectItem item = new ProjectItem();
                            item.readFromJson(jsonObj);
                            itemList.add(item);
                        }
                    } catch (Exception e) {
                    }
                    callback.onResult(result, itemList);
                }
            }
        }
    }

    public interface Callback {

        public void onStart();

        public void onResult(Result result, ArrayList<ProjectItem> itemList);
    }
}
