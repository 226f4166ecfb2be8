/*
 * A Callback whose payload is the reply text, adding failure and raw-result hooks that RealCall
 * calls only for StringCallback instances; onStart and onSuccess do nothing unless overridden.
 */
package com.taltafen.mini.util.http;

import com.taltafen.mini.main.http.Result;

public abstract class StringCallback implements Callback<String>{

    protected abstract void onFailure(Call call, Exception e);
    protected abstract void onResponse(Call call, Result response);
    // 生命周期
    @Override
    public void onStart() {}

    // 请求被取消时的回调
    protected abstract boolean shouldNotify(Call call);

    // 是否能取消
    public boolean isCancelable() { return false; }

    // 成功时的回调
    @Override
    public void onSuccess(Result Result, String response) {}
}
