/*
 * Fills one list row per OrderOutputBean: the DelegatingListAdapter base hands convert a
 * ViewHolder for the inflated row, and convert writes the bean's date, count and output into its
 * three text views.
 */
package com.taltafen.mini.inoutstat;

import android.content.Context;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.query.model.OrderOutputBean;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class DailyStatAdapter extends DelegatingListAdapter<OrderOutputBean> {

    public DailyStatAdapter(Context context, List<OrderOutputBean> items, int resourceId) {
        super(context, items, resourceId);
    }

    @Override
    public void convert(ViewHolder holder, OrderOutputBean item) {
        TextView timeView = (TextView) holder.findView(R.id.time);
        TextView countView = (TextView) holder.findView(R.id.count);
        TextView outputView = (TextView) holder.findView(R.id.output);

        // The timestamp is treated as seconds and cast to long before the multiply by 1000. A
        // seconds value such as 1,700,000,000 times 1000 would overflow int arithmetic.
        timeView.setText(DateUtils.formatDateDash((long) item.getTimestamp() * 1000));
        // The count is widened to double only so that the same money formatter used for output can
        // print it.
        countView.setText(CommonUtils.formatMoney((double) item.getCount()));
        outputView.setText(CommonUtils.formatMoney(item.getOutput()));
    }
}
