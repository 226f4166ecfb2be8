/*
 * Posts a member's card number, category, name, phone number and remark as a form to the member
 * edit endpoint from a background-priority worker thread, then reports through EditMemberCallback.
 * The callback gets onStart before the request and onResult after it, both on this worker thread,
 * so any UI work has to be moved to the main thread by the caller. Gson parses the reply into
 * ResponseEditMember, and that object's status code is copied into the Result.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseEditMember;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EditMemberTask extends Thread {

    private static final String TAG = EditMemberTask.class.getSimpleName();

    private final Context context;
    private final EditMemberCallback callback;

    private String cardNum;
    private String category;
    private String memberName;
    private String phoneNum;
    private String remark;

    public EditMemberTask(Context context, EditMemberCallback callback, String cardNum, String category, String memberName, String phoneNum, String remark) {
        this.context = context;
        this.callback = callback;
        this.cardNum = cardNum;
        this.category = category;
        this.memberName = memberName;
        this.phoneNum = phoneNum;
        this.remark = remark;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Without a callback there is nobody to report to, so the thread ends before any request
        // is sent.
        if (callback == null) {
            return;
        }

        callback.onStart();
        Result result = new Result();
        result.statusCode = -1;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("card_num", cardNum));
        params.add(new BasicNameValuePair("category", category));
        params.add(new BasicNameValuePair("name", memberName));
        params.add(new BasicNameValuePair("phonenum", phoneNum));
        params.add(new BasicNameValuePair("remark", remark));

        // The other tasks use a fixed v1 path, but here the version segment comes from
        // StorageConfig.apiVersion.
        String url = String.format("%s/member/api/%s/edit_member/", StorageConfig.baseUrl, StorageConfig.apiVersion);
        String response = NetUtils.postForm(context, url, params);

        // An empty or null reply is reported as status 102 with no parsed body.
        if (TextUtils.isEmpty(response)) {
            result.statusCode = 102;
            callback.onResult(result, null);
        } else {
            ResponseEditMember responseEditMember = null;
            try {
                responseEditMember = new Gson().fromJson(response, ResponseEditMember.class);
                result.statusCode = responseEditMember.getStatus_code();
            } catch (Exception e) {
                // Whether Gson throws on a malformed body or returns null so that getStatus_code
                // throws, responseEditMember is left null here, so onResult gets status -200 and a
                // null response.
                result.statusCode = -200;
            }
            callback.onResult(result, responseEditMember);
        }
    }


    public interface EditMemberCallback {

        void onStart();

        void onResult(Result result, ResponseEditMember edit);

    }

}
