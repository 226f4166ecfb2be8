/*
 * A background thread fetches payment-type statistics for a date range and reports them as a list
 * of PayTypeBean2 through a Callback. run checks connectivity first, then posts start_date and
 * end_date to a URL joined from StorageConfig and ApiConfig paths. It parses the reply with
 * org.json: Result.parseJson reads the top-level object into rlt, and pay_type_list is read only
 * when the status is then 200. onResult always receives a non-null list, which is empty for 101
 * (no network), for 102 (empty reply), for any non-200 status and after a parse failure.
 */
package com.taltafen.mini.query.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.query.model.PayTypeBean2;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查询支付方式的列表
 *
 */
public class PayTypeListTask extends Thread {

    private static final String TAG = PayTypeListTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;

    private final String startDate;
    private final String endDate;

    public PayTypeListTask(Context context, Callback callback, String startDate,
                           String endDate) {
        this.context = context;
        this.callback = callback;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // A null callback ends the task before onStart or any connectivity check.
        if (callback == null) {
            return;
        }

        callback.onStart();
        Result rlt = new Result();
        rlt.statusCode = -1;

        ArrayList<PayTypeBean2> payTypeList = new ArrayList<>();


        // Checked before the request is built, so no post is attempted while offline.
        if (!NetUtils.isNetworkAvailable(context)) {
            rlt.statusCode = 101;
            callback.onResult(rlt, payTypeList);
            return;
        }

        // 只需要传递两个参数
        ArrayList<BasicNameValuePair> param = new ArrayList<>();
        param.add(new BasicNameValuePair("start_date", startDate));
        param.add(new BasicNameValuePair("end_date", endDate));

        String requestUrl = StorageConfig.baseUrl + ApiConfig.financePath
                + ApiConfig.apiPath + ApiConfig.queryPayOrderStatListPath;
        String responseStr = NetUtils.postForm(context, requestUrl, param);

        if (TextUtils.isEmpty(responseStr)) { // 网络无返回
            rlt.statusCode = 102;
            callback.onResult(rlt, payTypeList);
            return;
        }


        // 解析返回的json数据
        try {
            JSONObject resultJson = new JSONObject(responseStr);
            rlt.parseJson(resultJson);

            if (rlt.statusCode == 200) {

                // A reply with status 200 but no pay_type_list array throws JSONException here and
                // lands in the catch.
                JSONArray payTypeArray = resultJson.getJSONArray("pay_type_list");

                for (int i = 0; i < payTypeArray.length(); i++) {
                    PayTypeBean2 payTypeBean = new PayTypeBean2();
                    payTypeBean.parseJson(payTypeArray.getJSONObject(i));

                    payTypeList.add(payTypeBean);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "parse pay type list failed", e);
            rlt.statusCode = -1;
            // Clearing drops entries added before the failure. For example, if the third element
            // lacks total_price, the two beans already parsed are removed and the list is
            // delivered empty.
            payTypeList.clear();
        }

        // A parse failure is logged and reported with status -1 and an empty list.
        callback.onResult(rlt, payTypeList);
    }

    public interface Callback {
        /**
         * 线程开始前
         */
        void onStart();

        /**
         * @param result  运行结果
         * @param payList 运行结果
         */
        void onResult(Result result, ArrayList<PayTypeBean2> payList);
    }
}
