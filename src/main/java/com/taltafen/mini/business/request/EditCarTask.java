/*
 * Saves edits to a car record by posting every field of a CarInfo, keyed by its id as car_id, to
 * the member edit_car endpoint in the background. The whole record is sent on each call, not just
 * the fields that changed. The reply's status is parsed into a Result and delivered through
 * onResult.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.CarInfo;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditCarTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result);
    }

    private static final String TAG = EditCarTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    /**
     * Fields are read one by one inside run, so a change made on another thread during that time
     * can send a mix of old and new values.
     */
    private final CarInfo car;

    public EditCarTask(Context context, Callback callback, CarInfo car) {
        this.context = context;
        this.callback = callback;
        this.car = car;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            // 发起网络请求
            ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("car_id", String.valueOf(car.id)));
            pairs.add(new BasicNameValuePair("platenum", car.plateNum));
            pairs.add(new BasicNameValuePair("owner_name", car.ownerName));
            pairs.add(new BasicNameValuePair("owner_phone", car.ownerPhone));
            // Model and color go through String.valueOf, while the other car fields are passed as
            // they are.
            pairs.add(new BasicNameValuePair("model", String.valueOf(car.model)));
            pairs.add(new BasicNameValuePair("brand", car.brand));
            pairs.add(new BasicNameValuePair("color", String.valueOf(car.color)));
            pairs.add(new BasicNameValuePair("engine_num", car.engineNum));
            pairs.add(new BasicNameValuePair("vin", car.vin));
            // The expiry date is sent in whatever text form CarInfo holds; no date conversion is
            // done here.
            pairs.add(new BasicNameValuePair("insurance_expire_dt", car.insuranceExpireDt));
            pairs.add(new BasicNameValuePair("remark", car.remark));
            String responseStr = NetUtils.postForm(context, String.format("%s/member/api/v1/edit_car/", StorageConfig.baseUrl),
                    pairs);
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result);
            } else {
                try {
                    // Malformed JSON leaves statusCode at -1, and the callback still fires.
                    result.parseJson(new JSONObject(responseStr));
                } catch (Exception e) {
                }
                callback.onResult(result);
            }
        }
    }
}
