/*
 * Attaches a purchase to an order by posting the order's sequence number and the purchase id on a
 * background thread. run() calls onStart, posts the two fields through NetUtils.postForm and reads
 * the JSON reply into a Result via parseJson. It then calls onResult, with both callbacks running
 * on the worker thread. A null callback means nothing is sent.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.PurchaseProject;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddPurchaseProjectOrderTask extends Thread {
    private static final String TAG = AddPurchaseProjectOrderTask.class.getSimpleName();

    private final Context context;
    private final AddPurchaseProjectOrderCallback callback;
    /**
     * A null seqNum is sent as the text "null".
     */
    private final Long seqNum;
    /**
     * Only its id is read; a null purchase makes run() throw after onStart has already fired, and
     * onResult is never called.
     */
    private final PurchaseProject purchase;

    public AddPurchaseProjectOrderTask(Context context,
            AddPurchaseProjectOrderCallback callback, Long seqNum, PurchaseProject purchase) {
        super();
        this.context = context;
        this.callback = callback;
        this.seqNum = seqNum;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if (callback != null) {
            callback.onStart();

            Result result = new Result();
            // Survives to onResult only when the reply is present but is not valid JSON.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("seqnum", String.valueOf(seqNum)));
            params.add(new BasicNameValuePair("purchase_id", String.valueOf(purchase.id)));
            // Fixed v1 path under /order, appended directly to baseUrl.
            String path = "/order/api/v1/add_purchase_project_order/";
            String url = String.format("%s%s", StorageConfig.baseUrl, path);
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result);
            } else {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    result.parseJson(json);
                } catch (Exception e) {

                }
                callback.onResult(result);
            }
        }
    }

    public interface AddPurchaseProjectOrderCallback {
        public void onStart();

        public void onResult(Result result);
    }
}
