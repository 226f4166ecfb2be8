/*
 * Unbinds a plate number from a card by posting both as a form on a background thread. run() calls
 * onStart, sends the fields through NetUtils.postForm and reads the reply with Gson into
 * ResponseUnBindCar. It copies status_code into a Result and calls onResult on the worker thread.
 * A null callback means no request is made.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseUnBindCar;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UnbindCarTask extends Thread {
    private static final String TAG = UnbindCarTask.class.getSimpleName();

    private final Context context;
    private final UnbindCarCallback callback;
    private String cardNum;
    private String plateNum;

    public UnbindCarTask(Context context, UnbindCarCallback callback,
            String cardNum, String plateNum) {
        super();
        this.context = context;
        this.callback = callback;
        this.cardNum = cardNum;
        this.plateNum = plateNum;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Skipping here also skips the network call.
        if (callback != null) {
            callback.onStart();

            Result result = new Result();
            // Overwritten on both branches, giving 102, -200 or the server's status_code.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("card_num", cardNum));
            // The plate goes under platenum, the same key the mechanic-record request uses.
            params.add(new BasicNameValuePair("platenum", plateNum));

            // With apiVersion "v2" the path after baseUrl is /member/api/v2/unbind_car/.
            String url = String.format("%s/member/api/%s/%s/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion, "unbind_car");
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102 and a null response object.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseUnBindCar data = null;
                try {
                    // A Gson failure, or a literal null body that makes getStatus_code throw,
                    // gives -200.
                    data = new Gson().fromJson(jsonStr, ResponseUnBindCar.class);
                    result.statusCode = data.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, data);
            }
        }
    }

    public interface UnbindCarCallback {
        public void onStart();

        /**
         * Runs on the worker thread; the response is null when no body arrived or Gson failed.
         */
        public void onResult(Result result, ResponseUnBindCar response);
    }
}
