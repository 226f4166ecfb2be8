/*
 * Sends an arrival reminder for one mechanic task on a background thread, posting the expiry date,
 * plate number, remark, title and a note. MechanicArriveListener gets onStart before the POST and
 * a single onResult after it. The Result starts at -1, is set to 102 for an empty body, and is
 * otherwise handed to parseJson. Both callbacks run on this background thread.
 */
package com.taltafen.mini.b.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.b.model.MechanicModel;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

public class RemindMechanicArriveThread extends Thread {
    private static final String TAG = RemindMechanicArriveThread.class.getSimpleName();
    /**
     * Uses the default time zone, so the formatted remind_time depends on the zone the device is
     * set to.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
    private final Context context;
    private final MechanicArriveListener listener;
    private String note;
    private String remark;
    private String title;
    private MechanicModel mechanicTask;

    /**
     * Arguments come in the order mechanicTask, note, title, remark, while the fields are declared
     * note, remark, title; call sites must follow the parameter order.
     */
    public RemindMechanicArriveThread(Context context, MechanicArriveListener listener, MechanicModel mechanicTask, String note, String title, String remark) {
        this.context = context;
        this.listener = listener;
        this.mechanicTask = mechanicTask;
        this.note = note;
        this.title = title;
        this.remark = remark;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        if (null != listener) {
            listener.onStart();
            Result result = new Result();
            result.statusCode = -1;
            ArrayList<NameValuePair> pairs = new ArrayList<>();
            // expireTime is taken as seconds since the epoch; 86400 becomes 86400000 ms before
            // formatting as yyyy/MM/dd. The L keeps the product a long. mechanicTask must be
            // non-null here.
            pairs.add(new BasicNameValuePair("remind_time", dateFormat.format(mechanicTask.expireTime * 1000L)));
            // plate_num is taken from the model, not passed in separately.
            pairs.add(new BasicNameValuePair("plate_num", mechanicTask.plateNum));
            pairs.add(new BasicNameValuePair("remark", remark));
            pairs.add(new BasicNameValuePair("title", title));
            // The note argument is sent under the form key name.
            pairs.add(new BasicNameValuePair("name", note));

            // Only the URL path and form fields differ from the insurance reminder; the response
            // handling is the same.
            String response = NetUtils.postForm(context, String.format("%s/task/api/%s/remind_mechanic_arrive/", StorageConfig.baseUrl, StorageConfig.apiVersion), pairs);
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                listener.onResult(result);
            } else {
                try {
                    JSONObject obj = new JSONObject(response);
                    result.parseJson(obj);
                } catch (Exception ex) {
                }
                listener.onResult(result);
            }
        }
    }

    public static interface MechanicArriveListener {
        void onStart();

        void onResult(Result result);
    }
}
