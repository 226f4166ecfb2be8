/*
 * Sends a money recharge for a member card on a worker thread and returns the server's reply,
 * mapped by Gson onto ResponseRechargeMoney. All six values come from the caller as strings and
 * are posted unchanged as form fields. Amounts are therefore formatted by the caller; the task
 * neither validates nor converts them.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseRechargeMoney;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RechargeTask extends Thread {

    private static final String TAG = RechargeTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private String cardNum;
    private String price;
    private String givePrice;
    private String payTypeId;
    private String payTypeRawId;
    private String remark;


    public RechargeTask(Context context, Callback callback, String cardNum, String price,
        String givePrice, String payTypeId, String payTypeRawId, String remark) {
        this.context = context;
        this.callback = callback;
        this.cardNum = cardNum;
        this.price = price;
        this.payTypeId = payTypeId;
        this.remark = remark;
        this.givePrice = givePrice;
        this.payTypeRawId = payTypeRawId;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("card_num", cardNum));
            nameValuePairs.add(new BasicNameValuePair("price", price));
            nameValuePairs.add(new BasicNameValuePair("give_price", givePrice));
            nameValuePairs.add(new BasicNameValuePair("pay_type_id", payTypeId));
            nameValuePairs.add(new BasicNameValuePair("pay_type_raw_id", payTypeRawId));
            nameValuePairs.add(new BasicNameValuePair("remark", remark));
            // The path includes StorageConfig.apiVersion, like the member query and unlike the
            // order endpoints, which fix v1.
            String url = String.format("%s/member/api/%s/recharge_money/", StorageConfig.baseUrl, StorageConfig.apiVersion);
            String response = NetUtils.postForm(context, url, nameValuePairs);
            // An empty reply gives status 102 and a null response object.
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseRechargeMoney responseRechargeMoney = null;
                // The status is copied from the parsed body as-is. If fromJson throws, or yields
                // null so that getStatus_code throws, the status becomes -200.
                try {
                    responseRechargeMoney = new Gson().fromJson(response, ResponseRechargeMoney.class);
                    result.statusCode = responseRechargeMoney.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, responseRechargeMoney);
            }
        }
    }

    public interface Callback {

        public void onStart();

        /**
         * responseRechargeMoney is null for an empty reply or a failed fromJson, so check
         * statusCode before reading it.
         */
        public void onResult(Result result, ResponseRechargeMoney responseRechargeMoney);
    }
}
