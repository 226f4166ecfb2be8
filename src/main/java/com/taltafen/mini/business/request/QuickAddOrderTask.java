/*
 * Adds one project to an existing order, identified by sequence number, through a form post on a
 * worker thread. It reports only the resulting status, through onStart and onResult.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.ProjectInfo;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class QuickAddOrderTask extends Thread {

    private static final String TAG = QuickAddOrderTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private final Long seqNum;
    private final ProjectInfo project;

    public QuickAddOrderTask(Context context, Callback callback, Long seqNum, ProjectInfo project) {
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
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // For a Long, String.valueOf takes the Object overload, so a null seqNum is sent as
            // the text "null" rather than throwing. project, in contrast, must be non-null for
            // project.id.
            nameValuePairs.add(new BasicNameValuePair("seqnum", String.valueOf(seqNum)));
            nameValuePairs.add(new BasicNameValuePair("project_id", String.valueOf(project.id)));
            String url = String.format("%s/order/api/v1/quick_add_project_order/", StorageConfig.baseUrl);
            String response = NetUtils.postForm(context, url, nameValuePairs);
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                callback.onResult(result);
            } else {
                // Only the status is taken from the body. If the body is not JSON, the constructor
                // throws first and the status stays -1.
                try {
                    JSONObject act = new JSONObject(response);
                    result.parseJson(act);
                } catch (Exception e) {
                }
                callback.onResult(result);
            }
        }
    }

    public interface Callback {

        public void onStart();

        /**
         * No payload besides the Result; the caller decides success from its statusCode.
         */
        public void onResult(Result result);
    }
}
