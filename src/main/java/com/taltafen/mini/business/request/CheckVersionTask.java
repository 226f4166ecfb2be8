/*
 * Asks the boss service whether a newer build exists by posting a fixed platform value and the
 * installed versionCode. It then delivers the Result and an UpdateInfo through the Callback. The
 * UpdateInfo is created up front and passed on both callback paths, so it is never null, but it is
 * only filled when the status is 200 and the reply holds a download object. The length argument is
 * 0 in both onResult calls.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.http.UpdateInfo;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckVersionTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result, int length, UpdateInfo updateInfo);
    }

    private static final String TAG = CheckVersionTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    public CheckVersionTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            UpdateInfo updateInfo = new UpdateInfo();
            // 获取版本号
            int versionCode = 0;
            try {
                // Reads the integer build number of this app's own package; any failure is
                // swallowed and the default is kept.
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
            }
            // 发起网络请求
            ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("platform", "1002"));
            pairs.add(new BasicNameValuePair("version", String.valueOf(versionCode)));
            String responseStr = NetUtils.postForm(context, String.format("%s/boss/api/v1/check_new_version/", StorageConfig.baseUrl),
                    pairs);
            // An empty reply reports 102 together with the untouched UpdateInfo.
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result, 0, updateInfo);
            } else {
                try {
                    JSONObject object = new JSONObject(responseStr);
                    result.parseJson(object);
                    // "download" is read only on status 200. If that key is missing or not an
                    // object, getJSONObject throws, the exception is swallowed, and the result
                    // keeps 200 while updateInfo stays unfilled.
                    if (result.statusCode == 200) {
                        updateInfo.parseJson(object.getJSONObject("download"));
                    }
                } catch (Exception e) {
                }
                callback.onResult(result, 0, updateInfo);
            }
        }
    }
}
