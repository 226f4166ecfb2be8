/*
 * Fetches the detail of one order by its sequence number on a worker thread. On a 200 reply it
 * fills a CarOrderItem from the order object and builds the hot project and purchase project
 * lists. onResult always receives non-null item and list objects, even on failure, because all
 * three are created before the request and passed on every path.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.business.a.b.ProjectInfo;
import com.taltafen.mini.business.a.b.PurchaseProject;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailTask extends Thread {

    private static final String TAG = OrderDetailTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;
    private final Long seqNum;

    public OrderDetailTask(Context context, Callback callback, Long seqNum) {
        this.context = context;
        this.callback = callback;
        this.seqNum = seqNum;
    }

    @Override
    public void run() {
        super.run();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            CarOrderItem orderItem = new CarOrderItem();
            // The requested number is stored first, so the item carries it even when the request
            // or parse fails and nothing else is read.
            orderItem.seqnum = seqNum;
            ArrayList<ProjectInfo> hotList = new ArrayList<>();
            ArrayList<PurchaseProject> purchaseList = new ArrayList<>();

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // seqNum has to be non-null: toString would throw here, after onStart has run and
            // before any onResult.
            nameValuePairs.add(new BasicNameValuePair("seqnum", seqNum.toString()));
            String url = String.format("%s/order/api/v1/query_order_detail/", StorageConfig.baseUrl);
            String response = NetUtils.postForm(context, url, nameValuePairs);
            // An empty reply gives status 102 with the seqnum-only item and two empty lists.
            if (TextUtils.isEmpty(response)) {
                result.statusCode = 102;
                callback.onResult(result, orderItem, hotList, purchaseList);
            } else {
                try {
                    JSONObject act = new JSONObject(response);
                    result.parseJson(act);
                    // The three parts are read in order: order, then hot_project_list, then
                    // purchase_project_list. A failure stops the rest. For example, a reply
                    // lacking hot_project_list delivers a filled orderItem but both lists empty. A
                    // reply lacking only purchase_project_list keeps the hot list.
                    if (result.statusCode == 200) {
                        JSONObject obj = act.getJSONObject("order");
                        orderItem.readFromJson(obj);
                        JSONArray jsonArray = act.getJSONArray("hot_project_list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            ProjectInfo item = new ProjectInfo();
                            item.readFromJson(jsonObj);
                            hotList.add(item);
                        }
                        jsonArray = act.getJSONArray("purchase_project_list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            PurchaseProject item = new PurchaseProject();
                            item.readFromJson(jsonObj);
                            purchaseList.add(item);
                        }
                    }
                } catch (Exception e) {
                }
                callback.onResult(result, orderItem, hotList, purchaseList);
            }
        }
    }

    public interface Callback {

        public void onStart();

        public void onResult(Result result, CarOrderItem orderItem,
            ArrayList<ProjectInfo> hotList, ArrayList<PurchaseProject> purchaseList);
    }
}
