/*
 * Fills one list row from a voucher record: the submit time as hour and minute in the title, the
 * category name in the hint, and the absolute price followed by the pay type in full-width
 * parentheses in the content.
 */
package com.taltafen.mini.inoutstat;

import android.content.Context;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.response.ResponseQueryInoutDetail;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class VoucherListAdapter extends DelegatingListAdapter<ResponseQueryInoutDetail.InOutDetailBean.VoucherListBean> {

    public VoucherListAdapter(Context context, List<ResponseQueryInoutDetail.InOutDetailBean.VoucherListBean> dataList,
                              int layoutResId) {
        super(context, dataList, layoutResId);
    }

    @Override
    public void convert(ViewHolder viewHolder, ResponseQueryInoutDetail.InOutDetailBean.VoucherListBean item) {
        TextView time = (TextView) viewHolder.findView(R.id.title);
        TextView detail = (TextView) viewHolder.findView(R.id.content);
        TextView groupName = (TextView) viewHolder.findView(R.id.hint);

        // submit_timestamp is multiplied by 1000L to get milliseconds. The long literal makes this
        // a long multiplication, so a value like 1,500,000,000 does not overflow int.
        time.setText(DateUtils.formatHourMinute(1000L * item.getSubmit_timestamp()));
        groupName.setText(item.getCategory_name());
        // Math.abs drops the sign, so a price of -25 is shown as formatted 25, followed by the pay
        // type.
        detail.setText(CommonUtils.formatMoney(Math.abs(item.getPrice())) + "（" + item.getPay_type() + "）");
    }

}
