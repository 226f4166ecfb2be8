/*
 * Fills one list row per car record: the plate as title, or the "临牌" label when the plate starts
 * with "T"; owner, brand and remark as content lines; the insurance expiry date as hint.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarRecord;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.List;

public class CarRecordAdapter extends DelegatingListAdapter<CarRecord> {

    public CarRecordAdapter(Context context, List<CarRecord> list,
            int resource) {
        super(context, list, resource);
    }

    @Override
    public void convert(ViewHolder holder, CarRecord data) {
        TextView titleView = (TextView) holder.findView(R.id.title);
        TextView contentView = (TextView) holder.findView(R.id.content);
        TextView hintView = (TextView) holder.findView(R.id.hint);
        
        String textTitle = "";
        String textContent = "";
        String textHint = "";
        textTitle += data.getPlatenum().startsWith("T") ? "临牌" : data.getPlatenum();
        
        // Both owner values give "name|phone"; only one gives that value alone; neither adds
        // nothing.
        if(!TextUtils.isEmpty(data.getOwner_name()) &&
                !TextUtils.isEmpty(data.getOwner_phone())) {
            textContent += data.getOwner_name() + "|" + data.getOwner_phone();
        } else if(!TextUtils.isEmpty(data.getOwner_name()) ||
                !TextUtils.isEmpty(data.getOwner_phone())) {
            if(TextUtils.isEmpty(data.getOwner_name())) {
                textContent += data.getOwner_phone();
            } else if(TextUtils.isEmpty(data.getOwner_phone())) {
                textContent += data.getOwner_name();
            }
        }
        // Brand and remark are each added on a new line only when text already exists, so owner
        // "N" with brand "B" gives "N\nB", and a lone brand gives "B" with no leading newline.
        if(!TextUtils.isEmpty(data.getBrand())) {
            if(!TextUtils.isEmpty(textContent)) {
                textContent += "\n";
            }
            textContent += data.getBrand();
        }
        if(!TextUtils.isEmpty(data.getRemark())) {
            if(!TextUtils.isEmpty(textContent)) {
                textContent += "\n";
            }
            textContent += data.getRemark();
        }
        // The stored expiry timestamp is in seconds; multiplying by 1000L gives milliseconds and
        // makes the product a long.
        textHint += DateUtils.formatDateDash(data.getInsurance_expire_timestamp() * 1000L);
        
        titleView.setText(textTitle);
        contentView.setText(textContent);
        hintView.setText(textHint);
    }

}
