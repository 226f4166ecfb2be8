/*
 * Deletes several mall items at once by posting an id list to batch_delete_mall_items, then
 * reports the JSON status through a Result. The list arrives as one prepared string, so its
 * separator and format are set by the caller. This class neither splits nor validates it.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DeleteMallItemsTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result);
    }

    private static final String TAG = DeleteMallItemsTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    private final String idList;

    public DeleteMallItemsTask(Context context, Callback callback, String idList) {
        this.context = context;
        this.callback = callback;
        this.idList = idList;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            // 发起网络请求
            ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
            // An empty idList still produces a request; the only empty case handled here is an
            // empty reply, which gives status 102.
            pairs.add(new BasicNameValuePair("id_list", idList));
            String responseStr = NetUtils.postForm(context, String.format("%s/member/api/v1/batch_delete_mall_items/", StorageConfig.baseUrl),
                    pairs);
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result);
            } else {
                try {
                    // Parse errors are swallowed and the Result is delivered as it stands, still
                    // -1 if the body was not JSON at all.
                    result.parseJson(new JSONObject(responseStr));
                } catch (Exception e) {
                }
                callback.onResult(result);
            }
        }
    }
}
