/*
 * Posts mall_id and platenum as a form to the member API's exchange_mall_item endpoint from a
 * background-priority worker thread, and reports through ExchangeMallItemCallback. onStart runs
 * before the request and onResult after it, both on this thread. The status is taken from the JSON
 * reply by Result.parseJson.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ExchangeMallItemTask extends Thread {

    private static final String TAG = ExchangeMallItemTask.class.getSimpleName();

    private final Context context;
    private final ExchangeMallItemCallback callback;

    private final String mallId;
    private final String plateNum;

    public ExchangeMallItemTask(Context context, ExchangeMallItemCallback callback, String mallId, String plateNum) {
        this.context = context;
        this.callback = callback;
        this.mallId = mallId;
        this.plateNum = plateNum;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Returns before any network call when no callback was given.
        if (callback == null) {
            return;
        }

        callback.onStart();
        Result result = new Result();
        result.statusCode = -1;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mall_id", mallId));
        params.add(new BasicNameValuePair("platenum", plateNum));

        String url = String.format("%s/member/api/v1/exchange_mall_item/", StorageConfig.baseUrl);
        String response = NetUtils.postForm(context, url, params);

        // 102 marks an empty or null reply.
        if (TextUtils.isEmpty(response)) {
            result.statusCode = 102;
            callback.onResult(result);
        } else {
            // Invalid JSON is silently ignored; onResult still runs, with status -1 unless
            // parseJson set a status before failing.
            try {
                JSONObject json = new JSONObject(response);
                result.parseJson(json);
            } catch (Exception e) {
            }

            callback.onResult(result);
        }
    }


    public interface ExchangeMallItemCallback {

        void onStart();

        void onResult(Result result);

    }

}
