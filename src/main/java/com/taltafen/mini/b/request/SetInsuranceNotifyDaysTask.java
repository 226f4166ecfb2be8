/*
 * Background thread that sends the number of days before insurance expiry at which to notify,
 * posting it as a form to the set_insurance_notify_days endpoint. run lowers its own priority,
 * calls onStart, posts, and then delivers exactly one Result through onResult. Both callbacks run
 * on the thread executing run, so the caller must move UI work to the main thread itself.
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

/**
 * 保险的提醒天数设置
 */
public class SetInsuranceNotifyDaysTask extends Thread {
    private static final String TAG = SetInsuranceNotifyDaysTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private int days;

    public SetInsuranceNotifyDaysTask(Context context, Callback callback, int days) {
        this.context = context;
        this.callback = callback;
        this.days = days;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // A null callback skips the request entirely.
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            // -1 is the status for a body that is not valid JSON; an empty or null body is
            // reported as 102 and skips parsing.
            result.statusCode = -1;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The days value is sent as given, with no range check here, so 0 or a negative number
            // is posted as is.
            nameValuePairs.add(new BasicNameValuePair("days", String.valueOf(days)));

            String postResult = NetUtils.postForm(context, String.format("%s/task/api/%s/set_insurance_notify_days/",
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
