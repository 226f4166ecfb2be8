/*
 * Carries one POST request, its URL and a copy of the form parameters, and runs it at most once
 * through the manager's dispatcher. enqueue wraps the callback in an AsyncCall. That task renames
 * the worker thread, posts the start notification, performs the form post and parses the JSON
 * reply into a Result, then posts the outcome to the main thread. Every path ends by telling the
 * dispatcher the call finished, which lets queued calls start. copy returns a fresh, unexecuted
 * call with the same URL and parameters.
 */
package com.taltafen.mini.util.http;

import android.util.Log;

import com.taltafen.mini.InitApp;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.JsonHelper;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

public class RealCall implements Call {

    private HttpManager client;
    private String url;
    private boolean executed;//指示RealCall是否被执行过，默认加载即设置为 false
    private boolean canceled;
    /**
     * Filled once in the constructor; a null parameter list leaves it empty.
     */
    private ArrayList<NameValuePair> params = new ArrayList<>(4);

    @Override
    public Object clone() throws CloneNotSupportedException{
        // Returns a new unexecuted call rather than a field-by-field clone, so the executed flag
        // is not carried over.
        return copy();
    }

    private RealCall(HttpManager client, String url, List<? extends NameValuePair> params) {
        this.client = client;
        this.url = url;
        if (params != null) {
            this.params.addAll(params);
        }
    }

    public static RealCall newRealCall(HttpManager client, String url, List<? extends NameValuePair> params) {
        return new RealCall(client, url, params);
    }

    public void setUrl(String url){this.url = url;}

    @Override
    public String getUrl(){return this.url;}

    public void enqueue(Callback callback) {
        synchronized (this){
            // The flag is checked and set under the lock, so two threads calling enqueue at once
            // cannot both get through; the second one gets IllegalStateException.
            if (executed) {throw new IllegalStateException("Already Executed");}
            executed = true;
        }

        client.getDispatcher().enqueue(new AsyncCall(callback));
    }

    public boolean isCanceled() {
        return canceled;
    }

    public Call copy(){
        return newRealCall(client, url, params);
    }

    /**
     * 描述当前 Call
     * @return 请求Url信息
     */
    private String describe() {
        return (isCanceled() ? "canceled " : "")
                + "call to " + url;
    }

    private Result executeHttp() throws Exception{
        Result.Builder resultBuilder = new Result.Builder();
        resultBuilder.setTitle(url).setStatusCode(-1);

        try{
            String response = NetUtils.postForm(InitApp.getAppContext(), url, params);
            // The raw reply is stored as the summary before parsing, so callbacks receive it as
            // their payload.
            resultBuilder.setSummary(response);
            JsonParser jsonParser = JsonHelper.getJsonParser();
            // The reply must be a JSON object with an integer status_code; a reply that is not an
            // object, or one with no status_code, throws, and the catch below records the message
            // and rethrows.
            JsonObject jsonObject = jsonParser.parse(response).getAsJsonObject();
            JsonElement statusCode = jsonObject.get("status_code");
            resultBuilder.setStatusCode(statusCode.getAsInt());
            if (jsonObject.has("desc")) {
                JsonElement descObj = jsonObject.get("desc");
                resultBuilder.setDesc(descObj.getAsString());
            }
        }catch (Exception e){
            resultBuilder.setDesc(e.getMessage());
            throw e;
        }
        return resultBuilder.build();
    }

    /**
     * 扩展 Runnable，设置线程名字标识
     */
    public abstract class NamedRunnable implements Runnable{
        protected final String name;
        NamedRunnable(String format, Object... args) {
            this.name = String.format(Locale.CHINA, format, args);
        }

        @Override
        final public void run() {
            // The old name is restored in finally, so a pooled thread does not keep this call's
            // name after the task ends.
            String oldName = Thread.currentThread().getName();
            Thread.currentThread().setName(name);
            try {
                execute();
            } finally {
                Thread.currentThread().setName(oldName);
            }
        }

        protected abstract void execute();
    }

    /**
     * 内部类，封装线程任务
     */
    final class AsyncCall extends NamedRunnable{
        private StringCallback stringCallback;
        private Callback callback;

        /**
         * 创建一个新的Runnable，以便执行实际工作。
         * @param callback
         */
        AsyncCall(Callback callback) {
            // While this call runs, the thread name shows the request URL.
            super("HttpManger %s", url);
            this.callback = callback;
            // A StringCallback also gets the onResponse and onFailure notifications; any other
            // Callback only gets onStart and onSuccess, and nothing on failure.
            if (callback instanceof StringCallback) {
                stringCallback = (StringCallback) callback;
            }
        }

        RealCall getCall(){return RealCall.this;}

        /**
         * 执行请求并分发回调
         **/
        protected void execute(){
            boolean signalledCallback = false;
            // Start is posted before the request, and posts to one Handler run in order, so the
            // main thread sees it ahead of the outcome.
            notifyStart();
            try {
                final Result Result = executeHttp();
                // Once the request has returned, a later exception is only logged and is not also
                // reported as a failure.
                signalledCallback = true;
                if (isCanceled()) {
                    notifyCanceled();
                } else {
                    // 如果没有被取消
                    notifySuccess(Result);
                }
            } catch (Exception e) {
                if (signalledCallback) {
                    Log.i(getClass().getName(), "Callback failure for " + describe(), e);
                } else {
                    notifyFailure(e);
                }
            } finally {
                // This runs on success, failure and cancel alike, so the dispatcher always frees
                // the slot and promotes waiting calls.
                client.getDispatcher().finished(this);
            }
        }

        @SuppressWarnings("unchecked")
        private void notifyFailure(final Exception e) {
            // Callbacks are posted to the main-looper Handler, so they run on the UI thread, not
            // on the worker.
            client.getHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (stringCallback != null) {
                                stringCallback.onFailure(RealCall.this, e);
                            }
                        }
                    }
            );
        }

        @SuppressWarnings("unchecked")
        private void notifySuccess(final Result Result) {
            client.getHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (stringCallback != null) {
                                stringCallback.onResponse(RealCall.this, Result);
                                // The summary holds the raw reply text and is passed as the String
                                // payload.
                                stringCallback.onSuccess(Result, Result.summary);
                            } else if (callback != null) {
                                callback.onSuccess(Result, Result.summary);
                            }
                        }
                    }
            );
        }

        @SuppressWarnings("unchecked")
        private void notifyCanceled() {
            client.getHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (stringCallback != null) {
                                stringCallback.isCancelable();
                                stringCallback.shouldNotify(RealCall.this);
                            } else if (callback != null) {
                                callback.onStart();
                            }
                        }
                    }
            );
        }

        @SuppressWarnings("unchecked")
        private void notifyStart() {
            client.getHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (stringCallback != null) {
                                stringCallback.onStart();
                            } else if (callback != null) {
                                callback.onStart();
                            }
                        }
                    }
            );
        }
    }

}
