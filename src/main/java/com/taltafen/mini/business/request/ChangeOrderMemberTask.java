/*
 * Reassigns an order, identified by seqnum, to the member holding a given card number, as a
 * background form post to change_order_member. run signals onStart, builds the two form fields,
 * posts them, and parses the JSON into a Result. It then makes one onResult call on this worker
 * thread for each outcome: empty, malformed or parsed.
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

public class ChangeOrderMemberTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result);
    }

    private static final String TAG = ChangeOrderMemberTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    private final long seqnum;

    private final String cardNum;

    public ChangeOrderMemberTask(Context context, Callback callback, long seqnum, String cardNum) {
        this.context = context;
        this.callback = callback;
        this.seqnum = seqnum;
        this.cardNum = cardNum;
    }

    @Override
    public void run() {
        super.run();
        // Process.setThreadPriority acts on the calling thread, so the task must be launched with
        // start(); calling run() directly would lower the caller's own priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            // 发起网络请求
            ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("seqnum", String.valueOf(seqnum)));
            pairs.add(new BasicNameValuePair("card_num", cardNum));
            String responseStr = NetUtils.postForm(context, String.format("%s/order/api/v1/change_order_member/", StorageConfig.baseUrl),
                    pairs);
            // An empty or null reply skips parsing and reports 102.
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result);
            } else {
                try {
                    // If parseJson throws partway, the Result keeps whatever it had set so far and
                    // is still delivered.
                    result.parseJson(new JSONObject(responseStr));
                } catch (Exception e) {
                }
                callback.onResult(result);
            }
        }
    }
}
