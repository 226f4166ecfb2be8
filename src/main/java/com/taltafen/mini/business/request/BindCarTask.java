/*
 * Sends a card number, plate number and brand to the member bind_car endpoint on a background
 * thread and reports the outcome through a Callback. run calls onStart, posts the form with
 * NetUtils.postForm, parses the reply with Gson into ResponseBindCar, and copies its status code
 * into a Result before calling onResult. Both callbacks run on this worker thread, not on the
 * thread that started the task.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseBindCar;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class BindCarTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result, ResponseBindCar response);
    }

    private static final String TAG = BindCarTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    private String cardNum;

    private String plateNum;

    private String brand;

    public BindCarTask(Context context, Callback callback, String cardNum, String plateNum, String brand) {
        this.context = context;
        this.callback = callback;
        this.cardNum = cardNum;
        this.plateNum = plateNum;
        this.brand = brand;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // With no callback the task returns at once and nothing is posted.
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            // 发起网络请求
            ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("card_num", cardNum));
            pairs.add(new BasicNameValuePair("platenum", plateNum));
            pairs.add(new BasicNameValuePair("brand", brand));
            // The segment after api comes from StorageConfig.apiVersion, while the order endpoints
            // in this package hard-code v1.
            String responseStr = NetUtils.postForm(context, String.format("%s/member/api/%s/bind_car/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion), pairs);
            // TextUtils.isEmpty is true for both null and zero-length text, so either kind of
            // empty reply ends with status 102 and a null response.
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseBindCar responseBindCar = null;
                try {
                    Gson gson = new Gson();
                    responseBindCar = gson.fromJson(responseStr,
                            ResponseBindCar.class);
                    result.statusCode = responseBindCar.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, responseBindCar);
            }
        }
    }
}
