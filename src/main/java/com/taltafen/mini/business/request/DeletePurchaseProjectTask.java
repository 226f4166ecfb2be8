/*
 * Deletes one purchased project by id through a background form post to the member
 * delete_purchase_project endpoint. Gson turns the reply into ResponseDeletePurchaseProject, and
 * its status code becomes result.statusCode. Both are then passed to onResult. Unlike the order
 * deletions, the id arrives here already as a String.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseDeletePurchaseProject;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class DeletePurchaseProjectTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result, ResponseDeletePurchaseProject response);
    }

    private static final String TAG = DeletePurchaseProjectTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    /**
     * Sent as given; a null id is neither checked nor replaced.
     */
    private String id;

    public DeletePurchaseProjectTask(Context context, Callback callback, String id) {
        this.context = context;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // A missing callback means no request at all, not a request whose result is dropped.
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            // 发起网络请求
            ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("id", id));
            String responseStr = NetUtils.postForm(context, String.format("%s/member/api/%s/delete_purchase_project/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion), pairs);
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseDeletePurchaseProject deletePurchaseProject = null;
                try {
                    Gson gson = new Gson();
                    deletePurchaseProject = gson.fromJson(responseStr,
                            ResponseDeletePurchaseProject.class);
                    // The initial -1 can reach onResult only if getStatus_code itself returns -1;
                    // every other path overwrites it with 102, the parsed value or -200.
                    result.statusCode = deletePurchaseProject.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, deletePurchaseProject);
            }
        }
    }
}
