/*
 * Registers a new member on a background thread by posting card number, category, name, phone
 * number, remark and a bind_car value to the member create_member endpoint. Gson maps the reply
 * onto ResponseCreateMember, and its status code is copied into the Result. Callers can then
 * branch on result.statusCode and read details from the typed response. The status is -1 before
 * the request, 102 for an empty reply and -200 when the reply cannot be parsed.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseCreateMember;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class CreateMemberTask extends Thread {
    public static interface Callback {
        void onStart();

        void onResult(Result result, ResponseCreateMember response);
    }

    private static final String TAG = CreateMemberTask.class.getSimpleName();
    private final Context context;

    private final Callback callback;

    private String cardNum;

    private String category;

    private String name;

    private String phoneNum;

    private String remark;

    private String bindCar;

    /**
     * Values are stored as given and read only when run executes; none is checked for null or
     * empty here.
     */
    public CreateMemberTask(Context context, Callback callback, String cardNum, String category, String name, String phoneNum,
                            String remark, String bindCar) {
        this.context = context;
        this.callback = callback;
        this.cardNum = cardNum;
        this.category = category;
        this.name = name;
        this.phoneNum = phoneNum;
        this.remark = remark;
        this.bindCar = bindCar;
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
            pairs.add(new BasicNameValuePair("card_num", cardNum));
            pairs.add(new BasicNameValuePair("category", category));
            pairs.add(new BasicNameValuePair("name", name));
            pairs.add(new BasicNameValuePair("phonenum", phoneNum));
            pairs.add(new BasicNameValuePair("remark", remark));
            pairs.add(new BasicNameValuePair("bind_car", bindCar));
            String responseStr = NetUtils.postForm(context, String.format("%s/member/api/%s/create_member/", StorageConfig.baseUrl,
                    StorageConfig.apiVersion), pairs);
            // An empty or null reply reports 102 with a null response and no parsing.
            if (TextUtils.isEmpty(responseStr)) {
                result.statusCode = 102;
                callback.onResult(result, null);
            } else {
                ResponseCreateMember responseCreateMember = null;
                try {
                    Gson gson = new Gson();
                    responseCreateMember = gson.fromJson(responseStr,
                            ResponseCreateMember.class);
                    result.statusCode = responseCreateMember.getStatus_code();
                } catch (Exception e) {
                    result.statusCode = -200;
                }
                // onResult is reached for every non-empty reply, with a null response when
                // fromJson threw.
                callback.onResult(result, responseCreateMember);
            }
        }
    }
}
