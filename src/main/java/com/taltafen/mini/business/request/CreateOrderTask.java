/*
 * Opens a new order for a plate number through a background form post and returns the
 * server-assigned seqnum with the Result. seqnum stays -1 unless the parsed status is 200 and the
 * reply carries a readable seqnum, so callers should check both before using it.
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

public class CreateOrderTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result, Long seqnum);
    }

    private static final String TAG = CreateOrderTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    private final String plateNum;

    public CreateOrderTask(Context context, Callback callback, String plateNum) {
        this.context = context;
        this.callback = callback;
        this.plateNum = plateNum;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            // A boxed Long matches the callback signature; -1 is what every failure path delivers,
            // including the 102 path and parse errors.
            Long seqnum = -1L;
            // 发起网络请求
            ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("platenum", plateNum));
            String responseStr = NetUtils.postForm(context, String.format("%s/order/api/v1/create_order/", StorageConfig.baseUrl),
                    pairs);
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result, seqnum);
            } else {
                try {
                    JSONObject object = new JSONObject(responseStr);
                    result.parseJson(object);
                    if (result.statusCode == 200) {
                        // getLong throws if seqnum is absent or not numeric. The exception is
                        // swallowed, so a reply with status 200 but no usable seqnum arrives as
                        // 200 with seqnum -1.
                        seqnum = object.getLong("seqnum");
                    }
                } catch (Exception e) {
                }
                callback.onResult(result, seqnum);
            }
        }
    }
}
