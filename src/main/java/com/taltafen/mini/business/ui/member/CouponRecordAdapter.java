/*
 * Fills one coupon-receipt list row from a RecvRecordListBean: the car's plate number as the
 * title, a multi-line content text with owner details and times, and a price block. A zero consume
 * timestamp marks the coupon as received only, so the hint image and price block are hidden.
 * Otherwise the consume time and the formatted output amount are shown as well.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.response.ResponseQueryCouponDetail;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class CouponRecordAdapter extends DelegatingListAdapter<ResponseQueryCouponDetail.RecvRecordListBean> {

    private Activity activity;

    public CouponRecordAdapter(Activity context, List<ResponseQueryCouponDetail.RecvRecordListBean> list, int layout) {
        super(context, list, layout);
        this.activity = context;
    }

    @Override
    public void convert(ViewHolder holder, ResponseQueryCouponDetail.RecvRecordListBean data) {

        TextView title = (TextView) holder.findView(R.id.title);
        TextView content = (TextView) holder.findView(R.id.content);
        ImageView hintView = (ImageView) holder.findView(R.id.hint);

        LinearLayout priceContainer = (LinearLayout) holder.findView(R.id.price_container);
        TextView price = (TextView) holder.findView(R.id.price);

        title.setText(data.getCar().getPlatenum());
        StringBuilder sb = new StringBuilder();
        // The owner line depends on which fields are set. With both name and phone it reads
        // name|phone, with only one set it shows that one, and with neither the line is left out,
        // so the content starts at the receive time.
        if (!TextUtils.isEmpty(data.getCar().getOwner_name()) && !TextUtils.isEmpty(data.getCar().getOwner_phone())) {
            sb.append(data.getCar().getOwner_name()).append("|").append(data.getCar().getOwner_phone()).append("\n");
        } else if (!TextUtils.isEmpty(data.getCar().getOwner_name()) || !TextUtils.isEmpty(data.getCar().getOwner_phone())) {
            sb.append(TextUtils.isEmpty(data.getCar().getOwner_name()) ? data.getCar().getOwner_phone() : data.getCar().getOwner_name()).append("\n");
        }

        // Timestamps are in seconds. Multiplying by 1000L turns them into milliseconds in long
        // arithmetic, e.g. 1500000000 becomes 1500000000000.
        sb.append("领取时间：").append(DateUtils.formatDateMinute(data.getRecv_timestamp() * 1000L));


        // Visibility is set in both branches, so the views keep nothing from an earlier record.
        // The consume time and price are written only for a consumed coupon.
        if (data.getConsume_timestamp() == 0) {
            hintView.setVisibility(View.GONE);
            priceContainer.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.VISIBLE);
            priceContainer.setVisibility(View.VISIBLE);
            sb.append("\n消费时间：").append(DateUtils.formatDateMinute(data.getConsume_timestamp() * 1000L));
            price.setText("￥" + CommonUtils.formatMoney(data.getOutput()));
        }

        content.setText(sb.toString());
    }


}
