/*
 * Sends a debt_order request for one CarOrderItem on a background thread and reports the parsed
 * Result through the Callback. Only the item's seqnum is read and sent; the rest of the item is
 * not touched here. After onStart, run posts the request and then calls onResult whether the reply
 * is empty, malformed or valid.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Marks an order as debt, identified only by its seqnum.
 */
public class DebtOrderTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result);
    }

    private static final String TAG = DebtOrderTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    /**
     * Held by reference and read in run, not in the constructor, so a seqnum changed after
     * construction but before the thread runs is the one sent. A null order makes run throw after
     * onStart, before any onResult.
     */
    private final CarOrderItem order;

    public DebtOrderTask(Context context, Callback callback, CarOrderItem order) {
        this.context = context;
        this.callback = callback;
        this.order = order;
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
            // The seqnum goes out as plain text through String.valueOf.
            pairs.add(new BasicNameValuePair("seqnum", String.valueOf(order.seqnum)));
            String responseStr = NetUtils.postForm(context, String.format("%s/order/api/v1/debt_order/", StorageConfig.baseUrl),
                    pairs);
            // An empty reply gives 102 without trying to parse.
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result);
            } else {
                try {
                    result.parseJson(new JSONObject(responseStr));
                } catch (Exception e) {
                }
                callback.onResult(result);
            }
        }
    }
}
