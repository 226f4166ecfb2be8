/*
 * Asks the server for the member pay-type list, sending exclude_give=1, and hands the result back
 * through a BaseAsyncTask. Both outcomes are passed on only when a callback was supplied, and
 * shouldNotify returns false for this call.
 */
package com.taltafen.mini.business.ui.member;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.StringCallback;
import com.taltafen.mini.util.http.Call;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CardRepository {
    /**
     * A failure reaches the caller as onError with the exception message. A response is wrapped in
     * a one-element Result array and delivered through onSuccess. A null callback lets the request
     * run but drops its outcome.
     */
    public static void fetchCards(final BaseAsyncTask<Result> callback) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("exclude_give", "1"));

        String url =
                HttpManager.buildUrl(ApiConfig.memberPath, ApiConfig.queryVipRechargePayTypePath);
        Call call = HttpManager.getInstance().newCall(url, params);
        call.enqueue(new StringCallback() {
            @Override
            protected boolean shouldNotify(Call call) {
                return false;
            }

            @Override
            protected void onFailure(Call call, Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            protected void onResponse(Call call, Result data) {
                if (callback != null) {
                    callback.onSuccess(new Result[]{data});
                }
            }
        });
    }
}
