/*
 * Recharges a card with a project by posting card number, project name, count, price, two pay-type
 * ids and an expiry date as a form on a background thread. run() calls onStart, sends the fields
 * through NetUtils.postForm and parses the reply with Gson into ResponseRechargeProject. It copies
 * status_code into a Result and calls onResult on the worker thread. With a null callback no
 * request is made.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseRechargeProject;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RechargeProjectTask extends Thread {
    private static final String TAG = RechargeProjectTask.class.getSimpleName();

    private final Context context;
    private final RechargeProjectCallback callback;
    private String cardNum;
    private String projectName;
    /**
     * Count and price arrive as strings and are sent verbatim, so any formatting or validation
     * belongs to the caller.
     */
    private String count;
    private String price;
    private String payTypeId;
    private String payTypeRawId;
    private String expireDate;

    public RechargeProjectTask(Context context, RechargeProjectCallback callback,
            String cardNum, String projectName, String count, String price, String payTypeId,
            String payTypeRawId, String expireDate) {
        super();
        this.context = context;
        this.callback = callback;
        this.cardNum = cardNum;
        this.projectName = projectName;
        this.count = count;
        this.price = price;
        this.payTypeId = payTypeId;
        this.payTypeRawId = payTypeRawId;
        this.expireDate = expireDate;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Skipping here also skips the network call, not just the reporting.
        if (callback != null) {
            callback.onStart();

            Result result = new Result();
            // Overwritten on every branch below, so callers see 102, -200 or the server's
            // status_code.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("card_num", cardNum));
            params.add(new BasicNameValuePair("project_name", projectName));
            params.add(new BasicNameValuePair("project_count", count));
            params.add(new BasicNameValuePair("project_price", price));
            // Both pay-type ids are always sent, even if one of them is null or empty.
            params.add(new BasicNameValuePair("pay_type_id", payTypeId));
            params.add(new BasicNameValuePair("pay_type_raw_id", payTypeRawId));
            params.add(new BasicNameValuePair("expire_dt", expireDate));

            // With apiVersion "v2" the path after baseUrl is /member/api/v2/recharge_project/.
            String url = String.format("%s/member/api/%s/%s/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion, "recharge_project");
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102 and a null response.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseRechargeProject data = null;
                try {
                    // A Gson failure, or a literal null body that leaves data null so
                    // getStatus_code throws, gives -200.
                    data = new Gson().fromJson(jsonStr, ResponseRechargeProject.class);
                    result.statusCode = data.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, data);
            }
        }
    }

    public interface RechargeProjectCallback {
        public void onStart();

        /**
         * The response may be null, either when no body came back or when Gson could not build
         * one.
         */
        public void onResult(Result result, ResponseRechargeProject response);
    }
}
