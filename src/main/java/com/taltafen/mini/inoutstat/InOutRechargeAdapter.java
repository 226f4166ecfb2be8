/*
 * Binds one recharge record from an in/out detail response into a list row of three text views.
 * The title shows the recharge time as hour and minute, and the hint shows the member. The content
 * shows the unsigned amount followed by the pay type in full-width parentheses.
 */
package com.taltafen.mini.inoutstat;

import android.content.Context;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.response.ResponseQueryInoutDetail;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class InOutRechargeAdapter extends DelegatingListAdapter<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean> {
	public InOutRechargeAdapter(Context context, List<ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean> items, int resource) {
		super(context, items, resource);
	}

	@Override
	public void convert(ViewHolder viewHolder, ResponseQueryInoutDetail.InOutDetailBean.RechargeRecordListBean item) {
		TextView titleView = (TextView) viewHolder.findView(R.id.title);
		TextView contentView = (TextView) viewHolder.findView(R.id.content);
		TextView hintView = (TextView) viewHolder.findView(R.id.hint);

		titleView.setText(DateUtils.formatHourMinute(item.getRecharge_timestamp() * 1000L));
		hintView.setText(item.getMember());

		// Math.abs drops the sign, so a recharge stored as -50 is displayed the same as 50; the
		// row never shows which direction the money moved.
		contentView.setText(CommonUtils.formatMoney(Math.abs(item.getRecharge())) + "（" + item.getPay_type() + "）");
	}
}
