/*
 * Fills one coupon-statistics list row from a CouponStatistics. It shows the title and a
 * three-line content text with the receive count, the per-coupon value and the validity range from
 * send date to expiry date. The output amount appears as the price, and the hint view is always
 * hidden.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CouponStatistics;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class CouponStatisticsAdapter extends DelegatingListAdapter<CouponStatistics> implements View.OnClickListener {
    public CouponStatisticsAdapter(Context context, List<CouponStatistics> items, int layout) {
        super(context, items, layout);
    }

    @Override
    public void convert(ViewHolder holder, CouponStatistics data) {
        TextView title = (TextView)holder.findView(R.id.title);
        TextView content = (TextView)holder.findView(R.id.content);
        TextView hint = (TextView)holder.findView(R.id.hint);
        TextView price = (TextView)holder.findView(R.id.price);

        title.setText(data.getTitle());
        // The send and expire timestamps are seconds and are turned into milliseconds before date
        // formatting. Both money values pass through CommonUtils.formatMoney.
        content.setText(String.format("领取数量：%s\n单券价值：￥%s\n有效日期：%s~%s",
                data.getRecv_count(), CommonUtils.formatMoney(data.getPrice()), DateUtils.formatDateDash(data.getSend_timestamp() * 1000L), DateUtils.formatDateDash(data.getExpire_timestamp() * 1000L)));
        price.setText("￥" + CommonUtils.formatMoney(data.getOutput()));
        hint.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
    }

}
