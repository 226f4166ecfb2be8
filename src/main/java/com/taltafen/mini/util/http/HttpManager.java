/*
 * Holds the pieces that HTTP calls share across the process. These are a main-thread Handler that
 * call callbacks are posted to, one HttpDispatcher that limits concurrent calls, and a cached
 * thread pool exposed through getThreadPool. newCall builds a RealCall bound to this manager.
 * buildUrl joins the configured base URL, the given path, the API path and the boundary string, in
 * that order.
 */
package com.taltafen.mini.util.http;

import android.os.Handler;
import android.os.Looper;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.StorageConfig;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.NameValuePair;

/**
 * 异步回调客户端
 * 创建调用网络请求
 */
public class HttpManager {

    private Handler handler;
    private HttpDispatcher dispatcher;
    private ThreadPoolExecutor threadPool;
    private static volatile HttpManager instance;

    public static HttpManager getInstance() {
        //双重校验锁
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null)
                    instance = new HttpManager();
            }
        }
        return instance;
    }

    private HttpManager() {
        if (threadPool == null) {
            threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        }

        handler = new Handler(Looper.getMainLooper()){};

        dispatcher = new HttpDispatcher();
    }

    public static ThreadPoolExecutor getThreadPool(){return getInstance().threadPool;}

    public Handler getHandler() {return this.handler;}

    public RealCall newCall(String url, List<? extends NameValuePair> params){
        return RealCall.newRealCall(this, url, params);
    }

    public HttpDispatcher getDispatcher(){
        return this.dispatcher;
    }
    public static String buildUrl(String laterUrl, String boundary){
        return StorageConfig.baseUrl + laterUrl + ApiConfig.apiPath + boundary;
    }

}
