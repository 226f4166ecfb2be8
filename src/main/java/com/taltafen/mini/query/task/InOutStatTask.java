/*
 * A background thread posts a start and end date to the query_inout_stat endpoint and hands the
 * Gson-parsed response to a Callback. run calls onStart, sends the form, then calls onResult once.
 * Its statusCode is 102 for an empty reply, -200 when parsing throws, and otherwise the server's
 * status_code. Both callbacks run on the thread executing run, which is the background thread and
 * not the UI thread when the task is started with start().
 */
package com.taltafen.mini.query.task;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryInoutStat;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 报表查询—出入库汇总统计
 */
public class InOutStatTask extends Thread {

    private static final String TAG = InOutStatTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;

    private  String startDate;
    private String endDate;

    public InOutStatTask(Context context, Callback callback, String startDate, String endDate) {
        this.context = context;
        this.callback = callback;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public void run() {
        super.run();

        // 设置线程的优先级，当多个线程都需要运行时，根据优先级系统会分配CPU运行时间给线程
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Without a callback the task returns before any request is made, since nothing could
        // receive the result.
        if (callback == null) {
            return;
        }
        callback.onStart();

        Result rlt = new Result(); // 用于接收运行结果
        // Every later path overwrites this -1, so onResult never receives it.
        rlt.statusCode = -1;

        // 只需要传递两个参数
        ArrayList<BasicNameValuePair> param = new ArrayList<>();
        param.add(new BasicNameValuePair("start_dt", startDate));
        param.add(new BasicNameValuePair("end_dt", endDate));

        // 服务端返回的实体
        ResponseQueryInoutStat responseConfirmPedao = null;

        // 调用接口
        String url = String.format("%s/user/api/%s/query_inout_stat/",
                StorageConfig.baseUrl, StorageConfig.apiVersion);
        String responseStr = NetUtils.postForm(context, url, param);

        // An empty or null reply reports 102 with a null entity, and no parsing is attempted.
        if (TextUtils.isEmpty(responseStr)) { // 网络无返回
            rlt.statusCode = 102;
            callback.onResult(rlt, responseConfirmPedao);
            return;
        }

        // 解析返回的json数据
        try {
            Gson gson = new Gson();
            // 将json数据转化为实体类对象
            responseConfirmPedao = gson.fromJson(responseStr, ResponseQueryInoutStat.class);

            // A null parse result makes this line throw, so the catch reports -200 with a null
            // entity.
            rlt.statusCode = responseConfirmPedao.getStatus_code();
        } catch (Exception e) {
            rlt.statusCode = -200;
        }

        callback.onResult(rlt, responseConfirmPedao);
    }

    public interface Callback {
        /**
         * 线程开始前
         */
        void onStart();

        /**
         * 运行结果
         *
         * @param result 运行结果
         */
        void onResult(Result result,ResponseQueryInoutStat responseConfirmPedao);
    }
}
