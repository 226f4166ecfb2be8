/*
 * Fills one list row from one order in a search result. The title is the plate number joined with
 * the owner's name, the content is the record time to the minute, and the hint is the total of the
 * order's paid amounts. The click handler is empty.
 */
package com.taltafen.mini.inoutstat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.response.ResponseSearchOrderList;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class OrderListAdapter extends DelegatingListAdapter<ResponseSearchOrderList.OrderListBean> implements View.OnClickListener {
    public OrderListAdapter(Context context, List<ResponseSearchOrderList.OrderListBean> data, int layoutResId) {
        super(context, data, layoutResId);
    }

    @Override
    public void convert(ViewHolder holder, ResponseSearchOrderList.OrderListBean item) {
        TextView title = (TextView)holder.findView(R.id.title);
        TextView content = (TextView)holder.findView(R.id.content);
        TextView hint = (TextView)holder.findView(R.id.hint);

        String plateNum = item.getCar().getPlatenum();
        // Plates beginning with "T" are shown as a fixed temporary-plate label instead of their
        // number.
        if (plateNum.startsWith("T")) {
            plateNum = "临牌";
        }
        String ownerName = item.getCar().getOwner_name();
        // The name is trimmed only for the blank check. A blank name leaves just the plate;
        // otherwise the text is "plate | name" with the untrimmed name.
        String titleText = TextUtils.isEmpty(ownerName.trim()) ? (plateNum) : (plateNum + " | " + ownerName);
        title.setText(titleText);
        // The record time is in seconds. Multiplying by 1000L as a long turns it into milliseconds
        // without int overflow, e.g. 1500000000 becomes 1500000000000.
        content.setText(DateUtils.formatDateMinute(1000L * item.getTimestamp().getRecord()));
        double price = 0;
        // Gifted and coupon payments are not counted in the total
        for (ResponseSearchOrderList.OrderListBean.PayOrderListBean item1: item.getPay_order_list()) {
            if (item1.getPay_type().getId() == ResponseSearchOrderList.OrderListBean.PayOrderListBean.PAY_TYPE_GIVE) {
                price += 0;
            } else if (item1.getPay_type().getId() == ResponseSearchOrderList.OrderListBean.PayOrderListBean.PAY_TYPE_COUPON){
                price += 0;
            } else {
                price += item1.getPrice();
            }
        }
        // An order with no pay entries, or only gift and coupon entries, shows a total of 0.
        hint.setText("￥" + CommonUtils.formatMoney(price));

    }

    @Override
    public void onClick(View v) {

    }
}
