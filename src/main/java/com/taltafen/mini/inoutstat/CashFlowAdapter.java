/*
 * Fills one list row per InOutStatBean with its date, total money in and total money out; the
 * parent adapter supplies each holder and item, and convert keeps no state of its own.
 */
package com.taltafen.mini.inoutstat;

import android.content.Context;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.query.model.InOutStatBean;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class CashFlowAdapter extends DelegatingListAdapter<InOutStatBean> {

    public CashFlowAdapter(Context context, List<InOutStatBean> list, int rid) {
        super(context, list, rid);
    }

    @Override
    public void convert(ViewHolder holder, InOutStatBean item) {
        TextView tv_dt = (TextView) holder.findView(R.id.time);
        TextView tv_in = (TextView) holder.findView(R.id.in);
        TextView tv_out = (TextView) holder.findView(R.id.out);
        // 服务端返回的是时间戳，精确到秒
        tv_dt.setText(DateUtils.formatDateDash(item.getTimestamp() * 1000L));
        // Income is the sum of the four inflow fields of getIn(); for example, 10 + 20 + 0 + 5 is
        // shown as formatMoney(35).
        double in = item.getIn().getRevenue_voucher()+
                item.getIn().getMember_recharge_money()+
                item.getIn().getMember_recharge_project()+
                item.getIn().getOrder_pay();

        // Outflow adds the three fields of getOut() the same way, and both totals are formatted
        // only when written to the views.
        double expend = item.getOut().getExpend_voucher()+
                item.getOut().getDelete_purchase_money()+
                item.getOut().getMember_refund_money();
        tv_in.setText(CommonUtils.formatMoney(in));
        tv_out.setText(CommonUtils.formatMoney(expend));
    }
}
