/*
 * Creates a package from a name, price and items value by posting them to the member
 * create_package endpoint in the background. Gson maps the reply onto ResponseCreatePackage, and
 * its status code becomes result.statusCode. The response object and the Result are then passed
 * together to onResult.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseCreatePackage;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class CreatePackageTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result, ResponseCreatePackage response);
    }

    private static final String TAG = CreatePackageTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    private String name;

    /**
     * Price and items are plain Strings passed through unchanged; their format is left to the
     * caller and the server.
     */
    private String price;

    private String items;

    public CreatePackageTask(Context context, Callback callback, String name, String price, String items) {
        this.context = context;
        this.callback = callback;
        this.name = name;
        this.price = price;
        this.items = items;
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
            pairs.add(new BasicNameValuePair("name", name));
            pairs.add(new BasicNameValuePair("price", price));
            pairs.add(new BasicNameValuePair("items", items));
            // The constructor takes no remark, so this field is always sent as an empty string.
            pairs.add(new BasicNameValuePair("remark", ""));
            String responseStr = NetUtils.postForm(context, String.format("%s/member/api/%s/create_package/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion), pairs);
            // For an empty reply the status is 102, the response is null and no parsing is
            // attempted.
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseCreatePackage responsePackage = null;
                try {
                    Gson gson = new Gson();
                    responsePackage = gson.fromJson(responseStr,
                            ResponseCreatePackage.class);
                    // If fromJson yields null, as it does for a body that is the JSON literal
                    // null, this line throws a NullPointerException that the catch turns into
                    // -200.
                    result.statusCode = responsePackage.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, responsePackage);
            }
        }
    }
}
