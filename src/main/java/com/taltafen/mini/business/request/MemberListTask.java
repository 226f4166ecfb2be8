/*
 * Runs one paged member search on a worker thread. It posts the keyword, page index and page size
 * from a QueryState as a form, parses the JSON reply into MemberInfo2 items and hands them to a
 * Callback with the page count. The caller creates the task and calls start(); run() calls onStart
 * and then onResult, both on this worker thread. With no callback, nothing is sent at all.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.business.a.b.QueryState;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MemberListTask extends Thread {

    private static final String TAG = MemberListTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private final QueryState request;

    public MemberListTask(Context context, Callback callback, QueryState request) {
        this.context = context;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void run() {
        super.run();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            // -1 stays the status if the body is not valid JSON, because the JSONObject
            // constructor throws before parseJson can set anything.
            result.statusCode = -1;
            ArrayList<MemberInfo2> memberList = new ArrayList<>();
            // Defaults to 1, so a failed or non-200 reply still reports one page.
            int totalPage = 1;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("q", request.keyword));
            nameValuePairs.add(new BasicNameValuePair("page_index", String.valueOf(request.page)));
            nameValuePairs.add(new BasicNameValuePair("page_size", String.valueOf(request.pageSize)));
            String url = String.format("%s/member/api/v1/query_member_list/", StorageConfig
                .baseUrl);
            String response = NetUtils.postForm(context, url, nameValuePairs);
            // An empty or null reply gets status 102, an empty list and one page, and no parsing
            // is attempted.
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                callback.onResult(result, memberList, 1);
            } else {
                try {
                    JSONObject act = new JSONObject(response);
                    result.parseJson(act);
                    // Members are read only on status 200; any other status delivers an empty list
                    // with totalPage 1. A missing member_list makes getJSONArray throw. An item
                    // that fails in readFromJson stops the loop. In both cases the callback gets
                    // the members added before that point.
                    if (result.statusCode == 200) {
                        totalPage = act.optInt("total_pages", 1);
                        JSONArray jsonArray = act.getJSONArray("member_list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            MemberInfo2 item = new MemberInfo2();
                            item.readFromJson(jsonObj);
                            memberList.add(item);
                        }
                    }
                } catch (Exception e) {
                }
                // Runs after every parse outcome, with the server's total page count (1 if absent).
                callback.onResult(result, memberList, totalPage);
            }
        }
    }



    public interface Callback {

        public void onStart();

        public void onResult(Result result, ArrayList<MemberInfo2> memberList, int totalPage);
    }
}
