/*
 * Refunds money from a card by posting the card number, amount and two pay-type ids as a form on a
 * background thread. run() calls onStart, sends the fields through NetUtils.postForm and parses
 * the reply with Gson into ResponseRefundMoney. It stores status_code in a Result and calls
 * onResult on the worker thread. A null callback means nothing is sent.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseRefundMoney;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RefundMoneyTask extends Thread {
    private static final String TAG = RefundMoneyTask.class.getSimpleName();

    private final Context context;
    private final RefundMoneyCallback callback;
    private String cardNum;
    /**
     * The amount is a caller-formatted string sent unchanged.
     */
    private String price;
    private String payTypeId;
    private String payTypeRawId;

    public RefundMoneyTask(Context context, RefundMoneyCallback callback,
            String cardNum, String price,
            String payTypeId, String payTypeRawId) {
        super();
        this.context = context;
        this.callback = callback;
        this.cardNum = cardNum;
        this.price = price;
        this.payTypeId = payTypeId;
        this.payTypeRawId = payTypeRawId;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The request is made only when someone is listening for the result.
        if (callback != null) {
            callback.onStart();

            Result result = new Result();
            // Replaced on both branches below, so -1 never reaches the callback.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("card_num", cardNum));
            params.add(new BasicNameValuePair("price", price));
            params.add(new BasicNameValuePair("pay_type_id", payTypeId));
            params.add(new BasicNameValuePair("pay_type_raw_id", payTypeRawId));

            // With apiVersion "v2" the path after baseUrl is /member/api/v2/refund_money/.
            String url = String.format("%s/member/api/%s/%s/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion, "refund_money");
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102 and a null response object.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseRefundMoney data = null;
                try {
                    // A body Gson cannot map, or a literal null body, lands in the catch with
                    // -200.
                    data = new Gson().fromJson(jsonStr, ResponseRefundMoney.class);
                    result.statusCode = data.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, data);
            }
        }
    }

    /**
     * onResult runs on the worker thread and its response argument may be null.
     */
    public interface RefundMoneyCallback {
        public void onStart();

        public void onResult(Result result, ResponseRefundMoney response);
    }
}
