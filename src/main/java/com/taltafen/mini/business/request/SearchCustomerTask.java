/*
 * Searches customers by posting a single keyword as q on a background thread. The reply is parsed
 * with Gson into ResponseSearchCustomer. run() calls onStart, sends the form through
 * NetUtils.postForm, copies status_code into a Result and calls onResult on the worker thread. A
 * null callback means no request is made.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseSearchCustomer;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchCustomerTask extends Thread {
    private static final String TAG = SearchCustomerTask.class.getSimpleName();

    private final Context context;
    private final SearchCustomerCallback callback;
    /**
     * Sent unchanged as q, so empty or null keywords go to the server as they are.
     */
    private String keyword;

    public SearchCustomerTask(Context context, SearchCustomerCallback callback, String keyword) {
        super();
        this.context = context;
        this.callback = callback;
        this.keyword = keyword;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // No callback means no request at all.
        if (callback != null) {
            callback.onStart();

            Result result = new Result();
            // Replaced on every branch below; callers get 102, -200 or the server's status_code.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("q", keyword));

            // With apiVersion "v2" the path after baseUrl is /member/api/v2/search_customer/.
            String url = String.format("%s/member/api/%s/%s/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion, "search_customer");
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102 and a null response.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseSearchCustomer data = null;
                try {
                    // A Gson failure, or a literal null body making getStatus_code throw, gives
                    // -200.
                    data = new Gson().fromJson(jsonStr, ResponseSearchCustomer.class);
                    result.statusCode = data.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, data);
            }
        }
    }

    public interface SearchCustomerCallback {
        public void onStart();

        /**
         * Runs on the worker thread; the response can be null, so check it before reading results.
         */
        public void onResult(Result result, ResponseSearchCustomer response);
    }
}
