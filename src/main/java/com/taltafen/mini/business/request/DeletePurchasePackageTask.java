/*
 * Deletes a purchased package that belongs to a member card by posting the package name, creation
 * timestamp and card number to delete_purchase_package. No id is sent; the record is described
 * only by these three values. Gson maps the reply onto ResponseDeletePurchasePackage, and its
 * status code is copied into the Result before onResult.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseDeletePurchasePackage;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class DeletePurchasePackageTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result, ResponseDeletePurchasePackage response);
    }

    private static final String TAG = DeletePurchasePackageTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    private String cardNum;

    private String createTimestamp;

    private String packageName;

    /**
     * The argument order is packageName, createTimestamp, cardNum, the reverse of the field
     * declarations. All three are Strings, so the compiler cannot catch a swap.
     */
    public DeletePurchasePackageTask(Context context, Callback callback, String packageName, String createTimestamp, String cardNum) {
        this.context = context;
        this.callback = callback;
        this.cardNum = cardNum;
        this.packageName = packageName;
        this.createTimestamp = createTimestamp;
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

            pairs.add(new BasicNameValuePair("package_name", packageName));
            // createTimestamp is sent exactly as the caller formatted it; no parsing or conversion
            // happens here.
            pairs.add(new BasicNameValuePair("create_timestamp", createTimestamp));
            pairs.add(new BasicNameValuePair("card_num", cardNum));
            String responseStr = NetUtils.postForm(context, String.format("%s/member/api/%s/delete_purchase_package/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion), pairs);
            // An empty or null reply reports 102 with a null response.
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseDeletePurchasePackage deletePurchaseProject = null;
                try {
                    Gson gson = new Gson();
                    deletePurchaseProject = gson.fromJson(responseStr,
                            ResponseDeletePurchasePackage.class);
                    // A reply that parses to null, or is not JSON at all, ends in the catch below
                    // with status -200.
                    result.statusCode = deletePurchaseProject.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                callback.onResult(result, deletePurchaseProject);
            }
        }
    }
}
