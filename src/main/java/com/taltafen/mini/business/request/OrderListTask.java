/*
 * Loads one page of orders filtered by a stat value on a worker thread. It reports the page's
 * CarOrderItem list together with the page count, total count and a debt amount. The page, stat
 * and page size are posted as form fields. onStart is called first, and onResult once the reply is
 * handled. Unlike the member search, the page count here falls back to 0, not 1.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListTask extends Thread {

    private static final String TAG = OrderListTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private final int page;
    private final int stat;
    private int pageSize;

    public OrderListTask(Context context, Callback callback, int page, int stat, int pageSize) {
        this.context = context;
        this.callback = callback;
        this.page = page;
        this.stat = stat;
        this.pageSize = pageSize;
    }

    @Override
    public void run() {
        super.run();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            ArrayList<CarOrderItem> orderList = new ArrayList<>();
            // The totals start at 0 and stay 0 for an empty reply, a non-JSON body, a non-200
            // status or a missing total_pages.
            int totalPage = 0;
            int totalCount = 0;
            double debtPrice = 0;

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
            nameValuePairs.add(new BasicNameValuePair("stat", String.valueOf(stat)));
            nameValuePairs.add(new BasicNameValuePair("page_size", String.valueOf(pageSize)));
            String url = String.format("%s/order/api/v1/query_order_list/", StorageConfig.baseUrl);
            String response = NetUtils.postForm(context, url, nameValuePairs);
            // An empty reply short-circuits with status 102, an empty list and zero totals.
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                callback.onResult(result, orderList, 0, 0, 0);
            } else {
                try {
                    JSONObject act = new JSONObject(response);
                    result.parseJson(act);
                    if (result.statusCode == 200) {
                        // total_pages is required: if it is missing, getInt throws and the order
                        // list is skipped. total_count and debt_price are optional. A missing
                        // debt_price gives 0.
                        totalPage = act.getInt("total_pages");
                        totalCount = act.optInt("total_count");
                        debtPrice = act.optDouble("debt_price", 0);
                        // Read after the totals, so a reply with total_pages but no order_list
                        // still delivers its counts and debt with an empty list. An item failing
                        // readFromJson keeps the orders added before it.
                        JSONArray jsonArray = act.getJSONArray("order_list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            CarOrderItem item = new CarOrderItem();
                            item.readFromJson(jsonObj);
                            orderList.add(item);
                        }
                    }
                } catch (Exception e) {
                }
                callback.onResult(result, orderList, totalPage, totalCount, debtPrice);
            }
        }
    }

    public interface Callback {

        public void onStart();

        /**
         * The third argument receives the total_count value, not a page count.
         */
        public void onResult(Result result, ArrayList<CarOrderItem> orderList,
            int totalPage, int total, double debtPrice);
    }
}
