/*
 * Lists car orders, one row each with vehicle text, creation time, project names, and either a
 * status or a delete control. The order list comes from setOrders and is shared with the caller,
 * not copied. A row for an order without items gets a delete button. Its click posts the order's
 * seqnum through deleteOrder, and on success the callback removes that order from the shared list
 * and refreshes the adapter. Network results arrive through HttpManager's StringCallback, and
 * failures are reported as toasts.
 */
package com.taltafen.mini.business.ui.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.StatusMessages;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.http.Call;
import com.taltafen.mini.util.http.HttpManager;
import com.taltafen.mini.util.http.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class OrderAdapter extends BaseAdapter {
    /**
     * Null until setOrders is called; getCount reports zero meanwhile.
     */
    private ArrayList<CarOrderItem> orders = null;
    private boolean deletable = false;
    
    class ViewHolder {
        CarOrderItem item;
        TextView nameView;
        TextView createTimeView;
        TextView projectView;
        TextView stateView;
    }
    
    private Context context;
    
    public OrderAdapter(Context context) {
        super();
        this.context = context;
    }
    
    @Override
    public int getCount() {
        return (this.orders != null) ? this.orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The order's seqnum serves as the row id, and deleteOrder sends the same value as its
        // key.
        return this.orders.get(position).seqnum;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_order, null);
            holder = new ViewHolder();
            holder.nameView        = (TextView)convertView.findViewById(R.id.name);
            holder.createTimeView  = (TextView)convertView.findViewById(R.id.create_timestamp);
            holder.projectView     = (TextView)convertView.findViewById(R.id.project_list);
            holder.stateView       = (TextView)convertView.findViewById(R.id.state_brief);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // Final so the anonymous listener and callback below can capture this exact object.
        // remove(item) later finds it in the list by equals.
        final CarOrderItem item = this.orders.get(position);
        holder.item = item;
        
        // CommonUtils.join combines these parts into the name line, e.g. the plate followed by the
        // model name when both exist.
        ArrayList<String> carTexts = new ArrayList<String>();
        
        // Any non-zero tempFlag replaces the plate number with a fixed label.
        if (item.car.tempFlag != 0) {
            carTexts.add("临牌");
        } else {
            carTexts.add(item.car.plateNum);
        }
        
        // The model name is added only when non-empty, so a car without one shows just the plate
        // or the temporary label.
        if (!TextUtils.isEmpty(item.car.getModelName())) {
            carTexts.add(item.car.getModelName());
        }

        holder.nameView.setText(CommonUtils.join(carTexts));
        
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The creation timestamp is in seconds and is scaled to milliseconds with long math before
        // formatting.
        holder.createTimeView.setText(DATE_FORMAT.format(1000L * item.timestamps.create));
        
        String text = item.getProjectNames();
        // Empty project names hide the view with GONE so it takes no space. VISIBLE is set
        // explicitly because a recycled row may have been hidden before.
        if (!TextUtils.isEmpty(text)) {
            holder.projectView.setVisibility(View.VISIBLE);
            holder.projectView.setText(text);
        } else {
            holder.projectView.setVisibility(View.GONE);
        }
        
        // Orders with a state show it; the others get a delete button instead
        if (item.hasItems()) {
            // Clears any delete icon that a recycled row kept from an order without items.
            holder.stateView.setCompoundDrawables(null, null, null, null);
            holder.stateView.setText(item.getStatusText());
            holder.stateView.setClickable(false);
        } else {
            Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.delete);
            // setCompoundDrawables draws nothing unless bounds are set, so the drawable's
            // intrinsic size is applied first.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            holder.stateView.setCompoundDrawables(drawable, null, null, null);
            holder.stateView.setText("");
            holder.stateView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteOrder(item.seqnum, new BaseAsyncTask() {
                        @Override
                        public void onResult(Object[] params) {
                            // The list field is read again when the response arrives, so the null
                            // check covers it having been set to null in the meantime.
                            if (orders != null) {
                                // After removing the order, notifyDataSetChanged makes the view
                                // drop the row.
                                orders.remove(item);
                                OrderAdapter.this.notifyDataSetChanged();
                            }
                        } 
                    });
                }
                
            });
        }
        
        return convertView;
    }
    
    /**
     * Posts the seqnum to the empty-order delete endpoint. The callback runs only on status 200.
     * Other statuses and request failures show a toast.
     */
    private void deleteOrder(final long seqnum, final BaseAsyncTask callback) {
        // The endpoint URL is built from the configured base URL and three path segments, joined
        // in order.
        String url = StorageConfig.baseUrl + ApiConfig.orderPath 
                + ApiConfig.apiPath + ApiConfig.deleteEmptyOrderPath;
        
        ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        // The seqnum is sent as a decimal string in a form field.
        nvps.add(new BasicNameValuePair("seqnum", "" + seqnum));
        
        HttpManager.getInstance().newCall(url, nvps)
        .enqueue(new StringCallback() {

            @Override
            protected boolean shouldNotify(Call call) {
                return false;
            }

            @Override
            protected void onFailure(Call call, Exception e) {
                CommonUtils.showToast(InitApp.getAppContext(), "网络请求失败，请稍后重试");
            }

            @Override
            protected void onResponse(Call call, Result result) {
                // Only status 200 calls the callback, which receives the Result as the single
                // element of its argument array.
                if (result.statusCode == 200) {
                    if (callback != null) {
                        callback.onResult(new Object[] {result});
                    }
                    
                } else if (result.statusCode == 300) {
                    // Status 300 has its own fixed message telling the user to refresh.
                    CommonUtils.showToast(InitApp.getAppContext(), "订单不存在，请刷新页面重试");
                } else {
                    // Other statuses show the server's desc text when present, and otherwise a
                    // message that StatusMessages looks up by status code.
                    CommonUtils.showToast(InitApp.getAppContext(),
                            TextUtils.isEmpty(result.desc) ? StatusMessages
                                    .getStatusMessage(OrderAdapter.this.context,
                                            result.statusCode) : result.desc);
                }
            }
            
        });
    }

    public void setOrders(ArrayList<CarOrderItem> orders) {
        this.orders = orders;
    }
    
    public CarOrderItem getOrderAt(int position) {
        // Returns null instead of throwing when no list is set or the position is past the end.
        return (this.orders != null && position < this.orders.size()) ? this.orders.get(position) : null;
    }

}
