/*
 * Sends a coupon to a card by posting title, price, count, expiry date and card number as a form
 * on a background thread. run() calls onStart, posts the fields through NetUtils.postForm and
 * parses the reply with Gson into ResponseSendCoupon. It copies both status_code and desc into a
 * Result and calls onResult on the worker thread. With a null callback nothing is sent.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseSendCoupon;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendCouponTask extends Thread {
    private static final String TAG = SendCouponTask.class.getSimpleName();

    private final Context context;
    private final SendCouponCallback callback;
    private String title;
    private String price;
    private String count;
    private String expireDate;
    private String cardNum;

    /**
     * cardNum comes first in the argument list but is the last form field sent; callers must pass
     * the arguments in this constructor order.
     */
    public SendCouponTask(Context context, SendCouponCallback callback,
            String cardNum, String title, String price, String count,
            String expireDate) {
        super();
        this.context = context;
        this.callback = callback;
        this.title = title;
        this.price = price;
        this.count = count;
        this.expireDate = expireDate;
        this.cardNum = cardNum;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The callback check gates the request as well as the reporting.
        if (callback != null) {
            callback.onStart();

            Result result = new Result();
            // Always overwritten below, so -1 never reaches the callback.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("title", title));
            params.add(new BasicNameValuePair("price", price));
            params.add(new BasicNameValuePair("count", count));
            params.add(new BasicNameValuePair("expire_dt", expireDate));
            // All five values are sent verbatim as strings, and price and count are not checked
            // here.
            params.add(new BasicNameValuePair("card_num", cardNum));

            // With apiVersion "v2" the path after baseUrl is /member/api/v2/send_coupon/.
            String url = String.format("%s/member/api/%s/%s/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion, "send_coupon");
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102, no desc and a null response.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseSendCoupon data = null;
                try {
                    data = new Gson().fromJson(jsonStr, ResponseSendCoupon.class);
                    result.statusCode = data.getStatus_code();
                    // desc is copied only on success; on -200, desc keeps whatever default a new
                    // Result has.
                    result.desc = data.getDesc();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, data);
            }
        }
    }

    public interface SendCouponCallback {
        public void onStart();

        /**
         * Called on the worker thread; the response may be null.
         */
        public void onResult(Result result, ResponseSendCoupon response);
    }
}
