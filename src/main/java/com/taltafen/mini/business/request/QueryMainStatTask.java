/*
 * Fetches the main statistics with an empty form post to the user API's query_main_stat endpoint
 * from a background-priority worker thread. It reports a Result plus a MainStat through
 * QueryMainStatCallback, with onStart first and onResult last, both on this thread. The MainStat
 * that is handed over is never null; it stays a fresh, unfilled object unless the reply parsed
 * with status 200.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.MainStat;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class QueryMainStatTask extends Thread {

    private static final String TAG = QueryMainStatTask.class.getSimpleName();

    private final Context context;
    private final QueryMainStatCallback callback;

    public QueryMainStatTask(Context context, QueryMainStatCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Ends without a request when no callback was given.
        if (callback == null) {
            return;
        }

        callback.onStart();
        Result result = new Result();
        result.statusCode = -1;
        MainStat stat = new MainStat();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        String url = String.format("%s/user/api/v1/query_main_stat/", StorageConfig.baseUrl);
        String response = NetUtils.postForm(context, url, params);

        // An empty reply yields status 102 together with the unfilled MainStat.
        if (TextUtils.isEmpty(response)) {
            result.statusCode = 102;
            callback.onResult(result, stat);
        } else {
            try {
                JSONObject json = new JSONObject(response);
                result.parseJson(json);

                // Stats are read only for status 200, so any other code delivers an empty
                // MainStat.
                if (result.statusCode == 200) {
                    stat.readFromJson(json);
                }
            } catch (Exception e) {
                // Any parse failure resets both the status and the stat, so a half-filled MainStat
                // from readFromJson never reaches the callback.
                result.statusCode = -1;
                stat = new MainStat();
            }

            callback.onResult(result, stat);
        }
    }


    public interface QueryMainStatCallback {

        void onStart();

        void onResult(Result result, MainStat stat);

    }

}
