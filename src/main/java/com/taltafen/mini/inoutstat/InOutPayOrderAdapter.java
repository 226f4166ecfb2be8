/*
 * Binds one pay-order record from an in/out detail response into a list row of three text views.
 * convert looks up the title, content and hint views through the ViewHolder. It then shows the
 * creation time as hour and minute, the formatted price followed by the pay type name in
 * full-width parentheses, and the sequence number.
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

public class InOutPayOrderAdapter extends DelegatingListAdapter<ResponseQueryInoutDetail.InOutDetailBean.PayOrderListBean> {
	public InOutPayOrderAdapter(Context context, List<ResponseQueryInoutDetail.InOutDetailBean.PayOrderListBean> items, int resource) {
		super(context, items, resource);
	}

	@Override
	public void convert(ViewHolder viewHolder, ResponseQueryInoutDetail.InOutDetailBean.PayOrderListBean item) {
		TextView titleView = (TextView) viewHolder.findView(R.id.title);
		TextView contentView = (TextView) viewHolder.findView(R.id.content);
		TextView hintView = (TextView) viewHolder.findView(R.id.hint);

		// The timestamp is in seconds. Multiplying by 1000L gives milliseconds and does the
		// arithmetic in long, so a seconds value near the int limit cannot overflow.
		titleView.setText(DateUtils.formatHourMinute(item.getCreate_timestamp() * 1000L));
		contentView.setText(CommonUtils.formatMoney(item.getPrice()) + "（" + item.getPay_type_name() + "）");
		hintView.setText(item.getSeqnum());
	}
}
