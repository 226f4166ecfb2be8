/*
 * Posts a plate number, sequence number, current and next km, current and next dates and a remark
 * as a form on a background thread. It reports through AddMechanicRecordCallback. run() calls
 * onStart and sends the fields through NetUtils.postForm. It then maps the reply into a Result
 * plus a Gson-parsed ResponseAddMechanicRecord and calls onResult on the worker thread. A null
 * callback means no request is made.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseAddMechanicRecord;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddMechanicRecordTask extends Thread {
    private static final String TAG = AddMechanicRecordTask.class.getSimpleName();

    private final Context context;
    private final AddMechanicRecordCallback callback;
    private String plateNum;
    private String seqNum;
    private String currKm;
    private String nextKm;
    private String currDate;
    private String nextDate;
    private String remark;

    public AddMechanicRecordTask(Context context, AddMechanicRecordCallback callback,
            String plateNum, String seqNum, String currKm, String nextKm, String currDate,
            String nextDate, String remark) {
        super();
        this.context = context;
        this.callback = callback;
        this.plateNum = plateNum;
        this.seqNum = seqNum;
        this.currKm = currKm;
        this.nextKm = nextKm;
        this.currDate = currDate;
        this.nextDate = nextDate;
        this.remark = remark;
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // With no callback there is nothing to report to, so the request is skipped entirely.
        if (callback != null) {
            callback.onStart();

            Result result = new Result();
            // Each branch below overwrites this, so callers see 102, -200 or the server's
            // status_code, never -1.
            result.statusCode = -1;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Values go out exactly as given, with no trimming or conversion; the keys are the
            // server's field names, so curr_dt and next_dt take whatever date format the caller
            // passed.
            params.add(new BasicNameValuePair("platenum", plateNum));
            params.add(new BasicNameValuePair("seqnum", seqNum));
            params.add(new BasicNameValuePair("curr_km", currKm));
            params.add(new BasicNameValuePair("next_km", nextKm));
            params.add(new BasicNameValuePair("curr_dt", currDate));
            params.add(new BasicNameValuePair("next_dt", nextDate));
            params.add(new BasicNameValuePair("remark", remark));

            // The version comes from StorageConfig.apiVersion; with "v2" the path after baseUrl is
            // /member/api/v2/add_mechanic_record/.
            String url = String.format("%s/member/api/%s/%s/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion, "add_mechanic_record");
            String jsonStr = NetUtils.postForm(context, url, params);
            // A null or empty reply gives 102 and a null response object.
            if (TextUtils.isEmpty(jsonStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseAddMechanicRecord data = null;
                try {
                    // If Gson fails, or the body is the literal null so getStatus_code throws, the
                    // catch sets -200.
                    data = new Gson().fromJson(jsonStr, ResponseAddMechanicRecord.class);
                    result.statusCode = data.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                // data is passed on even when the status is -200, so it may be null here.
                callback.onResult(result, data);
            }
        }
    }

    /**
     * onResult gets a null response whenever no body arrived or Gson could not build one.
     */
    public interface AddMechanicRecordCallback {
        public void onStart();

        public void onResult(Result result, ResponseAddMechanicRecord response);
    }
}
